/*
 * Converts a latitude and longitude in decimal degrees into an eight-digit third-level Japanese
 * grid square code for cells of about 1 km. The result is stored in the public code field, which
 * stays empty until mesh is called.
 */
package jp.evdarix.kabuto.orbisnet;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Meshcode {
    public String code="";

    public void mesh(double ido,double keido) {
        // 3次メッシュコード：約1 km × 1 km
        //緯度
        double L1 =Math.floor(ido*60/40) ;
        // Example: ido 35.51 and keido 139.52 give L1 53, L2 39, L3 2, L4 4, L5 1 and L6 1, so
        // code becomes 53392411.
        double L1a=(ido*60/40-L1)*40;

        //経度
        double L2 =Math.floor(keido  -100) ;
        double L2a=keido-L2-100;

        double L3 =Math.floor(L1a/5) ;
        double L3a=(L1a/5-L3)*5;

        double L4 =Math.floor(L2a*60/7.5);
        double L4a=(L2a*60/7.5 -L4)*7.5;

        double L5 =Math.floor(L3a*60/30);
        double L6 =Math.floor(L4a*60/45);

        BigDecimal L1S = new BigDecimal(L1).setScale(0, RoundingMode.DOWN);
        BigDecimal L2S = new BigDecimal(L2).setScale(0, RoundingMode.DOWN);
        BigDecimal L3S = new BigDecimal(L3).setScale(0, RoundingMode.DOWN);
        BigDecimal L4S = new BigDecimal(L4).setScale(0, RoundingMode.DOWN);
        BigDecimal L5S = new BigDecimal(L5).setScale(0, RoundingMode.DOWN);
        BigDecimal L6S = new BigDecimal(L6).setScale(0, RoundingMode.DOWN);

        code=L1S.toString()+L2S.toString()+L3S.toString()+L4S.toString()+L5S.toString()+L6S.toString();

    }


}
