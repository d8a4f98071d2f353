package rtp;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.source.rtsp.RtpPayloadFormat;
import com.google.android.exoplayer2.source.rtsp.reader.DefaultRtpPayloadReaderFactory;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableByteArray;

/** Extracts AAC access units from RTP packets (RFC 3640, with the track's fmtp parameters), handing on to exoplayer-rtsp's reader for the format. */
public final class AacPayloadReader implements RtpPayloadReader {

  private final com.google.android.exoplayer2.source.rtsp.reader.RtpPayloadReader reader;

  public AacPayloadReader(RtpPayloadFormat rtpPayloadFormat) {
    reader = Assertions.checkNotNull(
        new DefaultRtpPayloadReaderFactory().createPayloadReader(rtpPayloadFormat));
  }

  @Override
  public void seek(long nextRtpTimestamp, long timeUs) {
    reader.seek(nextRtpTimestamp, timeUs);
  }

  @Override
  public void setStartTimeUs(long timeUs, int rtpTimestamp) {
    reader.onReceivingFirstPacket(timeUs, rtpTimestamp);
  }

  @Override
  public void createTrackOutput(ExtractorOutput extractorOutput, int trackId) {
    reader.createTracks(extractorOutput, trackId);
  }

  @Override
  public void consumePacket(
      ParsableByteArray data, long timestamp, int sequenceNumber, boolean rtpMarker)
      throws ParserException {
    reader.consume(data, timestamp, sequenceNumber, rtpMarker);
  }
}
