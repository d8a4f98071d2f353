/*
 * Turns RTP packets carrying AAC into samples on one audio track. createTrackOutput must run
 * before the first packet. seek sets startTimeUs, which is subtracted from each packet's timestamp
 * before scaling, and timeOffsetUs, which is added after. consumePacket reads the AU headers and
 * writes each access unit's bytes to the track. On a marked packet it emits the sample metadata;
 * bytes of a unit split across packets build up in pendingBytes until then.
 */
package rtp;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.rtsp.RtpPayloadFormat;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;

/** Extracts AAC access units from RTP packets (RFC 3640, mode AAC-hbr or AAC-lbr in the fmtp). */
public final class AacPayloadReader implements RtpPayloadReader {

  /**
   * Each AU header holds the AU size and then its index (or index delta): 13 and 3 bits in
   * AAC-hbr, 6 and 2 bits in AAC-lbr.
   */
  public AacPayloadReader(RtpPayloadFormat rtpPayloadFormat) {
    this.payloadFormat = rtpPayloadFormat;
    bitArray = new ParsableBitArray();
    startTimeUs = C.TIME_UNSET;
    // Any other mode, including a missing one, uses the AAC-lbr sizes.
    boolean highBitrate = "AAC-hbr".equalsIgnoreCase(rtpPayloadFormat.fmtpParameters.get("mode"));
    sizeLength = highBitrate ? 13 : 6;
    indexLength = highBitrate ? 3 : 2;
  }

  private long timeOffsetUs;
  /**
   * Bytes written since the last sample; the marker reports them as that sample's size.
   */
  private int pendingBytes;

  private long startTimeUs;

  private final int sizeLength;
  private final int indexLength;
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
    // Allowed only while no start has been set, neither by this nor by seek.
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
    // The AU-headers-length in bits, the AU headers, then the access units in the same order.
    int auHeadersLength = data.readUnsignedShort();
    // Example in AAC-hbr: a headers length of 32 bits gives 32 / (13 + 3) = 2 access units.
    int auCount = auHeadersLength / (sizeLength + indexLength);
    // The bit reader starts at the headers in the packet's own bytes, while data moves on to the
    // first access unit.
    bitArray.reset(data);
    // Rounds up to whole bytes: 32 bits skip 4 bytes, 13 bits skip 2.
    data.skipBytes((auHeadersLength + 7) / 8);

    for (int i = 0; i < auCount; i++) {
      int auSize = bitArray.readBits(sizeLength);
      bitArray.skipBits(indexLength);
      // A lone access unit may be split over several packets, each with the header of the whole.
      if (auCount == 1) {
        // The header holds the whole unit's size, so only the bytes this packet carries are
        // written.
        auSize = data.bytesLeft();
      }
      // Fails if createTrackOutput has not run.
      Assertions.checkNotNull(trackOutput).sampleData(data, auSize);
      pendingBytes += auSize;

      // The marked packet ends a split access unit or holds whole ones; the i-th starts 1024·i
      // samples (an AAC frame) later, the clock rate being the sample rate.
      if (rtpMarker) {
        // Every AAC frame is flagged as a key frame. Example: clock rate 44100 with timestamp −
        // start = 44100 gives 1,000,000 µs, and the unit at i = 1 lands 1024 ticks, about 23,220
        // µs, later.
        Util.castNonNull(trackOutput)
            .sampleMetadata(
                timeOffsetUs
                    + Util.scaleLargeTimestamp(
                        timestamp + 1024L * i - startTimeUs,
                        C.MICROS_PER_SECOND,
                        payloadFormat.clockRate),
                C.BUFFER_FLAG_KEY_FRAME,
                pendingBytes,
                0,
                null);
        // Reset so the next sample counts only its own bytes.
        pendingBytes = 0;
      }
    }
  }
}
