package rtp;

import com.google.android.exoplayer2.source.rtsp.RtpPayloadFormat;
import com.google.android.exoplayer2.util.Assertions;

/**
 * Only these three MIME types get a reader, so callers must handle a null result for any other
 * track.
 */
public final class RtpTrackFactory {


  // Picks a payload reader by the track's MIME type; returns null for unsupported types.
  public RtpPayloadReader createReader(RtpPayloadFormat track) {
    String mimeType = Assertions.checkNotNull(track.format.sampleMimeType);
    switch (mimeType) {
      case "audio/mp4a-latm":
        return new AacPayloadReader(track);
      case "audio/ac3":
        return new Ac3PayloadReader(track);
      case "video/avc":
        return new H264PayloadReader(track);
      default:
        return null;
    }
  }
}
