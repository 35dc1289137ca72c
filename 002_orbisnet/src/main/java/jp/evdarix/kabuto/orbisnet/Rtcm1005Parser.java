/*
 * Decodes the reference station position from an RTCM 3 message of type 1005 or 1006, taking the
 * frame as RtcmMessageParser builds it, with preamble, length and CRC still in data. parseMessage
 * reads the station ID from fixed bytes, then walks the remaining fields with BitStream, most
 * significant bit first, turns each 38-bit two's-complement coordinate into metres and derives
 * WGS84 latitude, longitude and ellipsoidal height through ecefToLla. Any rejected input or
 * exception yields null.
 */
package jp.evdarix.kabuto.orbisnet;

import java.nio.ByteBuffer;

/**
 * RTCM 1005/1006 基準局座標抽出パーサー
 */
public class Rtcm1005Parser {

    /**
     * 基準局座標情報
     */
    public static class StationPosition {
        public int stationId;           // 基準局ID (12ビット)
        /**
         * Earth-centred coordinates as decoded, already scaled from 0.0001 m units.
         */
        public double x, y, z;          // ECEF座標 (m)
        public double latitude;         // 緯度 (degrees)
        public double longitude;        // 経度 (degrees)
        public double height;           // 楕円体高 (m)

        @Override
        public String toString() {
            return String.format("Station %d: Lat=%.8f°, Lon=%.8f°, H=%.3fm",
                    stationId, latitude, longitude, height);
        }
    }

    /**
     * RTCMメッセージから基準局座標を抽出
     * @param rtcmMsg RTCMメッセージ
     * @return 抽出成功時はStationPosition、失敗時はnull
     */
    public static StationPosition parseMessage(RtcmMessageParser.RtcmMessage rtcmMsg) {
        if (rtcmMsg == null || rtcmMsg.data == null) {
            return null;
        }

        // メッセージタイプをチェック
        if (rtcmMsg.messageType != 1005 && rtcmMsg.messageType != 1006) {
            return null;
        }

        // Index 0 is the preamble, 1 and 2 hold the length, the message body starts at index 3,
        // and the last three bytes are the CRC.
        byte[] data = rtcmMsg.data;

        // 最小データ長チェック
        // RTCM 1005/1006: プリアンブル(1) + 予約(6ビット) + 長さ(10ビット) + メッセージタイプ(12ビット)
        // + 基準局ID(12ビット) + ITRF(6ビット) + 各種インジケータ(4ビット) + X(38ビット) + ...
        // 最小でも21バイト以上必要
        if (data.length < 21) {
            return null;
        }

        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);

            // 基準局ID(12ビット) = 5バイト目の下位4ビット + 6バイト目の全8ビット
            int byte3 = data[3] & 0xFF;
            int byte4 = data[4] & 0xFF;
            int byte5 = data[5] & 0xFF;
            // The 12-bit message type fills byte 3 and the high nibble of byte 4, so the ID is the
            // low nibble of byte 4 followed by byte 5; for example 0xD1, 0x23 gives 0x123 = 291.
            int stationId = ((byte4 & 0x0F) << 8) | byte5;

            // 基準局IDの直後 (7バイト目の先頭) から読み取る
            BitStream bs = new BitStream(data, 6);

            // ITRF realization year (6ビット) をスキップ
            bs.skipBits(6);

            // GPS / GLONASS / Galileo / 基準局インジケータ (4ビット) をスキップ
            bs.skipBits(4);

            // ECEF X (38ビット符号付き)
            long xRaw = bs.readBits(38);
            // The field counts 0.0001 m steps, so a raw 12345678 becomes 1234.5678 m.
            double x = toSigned(xRaw, 38) * 0.0001; // 0.0001m単位

            // Single receiver oscillator indicator (1ビット)
            bs.skipBits(1);

            // Reserved (1ビット)
            bs.skipBits(1);

