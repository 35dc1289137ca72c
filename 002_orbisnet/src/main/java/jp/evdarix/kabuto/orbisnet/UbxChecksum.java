package jp.evdarix.kabuto.orbisnet;

/**
 * UBXプロトコル用チェックサム計算クラス
 * UBXプロトコルは8-bit Fletcher checksumを使用
 * 
 * アルゴリズム:
 * - CK_A = 0
 * - CK_B = 0  
 * - For each byte in message (from CLASS to last payload byte):
 * -   CK_A = (CK_A + byte) & 0xFF
 * -   CK_B = (CK_B + CK_A) & 0xFF
 */
public class UbxChecksum {
    
    /**
     * 受信したUBXメッセージのチェックサムを検証
     * @param ubxMessage UBXメッセージ配列
     * @return チェックサムが正しい場合true
     */
    public static boolean isValid(byte[] ubxMessage) {
        // 8 bytes is the smallest frame: 2 sync, class, ID, 2 length and 2 checksum bytes with an
        // empty payload. The length field is not compared with the array size.
        if (ubxMessage == null || ubxMessage.length < 8) {
            return false;
        }
        
        int ckA = 0;
        int ckB = 0;
        
        // チェックサム計算対象: CLASS + ID + LENGTH(2バイト) + ペイロード
        // SYNCヘッダー(最初の2バイト)とチェックサム自体は除外
        for (int i = 2; i < ubxMessage.length - 2; i++) {
            ckA = (ckA + (ubxMessage[i] & 0xFF)) & 0xFF;
            // CK_B sums the running CK_A values, so byte order changes the result even when CK_A
            // matches.
            ckB = (ckB + ckA) & 0xFF;
        }

        // 計算されたチェックサムが末尾2バイトと一致するか確認
        return ckA == (ubxMessage[ubxMessage.length - 2] & 0xFF) && 
               ckB == (ubxMessage[ubxMessage.length - 1] & 0xFF);
    }
}
