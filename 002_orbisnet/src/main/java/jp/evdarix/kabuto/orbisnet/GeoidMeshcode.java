/*
 * Turns a latitude and longitude given in arc-seconds into a numeric mesh code string and stores
 * it in the public code field, which stays empty until mesh is called.
 */
package jp.evdarix.kabuto.orbisnet;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class GeoidMeshcode {
    public String code = "";
    
    public void mesh(double ido, double keido) {
        // 引数は秒単位
        double idoa = ido / 3600.0;  // 秒から度に変換
        double keidoa = keido / 3600.0;
        
        // Latitude is cut into 40-minute bands (L1), and longitude into whole degrees above 100
        // (L2). Each remainder is split into 5-minute and 7.5-minute steps (L3, L4), then into
        // 30-second and 45-second steps (L5, L6).
        double L1 = Math.floor((idoa * 60) / 40);
        double L1a = (idoa * 60 / 40 - L1) * 40;  // 40分単位の端数
        double L2 = Math.floor(keidoa - 100);
        double L2a = keidoa - L2 - 100;
        double L3 = Math.floor(L1a / 5);
        double L3a = (L1a / 5 - L3) * 5;
        double L4 = Math.floor((L2a * 60) / 7.5);
        double L4a = (L2a * 60 / 7.5 - L4) * 7.5;
        double L5 = Math.floor((L3a * 60) / 30);
        double L6 = Math.floor((L4a * 60) / 45);
        
        // 端数を落として整数の文字列にする
        BigDecimal L1S = new BigDecimal(L1).setScale(0,RoundingMode.DOWN);
        BigDecimal L2S = new BigDecimal(L2).setScale(0,RoundingMode.DOWN);
        BigDecimal L3S = new BigDecimal(L3).setScale(0,RoundingMode.DOWN);
        BigDecimal L4S = new BigDecimal(L4).setScale(0,RoundingMode.DOWN);
        BigDecimal L5S = new BigDecimal(L5).setScale(0,RoundingMode.DOWN);
        BigDecimal L6S = new BigDecimal(L6).setScale(0,RoundingMode.DOWN);
        
        // The parts are joined without padding. For example, 127800 s and 503100 s (35.5° and
        // 139.75°) give L1 53, L2 39, L3 2, L4 6, L5 0 and L6 0, so code is "53392600".
        code = L1S.toString() + L2S.toString() + L3S.toString() + L4S.toString() + L5S.toString()+L6S.toString();
    }
}
