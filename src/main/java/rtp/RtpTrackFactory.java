package rtp;

import com.google.android.exoplayer2.source.rtsp.RtpPayloadFormat;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;

/**
 * Only these three MIME types get a reader, so callers must handle a null result for any other
 * track.
 */
public final class RtpTrackFactory {


  // Picks a payload reader by the track's MIME type; returns null for unsupported types.
  public RtpPayloadReader createReader(RtpPayloadFormat track) {
    String mimeType = Assertions.checkNotNull(track.format.sampleMimeType);
    switch (mimeType) {
      case MimeTypes.AUDIO_AAC:
        return new AacPayloadReader(track);
      case MimeTypes.AUDIO_AC3:
        return new Ac3PayloadReader(track);
      case MimeTypes.VIDEO_H264:
        return new H264PayloadReader(track);
      default:
        return null;
    }
  }
}
