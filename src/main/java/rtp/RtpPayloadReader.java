/*
 * Declares the calls that one RTP track's payload reader takes: timing reference, seeking, output
 * binding and per-packet parsing.
 */
package rtp;

import com.google.android.exoplayer2.ParserException;

import com.google.android.exoplayer2.util.ParsableByteArray;

import com.google.android.exoplayer2.extractor.ExtractorOutput;

/** Extracts data from the payload of RTP packets. */
public interface RtpPayloadReader {


  void seek(long nextRtpTimestamp, long timeUs);


  void setStartTimeUs(long timeUs, int rtpTimestamp);


  void createTrackOutput(ExtractorOutput extractorOutput, int trackId);


  /**
   * Implementations may report a payload they cannot parse with ParserException.
   */
  void consumePacket(ParsableByteArray data, long timestamp, int sequenceNumber, boolean rtpMarker)
      throws ParserException;
}
