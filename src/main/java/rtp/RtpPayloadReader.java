package rtp;

import o0.o2_2;

import o2.f0_2;

import t0.n_2;

/** Extracts data from the payload of RTP packets. */
public interface RtpPayloadReader {


  /**
   * In the AC3 reader, later packet timestamps are measured from nextRtpTimestamp and offset by
   * timeUs.
   */
  void seek(long nextRtpTimestamp, long timeUs);


  void setStartTimeUs(long timeUs, int rtpTimestamp);


  void createTrackOutput(n_2 extractorOutput, int trackId);


  void consumePacket(f0_2 data, long timestamp, int sequenceNumber, boolean rtpMarker)
      throws o2_2;
}
