/*
 * Builds a mesh code string from latitude and longitude in degrees by splitting them into first,
 * second and third level grid cells. The result is stored in the public code field.
 */
package jp.evdarix.kabuto.csvconverter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Meshcode{

    public String code = "";

    /**
     * Each level takes the floor of the remainder left by the previous level. For example, 35.5
     * and 139.75 give 53, 39, 2, 6, 0 and 0, so the code is "53392600".
     */
    public void mesh(double ido, double keido){
        double L1   = Math.floor(ido * 60 / 40);//1次メッシュ緯度数値
        double L1a  = (ido * 60 / 40 - L1) * 40;//1次メッシュ内の緯度余り（分）

        double L2   = Math.floor(keido - 100);//1次メッシュ経度数値
        double L2a  = keido - L2 - 100;//1次メッシュ内の経度余り（度）

        double L3   = Math.floor(L1a / 5);//2次メッシュ緯度数値
        double L3a  = (L1a / 5 - L3) * 5;//2次メッシュ内の緯度余り（分）

        double L4   = Math.floor(L2a * 60 / 7.5);//2次メッシュ経度数値
        double L4a  = (L2a * 60 / 7.5 - L4) * 7.5;//2次メッシュ内の経度余り（分）

        double L5 = Math.floor(L3a * 60 / 30);//3次メッシュ緯度数値
        double L6 = Math.floor(L4a * 60 / 45);//3次メッシュ経度数値

        //切り捨て
        BigDecimal L1S = new BigDecimal(L1).setScale(0, RoundingMode.DOWN);
        BigDecimal L2S = new BigDecimal(L2).setScale(0, RoundingMode.DOWN);
        BigDecimal L3S = new BigDecimal(L3).setScale(0, RoundingMode.DOWN);
        BigDecimal L4S = new BigDecimal(L4).setScale(0, RoundingMode.DOWN);
        BigDecimal L5S = new BigDecimal(L5).setScale(0, RoundingMode.DOWN);
        BigDecimal L6S = new BigDecimal(L6).setScale(0, RoundingMode.DOWN);
        // The parts are joined without padding, so the length of the code depends on how many
        // digits each part has.
        this.code = L1S.toString() + L2S.toString() + L3S.toString() + L4S.toString() + L5S.toString() + L6S.toString();
    }
}
