/*
 * Feeds hand-built RTP payloads to the readers that RtpTrackFactory creates and records what they
 * write to a fake TrackOutput. Bytes from sampleData collect as hex until sampleMetadata closes a
 * sample, which is logged as time, flags, size, offset and its bytes. start makes RTP timestamp
 * 1000 time zero, so 1000 plus one clock-rate's worth of ticks maps to 1000000 µs. send gives each
 * packet the next sequence number.
 */
package rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.rtsp.RtpPayloadFormat;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.util.ParsableByteArray;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtpReaderTest {
  static final Map<String, String> AAC = Map.of("mode", "AAC-hbr");
  String mime;
  int type;
  int seq;
  final StringBuilder bytes = new StringBuilder();
  final List<String> samples = new ArrayList<>();

  /**
   * Only the ParsableByteArray form of sampleData may be used; the DataReader form fails the test.
   */
  final TrackOutput track = new TrackOutput() {
    public void format(Format f) { mime = f.sampleMimeType; }
    public int sampleData(DataReader in, int length, boolean end, int part) { throw new AssertionError(); }
    public void sampleData(ParsableByteArray d, int length, int part) {
      for (int i = 0; i < length; i++) bytes.append(String.format("%02x", d.readUnsignedByte()));
    }
    // Logs one line per sample and clears the buffer, so the logged bytes belong only to the
    // sample just closed.
    public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData c) {
      samples.add(timeUs + " " + flags + " " + size + " " + offset + " " + bytes);
      bytes.setLength(0);
    }
  };
  final ExtractorOutput output = new ExtractorOutput() {
    // Records the requested track type, which in ExoPlayer's C constants is 1 for audio and 2 for
    // video.
    public TrackOutput track(int id, int t) { type = t; return track; }
    public void endTracks() {}
    public void seekMap(SeekMap m) {}
  };

  static RtpPayloadReader reader(String mime, int clockRate, Map<String, String> fmtp) {
    Format format = new Format.Builder().setSampleMimeType(mime).build();
    // Payload type 96 is fixed; the factory chooses the reader from the format's MIME type.
    return new RtpTrackFactory().createReader(new RtpPayloadFormat(format, 96, clockRate, fmtp));
  }

  RtpPayloadReader start(String mime, int clockRate, Map<String, String> fmtp) {
    RtpPayloadReader r = reader(mime, clockRate, fmtp);
    r.createTrackOutput(output, 0);
    r.setStartTimeUs(1000, 0);
    return r;
  }

  /**
   * hex must have an even length; the sequence starts at 0 for each test instance.
   */
  void send(RtpPayloadReader r, long timestamp, boolean marker, String hex) throws ParserException {
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    r.consumePacket(new ParsableByteArray(b), timestamp, seq++, marker);
  }

  @Test
  public void factoryPicksReaderByMimeType() {
    assertTrue(reader("audio/mp4a-latm", 44100, AAC) instanceof AacPayloadReader);
    assertTrue(reader("audio/ac3", 48000, Map.of()) instanceof Ac3PayloadReader);
    assertTrue(reader("video/avc", 90000, Map.of()) instanceof H264PayloadReader);
    // HEVC has no reader, so the factory returns null.
    assertNull(reader("video/hevc", 90000, Map.of()));
  }

  @Test
  public void ac3FramesAndFragments() throws Exception {
    RtpPayloadReader r = start("audio/ac3", 48000, Map.of());
    // 49000 - 1000 = 48000 ticks at 48 kHz is one second, hence 1000000 µs; the three bytes after
    // the two-byte header form one sample.
    send(r, 49000, true, "0001aabbcc");
    // AC-3 syncframe at 48 kHz, 32 kbit/s (128 bytes, 1536 samples), stereo
    String f = "0b77000000404000" + "00".repeat(120), g = f.substring(0, 14) + "ff".repeat(121);
    // Two whole frames in one packet become two samples, the second 1536 / 48000 s = 32 ms later,
    // at 2032000 µs.
    send(r, 97000, true, "0002" + f + g);
    // A packet without the marker starts a frame that the next packet with the same timestamp
    // completes, joined into one 4-byte sample.
    send(r, 145000, false, "0102aabb");
    send(r, 145000, true, "0302ccdd");
    assertEquals(List.of("1000000 1 3 0 aabbcc", "2000000 1 128 0 " + f, "2032000 1 128 0 " + g,
        "3000000 1 4 0 aabbccdd"), samples);
    assertEquals("audio/ac3 1", mime + " " + type);
    // Once packets have been consumed, the start time can't be set again.
    assertThrows(IllegalStateException.class, () -> r.setStartTimeUs(0, 0));
  }

  @Test
  public void aacAccessUnits() throws Exception {
    RtpPayloadReader r = start("audio/mp4a-latm", 16000, AAC);
    // 16000 ticks at 16 kHz is one second. This packet carries two access units, the second 1024 /
    // 16000 s = 64 ms later, at 1064000 µs.
    send(r, 17000, true, "002000180010aabbccddee");
    send(r, 33000, true, "00100018aabbcc");
    // Fragments under one timestamp join into one 4-byte unit when the marker arrives.
    send(r, 49000, false, "00100020aabb");
    send(r, 49000, true, "00100020ccdd");
    assertEquals(List.of("1000000 1 3 0 aabbcc", "1064000 1 2 0 ddee", "2000000 1 3 0 aabbcc",
        "3000000 1 4 0 aabbccdd"), samples);
    assertEquals("audio/mp4a-latm 1", mime + " " + type);
  }

  @Test
  public void h264NalUnits() throws Exception {
    RtpPayloadReader r = start("video/avc", 90000, Map.of());
    // 90000 ticks at 90 kHz is one second. Each NAL unit is written with a four-byte start code,
    // so three payload bytes make a 7-byte sample, flagged 0 as not a key frame.
    send(r, 91000, true, "41aabb");
    // These three packets share a timestamp, so their NAL units gather into one 22-byte access
    // unit flagged 1, a key frame.
    send(r, 181000, false, "78000367aabb000268cc");
    send(r, 181000, false, "7c85aabb");
    send(r, 181000, true, "7c45ccdd");
    assertEquals(List.of("1000000 0 7 0 0000000141aabb",
        "2000000 1 22 0 0000000167aabb0000000168cc0000000165aabbccdd"), samples);
    assertEquals("video/avc 2", mime + " " + type);
    // A packet of this type is rejected with ParserException.
    assertThrows(ParserException.class, () -> send(r, 271000, true, "19aabb"));
  }
}
