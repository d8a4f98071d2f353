package rtp;

import com.google.android.exoplayer2.source.rtsp.h_2;

import o2.f0_2;
import o2.w0_2;

import t0.e0_2;
import t0.n_2;

/** Extracts individual audio frames from RTP/AC3 packets. */
public final class Ac3PayloadReader implements RtpPayloadReader {

  /**
   * startTimeUs begins at -9223372036854775807 (Long.MIN_VALUE + 1), the unset marker that
   * setStartTimeUs checks for.
   */
  public Ac3PayloadReader(h_2 rtpPayloadFormat) {
    this.rtspTrack = rtpPayloadFormat;
    bitArray = new o2.e0_2();
    startTimeUs = -9223372036854775807L;
  }

  private long timeOffsetUs;
  private int pendingBytes;
  private long pendingTimestamp;

  private long startTimeUs;

  private final o2.e0_2 bitArray;
  private final h_2 rtspTrack;
  private e0_2 trackOutput;

  @Override
  public void seek(long nextRtpTimestamp, long timeUs) {
    startTimeUs = nextRtpTimestamp;
    timeOffsetUs = timeUs;
  }

  @Override
  public void setStartTimeUs(long timeUs, int rtpTimestamp) {
    o2.a_2.g(startTimeUs == -9223372036854775807L);
    startTimeUs = timeUs;
  }

  @Override
  public void createTrackOutput(n_2 extractorOutput, int trackId) {
    trackOutput = extractorOutput.d(trackId, 1);
    trackOutput.f(rtspTrack.c);
  }

  @Override
  public void consumePacket(
      f0_2 data, long timestamp, int sequenceNumber, boolean rtpMarker) {

    // Only the low two bits select a case below, so the value is always 0 to 3.
    int audioMuxVersion = data.D() & 0x03;
    int frameCount = data.D() & 0xFF;
    long timeUs =
        computeTimestamp(
            timeOffsetUs, timestamp, startTimeUs, rtspTrack.b);

    switch (audioMuxVersion) {
      case 0:
        flushPendingSamples();
        if (frameCount == 1) {
          outputSingleFrame(data, timeUs);
        } else {
          appendFrames(data, frameCount, timeUs);
        }
        break;
      // Cases 1 and 2 never emit on their own. Their bytes wait until the next case 0, 1 or 2
      // packet flushes them, or until a marked case-3 packet emits them.
      case 1:
      case 2:
        flushPendingSamples();
        appendSample(data, rtpMarker, audioMuxVersion, timeUs);
        break;
      // Case 3 appends without flushing. Consecutive case-3 packets therefore build one sample,
      // which is emitted only when the marker bit is set.
      case 3:
        appendSample(data, rtpMarker, audioMuxVersion, timeUs);
        break;
      default:
        throw new IllegalArgumentException(String.valueOf(audioMuxVersion));
    }
  }

  private void flushPendingSamples() {
    if  (pendingBytes > 0) {
      outputAggregatedSample();
    }
  }

  /**
   * Resetting pendingBytes makes a second flush a no-op until more bytes are appended.
   */
  private void outputAggregatedSample() {
    w0_2.j(trackOutput)
        .d(
            pendingTimestamp,
            1,
            pendingBytes,
            0,
            null);
    pendingBytes = 0;
  }

  private void appendSample(
      f0_2 dataBuffer,
      boolean rtpMarker,
      int audioMuxVersion,
      long timeUs) {
    int sampleSize = dataBuffer.a();
    o2.a_2.e(trackOutput).c(dataBuffer, sampleSize);
    pendingBytes += sampleSize;

    // This is overwritten on every append, so an aggregated sample carries the time of its last
    // packet.
    this.pendingTimestamp = timeUs;
    if (rtpMarker && audioMuxVersion == 3) {
      outputAggregatedSample();
    }
  }

  private void appendFrames(f0_2 dataBuffer, int frameCount, long timeUs) {
    bitArray.n(dataBuffer.d());
    bitArray.s(2); // skip the two header bytes
    for (int i = 0; i < frameCount; i++) {
      q0.b_2.b_3 syncInfo = q0.b_2.e(bitArray);
      o2.a_2.e(trackOutput)
          .c(dataBuffer, syncInfo.e);
      w0_2.j(trackOutput)
          .d(
              timeUs,
              1,
              syncInfo.e,
              0,
              null);
      // Each frame steps the time by 1000000·f/c microseconds, truncated. For example, f=1536 and
      // c=48000 adds 32000.
      timeUs +=
          (1000000L * syncInfo.f)
              / syncInfo.c;
      // Skip the frame just written so the bit reader stays level with dataBuffer's read position.
      bitArray.s(syncInfo.e);
    }
  }

  private void outputSingleFrame(f0_2 dataBuffer, long timeUs) {
    int frameSize = dataBuffer.a();
    o2.a_2.e(trackOutput).c(dataBuffer, frameSize);
    w0_2.j(trackOutput)
        .d(
            timeUs,
            1,
            frameSize,
            0,
            null);
  }

  private static long computeTimestamp(
      long timeOffsetUs,
      long timestamp,
      long startTimeUs,
      int clockRate) {
    return timeOffsetUs
        + w0_2.P0(timestamp - startTimeUs, 1000000L, clockRate);
  }
}
