/*
 * Turns RTP packets carrying H.264 into Annex B samples on one video track. Each NAL unit is
 * written after a 4-byte start code, and bytes build up in pendingBytes until the packet with the
 * marker bit closes the access unit. pendingFlags becomes the key-frame flag when any NAL unit of
 * the access unit is an IDR slice. createTrackOutput must run before the first packet, and seek or
 * a single setStartTimeUs sets the timestamp base.
 */
package rtp;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.rtsp.RtpPayloadFormat;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;

/** Extracts H.264 access units from RTP packets (RFC 6184: single NAL units, STAP-A and FU-A). */
public final class H264PayloadReader implements RtpPayloadReader {

  public H264PayloadReader(RtpPayloadFormat rtpPayloadFormat) {
    this.payloadFormat = rtpPayloadFormat;
    startTimeUs = C.TIME_UNSET;
  }

  private long timeOffsetUs;
  private int pendingBytes;
  /**
   * Key-frame flag of the access unit in progress, cleared with pendingBytes at each marker.
   */
  private int pendingFlags;

  private long startTimeUs;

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
    trackOutput = extractorOutput.track(trackId, C.TRACK_TYPE_VIDEO);
    trackOutput.format(payloadFormat.format);
  }

  @Override
  public void consumePacket(
      ParsableByteArray data, long timestamp, int sequenceNumber, boolean rtpMarker)
      throws ParserException {
    // The type in the first byte: 1 to 23 a single NAL unit, 24 STAP-A, 28 FU-A.
    int nalHeader = data.readUnsignedByte();
    // The low five bits of the header. Example: 0x65 gives 5 (an IDR slice) and 0x7C gives 28
    // (FU-A).
    int packetType = nalHeader & 0x1F;
    if (packetType > 0 && packetType < 24) {
      // The header byte already read is written again after the start code, then the rest of the
      // payload follows.
      appendNalHeader(nalHeader);
      appendBytes(data, data.bytesLeft());
    } else if (packetType == 24) {
      // Each NAL unit of a STAP-A follows its 16-bit size.
      while (data.bytesLeft() > 0) {
        int nalSize = data.readUnsignedShort();
        appendNalHeader(data.readUnsignedByte());
        // nalSize includes the header byte appendNalHeader already wrote, so one less is copied.
        // Example: size 10 gives the header plus 9 bytes.
        appendBytes(data, nalSize - 1);
      }
    } else if (packetType == 28) {
      // The FU header's start bit begins the NAL unit, whose header joins the FU indicator's F and
      // NRI bits to the FU header's type.
      int fuHeader = data.readUnsignedByte();
      if ((fuHeader & 0x80) != 0) {
        // Example: indicator 0x7C and FU header 0x85 (start bit set, type 5) rebuild the header
        // 0x60 | 5 = 0x65.
        appendNalHeader((nalHeader & 0xE0) | (fuHeader & 0x1F));
      }
      // Middle and end fragments carry only payload, which extends the unit begun by the start
      // fragment.
      appendBytes(data, data.bytesLeft());
    } else {
      // Types 0 and 25 to 31 other than 28, e.g. STAP-B, MTAP or FU-B, end parsing with an
      // exception.
      throw ParserException.createForUnsupportedContainerFeature(
          "RTP H.264 packet type " + packetType);
    }

    // The marked packet ends the access unit, which becomes one sample.
    if (rtpMarker) {
      // Example: clock rate 90000 with timestamp − start = 180000 gives 2,000,000 µs past
      // timeOffsetUs.
      Util.castNonNull(trackOutput)
          .sampleMetadata(
              timeOffsetUs
                  + Util.scaleLargeTimestamp(
                      timestamp - startTimeUs, C.MICROS_PER_SECOND, payloadFormat.clockRate),
              pendingFlags,
              pendingBytes,
              0,
              null);
      pendingBytes = 0;
      pendingFlags = 0;
    }
  }

  /** Writes a start code and the NAL unit header; an IDR slice (type 5) makes a key frame. */
  private void appendNalHeader(int nalHeader) {
    // The start code lets decoders split the byte stream into NAL units; its 4 bytes plus the
    // header count toward pendingBytes.
    appendBytes(new ParsableByteArray(new byte[] {0, 0, 0, 1, (byte) nalHeader}), 5);
    if ((nalHeader & 0x1F) == 5) {
      pendingFlags = C.BUFFER_FLAG_KEY_FRAME;
    }
  }

  private void appendBytes(ParsableByteArray dataBuffer, int size) {
    // Fails if createTrackOutput has not run.
    Assertions.checkNotNull(trackOutput).sampleData(dataBuffer, size);
    pendingBytes += size;
  }
}
