/*
 * Turns the payload of RTP packets carrying AC-3 audio into timed samples on one audio track.
 * consumePacket reads a two-byte header and converts the RTP timestamp to microseconds against the
 * reference set by setStartTimeUs or seek. It then either writes each complete frame as its own
 * sample or gathers fragments into one pending sample. Fragment bytes go to the track at once,
 * while their size and time build up until a marker on a continuation fragment, or the next unit,
 * closes the sample. createTrackOutput must run before any packet.
 */
package rtp;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.rtsp.RtpPayloadFormat;

import com.google.android.exoplayer2.audio.Ac3Util;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;

/** Extracts individual audio frames from RTP/AC3 packets. */
public final class Ac3PayloadReader implements RtpPayloadReader {

  /**
   * startTimeUs begins at C.TIME_UNSET, the unset marker that setStartTimeUs checks for.
   */
  public Ac3PayloadReader(RtpPayloadFormat rtpPayloadFormat) {
    this.payloadFormat = rtpPayloadFormat;
    bitArray = new ParsableBitArray();
    startTimeUs = C.TIME_UNSET;
  }

  /**
   * Microsecond time added to every computed timestamp; set only by seek.
   */
  private long timeOffsetUs;
  /**
   * Bytes already written to the track for the fragmented sample still open; zero means none is
   * open.
   */
  private int pendingBytes;
  private long pendingTimestamp;

  /**
   * Reference subtracted from each packet's RTP timestamp; seek stores an RTP timestamp here.
   */
  private long startTimeUs;

  private final ParsableBitArray bitArray;
  private final RtpPayloadFormat payloadFormat;
  private TrackOutput trackOutput;

  @Override
  public void seek(long nextRtpTimestamp, long timeUs) {
    startTimeUs = nextRtpTimestamp;
    timeOffsetUs = timeUs;
  }

  @Override
  public void setStartTimeUs(long timeUs, int rtpTimestamp) {
    // Passes only while no reference is set yet, so a second call, or a call after seek, fails the
    // state check.
    Assertions.checkState(startTimeUs == C.TIME_UNSET);
    startTimeUs = timeUs;
  }

  @Override
  public void createTrackOutput(ExtractorOutput extractorOutput, int trackId) {
    trackOutput = extractorOutput.track(trackId, C.TRACK_TYPE_AUDIO);
    trackOutput.format(payloadFormat.format);
  }

  @Override
  public void consumePacket(
      ParsableByteArray data, long timestamp, int sequenceNumber, boolean rtpMarker) {

    // The low two bits of the first byte give a frame type from 0 to 3; the second byte gives a
    // frame count from 0 to 255.
    int frameType = data.readUnsignedByte() & 0x03;
    int frameCount = data.readUnsignedByte() & 0xFF;
    // For example, clock rate 48000, a timestamp 96000 above the start and offset 0 give 2,000,000
    // us.
    long timeUs =
        computeTimestamp(
            timeOffsetUs, timestamp, startTimeUs, payloadFormat.clockRate);

    switch (frameType) {
      case 0:
        // Complete frames close any fragmented sample left open, as does a new first fragment
        // below.
        flushPendingSamples();
        if (frameCount == 1) {
          outputSingleFrame(data, timeUs);
        } else {
          appendFrames(data, frameCount, timeUs);
        }
        break;
      case 1:
      case 2:
        flushPendingSamples();
        appendSample(data, rtpMarker, frameType, timeUs);
        break;
      case 3:
        // Continuation fragment: appended to the open sample without flushing it first.
        appendSample(data, rtpMarker, frameType, timeUs);
        break;
      default:
        throw new IllegalArgumentException(String.valueOf(frameType));
    }
  }

  private void flushPendingSamples() {
    if  (pendingBytes > 0) {
      outputAggregatedSample();
    }
  }

  private void outputAggregatedSample() {
    Util.castNonNull(trackOutput)
        .sampleMetadata(
            pendingTimestamp,
            C.BUFFER_FLAG_KEY_FRAME,
            pendingBytes,
            0,
            null);
    pendingBytes = 0;
  }

  private void appendSample(
      ParsableByteArray dataBuffer,
      boolean rtpMarker,
      int frameType,
      long timeUs) {
    int sampleSize = dataBuffer.bytesLeft();
    Assertions.checkNotNull(trackOutput).sampleData(dataBuffer, sampleSize);
    pendingBytes += sampleSize;

    this.pendingTimestamp = timeUs;
    // A marker on a continuation fragment ends the sample; otherwise it stays open for the next
    // packet.
    if (rtpMarker && frameType == 3) {
      outputAggregatedSample();
    }
  }

  private void appendFrames(ParsableByteArray dataBuffer, int frameCount, long timeUs) {
    // Reads headers from the backing array, which assumes the payload starts at index 0 of it and
    // that data has just consumed the two header bytes.
    bitArray.reset(dataBuffer.getData());
    bitArray.skipBytes(2); // skip the two header bytes
    for (int i = 0; i < frameCount; i++) {
      Ac3Util.SyncFrameInfo syncInfo = Ac3Util.parseAc3SyncframeInfo(bitArray);
      Assertions.checkNotNull(trackOutput)
          .sampleData(dataBuffer, syncInfo.frameSize);
      Util.castNonNull(trackOutput)
          .sampleMetadata(
              timeUs,
              C.BUFFER_FLAG_KEY_FRAME,
              syncInfo.frameSize,
              0,
              null);
      // For example, 1536 samples at 48000 Hz move the next frame 32,000 us later.
      timeUs +=
          (C.MICROS_PER_SECOND * syncInfo.sampleCount)
              / syncInfo.sampleRate;
      // Move the bit reader, left inside the parsed header, level with dataBuffer's read position.
      bitArray.setPosition(dataBuffer.getPosition() * 8);
    }
  }

  private void outputSingleFrame(ParsableByteArray dataBuffer, long timeUs) {
    int frameSize = dataBuffer.bytesLeft();
    Assertions.checkNotNull(trackOutput).sampleData(dataBuffer, frameSize);
    Util.castNonNull(trackOutput)
        .sampleMetadata(
            timeUs,
            C.BUFFER_FLAG_KEY_FRAME,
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
        + Util.scaleLargeTimestamp(timestamp - startTimeUs, C.MICROS_PER_SECOND, clockRate);
  }
}