            // ECEF Y (38ビット符号付き)
            long yRaw = bs.readBits(38);
            double y = toSigned(yRaw, 38) * 0.0001;

            // Quarter cycle indicator (2ビット)
            bs.skipBits(2);

            // ECEF Z (38ビット符号付き)
            long zRaw = bs.readBits(38);
            double z = toSigned(zRaw, 38) * 0.0001;

            // ECEF座標をLLHに変換
            double[] lla = ecefToLla(x, y, z);

            StationPosition result = new StationPosition();
            result.stationId = stationId;
            result.x = x;
            result.y = y;
            result.z = z;
            result.latitude = lla[0];
            result.longitude = lla[1];
            result.height = lla[2];

            return result;

        } catch (Exception e) {
            // A runtime failure while decoding is logged with its stack trace and reported as
            // null, like the other rejection paths.
            System.err.println("RTCM解析エラー: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 符号なしを符号付きに変換
     */
    private static long toSigned(long value, int bits) {
        // Bit bits-1 is the sign bit; when it is set, subtracting 2^bits moves the value into the
        // negative range, so for 38 bits a raw 2^38 - 1 becomes -1, which is -0.0001 m after
        // scaling.
        long signBit = 1L << (bits - 1);
        if ((value & signBit) != 0) {
            // 負の数: 2の補数表現
            return value - (1L << bits);
        }
        return value;
    }

    /**
     * ECEF座標をLLHに変換 (簡易計算)
     */
    private static double[] ecefToLla(double x, double y, double z) {
        // WGS84楕円体定数
        final double WGS84_A = 6378137.0;
        final double WGS84_F = 1.0 / 298.257223563;
        // First eccentricity squared, e² = 2f - f², used both for the prime vertical radius N and
        // for the latitude update.
        final double WGS84_E2 = 2 * WGS84_F - WGS84_F * WGS84_F;

        double lon = Math.atan2(y, x);
        double p = Math.sqrt(x * x + y * y);
        // The starting latitude assumes zero height; the loop then refines it exactly five times,
        // recomputing N from the latest estimate on each pass.
        double lat = Math.atan2(z, p * (1 - WGS84_E2));

        // 反復計算
        for (int i = 0; i < 5; i++) {
            double sinLat = Math.sin(lat);
            double N = WGS84_A / Math.sqrt(1 - WGS84_E2 * sinLat * sinLat);
            lat = Math.atan2(z + WGS84_E2 * N * sinLat, p);
        }

        double sinLat = Math.sin(lat);
        double N = WGS84_A / Math.sqrt(1 - WGS84_E2 * sinLat * sinLat);
        // Height along the ellipsoid normal; for x = 6378137, y = 0, z = 0 this gives latitude 0,
        // longitude 0, N = a and h = 0.
        double h = p / Math.cos(lat) - N;

        // ラジアンを度に変換
        double latDeg = Math.toDegrees(lat);
        double lonDeg = Math.toDegrees(lon);

        return new double[] { latDeg, lonDeg, h };
    }

    /**
     * ビットストリームリーダー
     */
    private static class BitStream {
        private byte[] data;
        private int bitPos;

        public BitStream(byte[] data, int startByte) {
            this.data = data;
            this.bitPos = startByte * 8;
        }

        public long readBits(int numBits) {
            long result = 0;
            for (int i = 0; i < numBits; i++) {
                int byteIndex = bitPos / 8;
                // bitPos counts from the most significant bit of data[0]; position 10, for
                // example, is byte 1, shift 5.
                int bitIndex = 7 - (bitPos % 8);

                // Positions past the end of data add nothing to result but still advance bitPos.
                if (byteIndex < data.length) {
                    int bit = (data[byteIndex] >> bitIndex) & 1;
                    result = (result << 1) | bit;
                }
                bitPos++;
            }
            return result;
        }

        public void skipBits(int numBits) {
            // Skipping only moves the cursor; bounds matter only at the next read.
            bitPos += numBits;
        }
    }
}
