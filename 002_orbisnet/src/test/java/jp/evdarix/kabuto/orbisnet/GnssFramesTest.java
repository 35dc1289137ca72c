/*
 * Checks RTCM frame parsing and station decoding, and UBX checksum validation, with frames built
 * inside the test. frame1005 packs a type 1005 station position bit by bit and appends its CRC, so
 * parser and decoder are checked against known coordinates.
 */
package jp.evdarix.kabuto.orbisnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** RTCM 1005 framing and decoding, and the UBX checksum. */
class GnssFramesTest {

    /** ECEF of 35.69 N, 139.75 E, 45 m on WGS84. */
    private static double[] ecef(double latDeg, double lonDeg, double h) {
        // WGS84 semi-major axis and flattening; n is the prime vertical radius at the latitude.
        final double a = 6378137.0, f = 1 / 298.257223563, e2 = 2 * f - f * f;
        final double lat = Math.toRadians(latDeg), lon = Math.toRadians(lonDeg);
        final double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        return new double[] {(n + h) * Math.cos(lat) * Math.cos(lon), (n + h) * Math.cos(lat) * Math.sin(lon),
                (n * (1 - e2) + h) * Math.sin(lat)};
    }

    /** A 1005 frame: preamble, length, the 19-byte message, its CRC-24Q. */
    private static byte[] frame1005(int stationId, double[] xyz) {
        // Field widths add up to 152 bits, the 19 message bytes; coordinates go in 0.0001 m units,
        // and 38 signed bits reach about ±13,700 km.
        final long[][] fields = {{1005, 12}, {stationId, 12}, {0, 6}, {1, 1}, {0, 1}, {0, 1}, {1, 1},
                {Math.round(xyz[0] / 0.0001), 38}, {0, 1}, {0, 1}, {Math.round(xyz[1] / 0.0001), 38}, {0, 2},
                {Math.round(xyz[2] / 0.0001), 38}};
        final byte[] out = new byte[3 + 19 + 3];
        out[0] = (byte) 0xD3;
        out[2] = 19;
        int bit = 24;
        for (long[] field : fields) {
            // Writes each field most significant bit first from bit 24, after the 3 header bytes;
            // a negative value shifted right keeps its two's-complement low bits.
            for (int i = (int) field[1] - 1; i >= 0; i--, bit++) {
                if (((field[0] >> i) & 1) != 0) out[bit / 8] |= (byte) (0x80 >> (bit % 8));
            }
        }
        int crc = 0;
        // CRC over the 22 header and message bytes; the polynomial includes bit 24, so the XOR
        // also clears the overflow bit and keeps crc within 24 bits.
        for (int i = 0; i < 22; i++) {
            crc ^= (out[i] & 0xFF) << 16;
            for (int b = 0; b < 8; b++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) crc ^= 0x1864CFB;
            }
        }
        out[22] = (byte) (crc >> 16);
        out[23] = (byte) (crc >> 8);
        out[24] = (byte) crc;
        return out;
    }

    @Test
    void rtcm1005FrameIsFramedAndDecodedToTheStation() {
        final RtcmMessageParser parser = new RtcmMessageParser();
        RtcmMessageParser.RtcmMessage message = null;
        // noise before the preamble is skipped
        for (byte b : new byte[] {0x01, 0x02}) assertNull(parser.parseByte(b));
        // parseByte returns null until the last byte completes the frame.
        for (byte b : frame1005(1234, ecef(35.69, 139.75, 45.0))) message = parser.parseByte(b);

        assertNotNull(message);
        assertEquals(1005, message.messageType);
        final Rtcm1005Parser.StationPosition station = Rtcm1005Parser.parseMessage(message);
        assertEquals(1234, station.stationId);
        // 1e-7 degrees is about a centimetre, well above the 0.1 mm coordinate resolution.
        assertEquals(35.69, station.latitude, 1e-7);
        assertEquals(139.75, station.longitude, 1e-7);
        assertEquals(45.0, station.height, 1e-3);

        // Relabelled as 1077, the same message is not decoded.
        message.messageType = 1077;
        assertNull(Rtcm1005Parser.parseMessage(message));

        // a frame corrupted in transit fails its CRC and is dropped
        final byte[] corrupt = frame1005(1234, ecef(35.69, 139.75, 45.0));
        // Byte 10 lies inside the X coordinate field, so the flipped bit changes only the payload.
        corrupt[10] ^= 0x04;
        message = null;
        for (byte b : corrupt) message = parser.parseByte(b);
        assertNull(message);
    }

    @Test
    void ubxChecksumAcceptsAGoodFrameAndRejectsABrokenOne() {
        // UBX-ACK-ACK for CFG-PRT: B5 62 05 01 02 00 06 00, checksum 0E 37
        final byte[] good = {(byte) 0xB5, 0x62, 0x05, 0x01, 0x02, 0x00, 0x06, 0x00, 0x0E, 0x37};
        assertTrue(UbxChecksum.isValid(good));
        final byte[] broken = good.clone();
        broken[6] = 0x07;
        assertFalse(UbxChecksum.isValid(broken));
        // Three bytes are too short for a UBX frame and are rejected.
        assertFalse(UbxChecksum.isValid(new byte[] {(byte) 0xB5, 0x62, 0x05}));
    }
}
