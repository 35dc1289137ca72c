/*
 * Builds a mesh code string from a latitude and longitude given in arc-seconds. code stays the
 * empty string until mesh is called.
 */
package jp.evdarix.kabuto.csvconverter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class GeoidMeshcode {

    public String code;

    public GeoidMeshcode() {
        code = "";
    }

    public void mesh(double ido, double keido) {
        double idoa = ido / 3600.0;    // 秒 → 度
        double keidoa = keido / 3600.0; // 秒 → 度

        double L1 = Math.floor(idoa * 60 / 40);
        double L1a = (idoa * 60 / 40 - L1) * 40;
        double L2 = Math.floor(keidoa - 100);
        double L2a = (keidoa - L2 - 100);
        double L3 = Math.floor(L1a / 5);
        double L3a = (L1a / 5 - L3) * 5;
        double L4 = Math.floor(L2a * 60 / 7.5);
        double L4a = (L2a * 60 / 7.5 - L4) * 7.5;
        double L5 = Math.floor(L3a * 60 / 30);
        double L6 = Math.floor(L4a * 60 / 45);

        // Each part is floored and appended as a whole number. For 36° and 140° (129600 and 504000
        // seconds) the parts are 54, 40, 0, 0, 0 and 0, giving 54400000.
        code = new BigDecimal(L1).setScale(0, RoundingMode.DOWN).toString() +
               new BigDecimal(L2).setScale(0, RoundingMode.DOWN).toString() +
               new BigDecimal(L3).setScale(0, RoundingMode.DOWN).toString() +
               new BigDecimal(L4).setScale(0, RoundingMode.DOWN).toString() +
               new BigDecimal(L5).setScale(0, RoundingMode.DOWN).toString() +
               new BigDecimal(L6).setScale(0, RoundingMode.DOWN).toString();
    }
}
