/*
 * Assembles RTCM 3 frames from a byte stream fed one byte at a time through parseByte, using a
 * state machine that waits for the 0xD3 preamble, reads the 10-bit length, collects that many
 * payload bytes and then three CRC bytes. The instance keeps buffer, state and length between
 * calls, so bytes must arrive in stream order from a single source. A frame whose CRC-24Q matches
 * is copied out and returned as an RtcmMessage carrying its 12-bit message type; every other call
 * returns null.
 */
package jp.evdarix.kabuto.orbisnet;

import java.nio.ByteBuffer;

public class RtcmMessageParser {

    private static final int RTCM_PREAMBLE = 0xD3;
    /**
     * Frame capacity; it also bounds the payload length accepted in WAIT_LENGTH_2.
     */
    private static final int MAX_MESSAGE_SIZE = 1024; // 1024バイトまでのバッファ

    // 状態
    private enum ParserState {
        WAIT_PREAMBLE,      // プリアンブル待ち
        WAIT_LENGTH_1,      // 長さ1バイト目待ち
        WAIT_LENGTH_2,      // 長さ2バイト目待ち
        READ_DATA,          // メッセージデータ読み取り中
        READ_CRC_1,         // CRC 1バイト目待ち
        READ_CRC_2,         // CRC 2バイト目待ち
        READ_CRC_3          // CRC 3バイト目待ち
    }

    private ByteBuffer buffer;
    private ParserState state;
    private int messageLength;

    // コンストラクタ
    public RtcmMessageParser() {
        this.buffer = ByteBuffer.allocate(MAX_MESSAGE_SIZE);
        this.state = ParserState.WAIT_PREAMBLE;
        this.messageLength = 0;
    }

    // 1バイトずつ処理
    public RtcmMessageParser.RtcmMessage parseByte(byte b) {
        int byteValue = b & 0xFF; // byteを符号なし整数値として扱う

        switch (state) {
            case WAIT_PREAMBLE:
                if (byteValue == RTCM_PREAMBLE) {
                    // clear() restarts each frame at index 0; any bytes seen before a preamble are
                    // discarded.
                    buffer.clear();
                    buffer.put(b); // プリアンブルを格納
                    state = ParserState.WAIT_LENGTH_1;
                }
                break;

            case WAIT_LENGTH_1:
                // 長さ1バイト目
                buffer.put(b);
                // 上位6ビットは予約、下位2ビットが10ビット長さの上位2ビット
                this.messageLength = (byteValue & 0x03) << 8;
                state = ParserState.WAIT_LENGTH_2;
                break;

            case WAIT_LENGTH_2:
                // 長さ2バイト目 (全8ビット)
                buffer.put(b);
                // Example: length bytes 0x01 then 0x2C give (0x01 & 0x03) << 8 | 0x2C = 300
                // payload bytes.
                this.messageLength |= byteValue; // 長さの下位8ビットを結合

                // 暫定的なサイズチェック
                if (messageLength > 0 && messageLength < MAX_MESSAGE_SIZE - 6) { // ヘッダ(3)+CRC(3)=6バイト固定部分
                    // Only lengths from 1 to 1017 are accepted, so header, payload and CRC fit in
                    // the 1024-byte buffer; a zero or larger length drops the frame, and the
                    // search for a preamble starts with the next byte.
                    state = ParserState.READ_DATA;
                } else {
                    state = ParserState.WAIT_PREAMBLE;
                }
                break;

            case READ_DATA:
                buffer.put(b);
                // 合計: プリアンブル(1) + 長さ(2) + データ(N) + CRC(3)
                // 現在のposition() >= プリアンブル(1) + 長さ(2) + データ(N)
                if (buffer.position() >= 3 + messageLength) {
                    // With length 300 the switch comes once 303 bytes (preamble, two length bytes,
                    // payload) are stored.
                    state = ParserState.READ_CRC_1;
                }
                break;

            case READ_CRC_1:
                buffer.put(b);
                state = ParserState.READ_CRC_2;
                break;

            case READ_CRC_2:
                buffer.put(b);
                state = ParserState.READ_CRC_3;
                break;

            case READ_CRC_3:
                buffer.put(b);
                state = ParserState.WAIT_PREAMBLE; // 次のメッセージ待ち

                // メッセージ完了 - 解析
                byte[] data = new byte[buffer.position()];
                // The CRC-24Q over the header and payload must match the last three bytes; a
                // corrupt frame is dropped.
                buffer.flip();
                buffer.get(data);
                // The CRC covers every byte before the last three, and the received value is read
                // from those three bytes, high byte first.
                int crcIndex = data.length - 3;
                int crc = ((data[crcIndex] & 0xFF) << 16) | ((data[crcIndex + 1] & 0xFF) << 8) | (data[crcIndex + 2] & 0xFF);
                if (crc24q(data, crcIndex) != crc) {
                    return null;
                }

                // data is a fresh copy, so the returned message stays valid after the buffer is
                // reused.
                return parseMessage(data);
        }

        return null; // メッセージ未完成
    }

    // CRC-24Q (多項式 0x1864CFB) を先頭から length バイトについて計算
    private static int crc24q(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            // Each byte enters at bits 23..16; after each left shift, a carry into bit 24 is
            // removed by the XOR with the polynomial, whose top bit is that same bit 24.
            crc ^= (data[i] & 0xFF) << 16;
            for (int bit = 0; bit < 8; bit++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) {
                    crc ^= 0x1864CFB;
                }
            }
        }
        return crc & 0xFFFFFF;
    }

    // 完成したメッセージを解析
    private RtcmMessageParser.RtcmMessage parseMessage(byte[] data) {
        if (data.length < 6) return null; // 最小限のRTCM3メッセージサイズ

        // メッセージタイプを抽出（4バイト目全体 + 5バイト目の上位4ビット）
        // RTCM3の構造: Preamble(8) + Reserved(6) + Length(10) + MessageType(12) + ...
        int messageType = ((data[3] & 0xFF) << 4) | ((data[4] & 0xF0) >> 4);

        // Example: byte 3 = 0x3E and byte 4 = 0xD0 give 0x3E0 | 0xD = 0x3ED = 1005.
        RtcmMessage message = new RtcmMessage();
        message.messageType = messageType;
        message.data = data;
        // This counts the whole frame, preamble, length bytes and CRC included, not the payload
        // length from the header.
        message.length = data.length;

        return message;
    }

    // RTCM メッセージクラス
    public static class RtcmMessage {
        public int messageType;
        public byte[] data;
        public int length;
    }
}
