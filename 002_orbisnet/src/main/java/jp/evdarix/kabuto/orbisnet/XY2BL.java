/*
 * Converts plane coordinates in metres (x north, y east) in a numbered coordinate system into
 * latitude and longitude in degrees. keidoKeisan returns nothing and writes the results into the
 * public fields h and l, so each call overwrites the previous result. It looks up the system's
 * origin, turns the origin latitude and x into an angle, expands that angle into an intermediate
 * latitude h1, and then corrects h1 and the origin longitude with series in powers of y/sm0.
 */
package jp.evdarix.kabuto.orbisnet;

public class XY2BL {
	/**
	 * Holds the latitude in degrees after keidoKeisan, or −9999.0 when kei is 0 or less.
	 */
	public double h;   /* 緯度  */
	public double l;   /* 経度  */

    /**
     * 平面直角座標から緯度・経度を計算
     * @param x   北方向のメートル
     * @param y   東方向のメートル
     * @param kei xyを置いた系番号
     */
    public void keidoKeisan(double x, double y, int kei) {
        // kei must be 1 to 19, the only numbers with a table entry. A larger value makes ido[kei -
        // 1] throw ArrayIndexOutOfBoundsException.
        if (kei > 0) {
            /* 平面直角座標の定義 */
            int[] keiNo = new int[19];	// 系番号
            // ido and kdo hold the origin latitude and longitude in degrees for system kei at
            // index kei − 1; keiNo records that same kei for each index.
            double[] ido = new double[19];
            double[] kdo = new double[19];
            keiNo[0] = 1;
            ido[0] = 33.0;
            kdo[0] = 129.5;
            keiNo[1] = 2;
            ido[1] = 33.0;
            kdo[1] = 131.0;
            keiNo[2] = 3;
            ido[2] = 36.0;
            kdo[2] = 132.16666667;
            keiNo[3] = 4;
            ido[3] = 33.0;
            kdo[3] = 133.5;
            keiNo[4] = 5;
            ido[4] = 36.0;
            kdo[4] = 134.33333333;
            keiNo[5] = 6;
            ido[5] = 36.0;
            kdo[5] = 136.0;
            keiNo[6] = 7;
            ido[6] = 36.0;
            kdo[6] = 137.16666667;
            keiNo[7] = 8;
            ido[7] = 36.0;
            kdo[7] = 138.5;
            keiNo[8] = 9;
            ido[8] = 36.0;
            kdo[8] = 139.83333333;
            keiNo[9] = 10;
            ido[9] = 40.0;
            kdo[9] = 140.83333333;
            keiNo[10] = 11;
            ido[10] = 44.0;
            // Minutes are written as fractions, so this entry is 140 + 15/60 = 140.25 degrees.
            kdo[10] = 140.0 + 15.0 / 60.0;
            keiNo[11] = 12;
            ido[11] = 44.0;
            kdo[11] = 142.0 + 15.0 / 60.0;
            keiNo[12] = 13;
            ido[12] = 44.0;
            kdo[12] = 144.0 + 15.0 / 60.0;
            keiNo[13] = 14;
            ido[13] = 26.0;
            kdo[13] = 142.0;
            keiNo[14] = 15;
            ido[14] = 26.0;
            kdo[14] = 127.5;
            keiNo[15] = 16;
            ido[15] = 26.0;
            kdo[15] = 124.0;
            keiNo[16] = 17;
            ido[16] = 26.0;
            kdo[16] = 131.0;
            keiNo[17] = 18;
            ido[17] = 20.0;
            kdo[17] = 136.0;
            keiNo[18] = 19;
            ido[18] = 26.0;
            kdo[18] = 154.0;


            double la = 1.0050525018130870;
            double lb = 0.0050631086222240;
            double lc = 1.0627590263e-05;
            double ld = 2.0820379e-08;
            double le = 0.000000000039324;
            double lf = 0.00000000000007100;
            double sf = 0.003352810681182319;
            // se is derived from sf as sqrt(2·sf − sf²).
            double se = Math.sqrt((2. * sf) - sf * sf);
            double sa = 6.3781370000E+6;
            /* 座標系の原点緯度・経度 */
            double h0 = ido[kei - 1] * Math.PI / 180.;
            double l0 = kdo[kei - 1] * Math.PI / 180.;
            // A series in h0 scaled by sa gives the distance in metres along the meridian to the
            // origin latitude. Adding x / sm0 below measures x northward from that origin.
            double ls0 = sa * (1. - se * se) * (la * h0 - (lb / 2.) * Math.sin(2. * h0)
                    + (lc / 4.) * Math.sin(4. * h0) - (ld / 6.) * Math.sin(6. * h0)
                    + (le / 8.) * Math.sin(8. * h0) - (lf / 10.) * Math.sin(10. * h0));
            double sm0 = 0.9999;
            double lm = ls0 + (x / sm0);
            double th = (lm / sa);
            double la1 = 1.00167851427;
            double la2 = 0.0025188266;
            double la3 = 0.00000370095;
            double la4 = 0.00000845577;
            double la5 = 0.00000000745;
            double la6 = 0.00000002485;
            double la7 = -0.00000001419;
            double la8 = 0.00000000002;
            double la9 = 0.00000000007;
            double la10 = -0.00000000008;
            double la11 = -0.00000000002;
            // h1 is the latitude for the northward distance alone. Every y-dependent term below is
            // a correction to it.
            double h1 = la1 * th + la2 * Math.sin(2. * th) + la3 * Math.sin(4. * th) + la4 * th *
                    Math.cos(2. * th) + la5 * Math.sin(6. * th) + la6 * th * Math.cos(4. * th) +
                    la7 * Math.pow(th, 2.) * Math.sin(2. * th) + la8 * Math.sin(8. * th) +
                    la9 * th * Math.cos(6. * th) + la10 * Math.pow(th, 2.) * Math.sin(4. * th) +
                    la11 * Math.pow(th, 3.) * Math.cos(2. * th);
            double sed = Math.sqrt((2. / sf) - 1.) / ((1. / sf) - 1.);
            double eta12 = sed * sed * Math.pow(Math.cos(h1), 2.);
            double sc = sa * Math.sqrt(1. + sed * sed);
            double lm1 = (sc / (Math.sqrt(Math.pow(1. + eta12, 3.))));
            double ln1 = (sc / (Math.sqrt(1. + eta12)));
            double sm = sm0 * (1. + (y * y / (2. * lm1 * ln1 * sm0 * sm0)) +
                    Math.pow(y, 4.) / (24. * lm1 * lm1 * ln1 * ln1 * Math.pow(sm0, 4.)));
            double tanh1 = Math.tan(h1);
            double gm = ((tanh1 / (ln1)) * (y / (sm0))
                            - ((tanh1 / (3. * Math.pow(ln1, 3.))) * (1. + (tanh1 * tanh1)
                            - eta12) * Math.pow((y / (sm0)), 3.)) +
                            (tanh1 / (15. * Math.pow(ln1, 5.)) * (1. + (tanh1 * tanh1))
                   * (2. + 3. * (tanh1 * tanh1)) * Math.pow((y / (sm0)), 5.)));
            // Only even powers of y/sm0 appear, so y = 0 gives h = h1, and y and −y give the same
            // latitude.
            h = h1 - ((tanh1 / (2. * lm1 * ln1)) * Math.pow((y / (sm0)), 2.))
                   + ((tanh1 / (24. * lm1 * Math.pow(ln1, 3.)) *
                    (5. + 3. * (tanh1 * tanh1) + eta12 - 9.
                     * Math.pow((eta12 * tanh1), 2.) - 4. * (eta12 * eta12)) *
                             Math.pow((y / sm0), 4.))) - (tanh1 /
                    (720. * lm1 * Math.pow(ln1, 5.)) *
                            (61. + 90. * (tanh1 * tanh1) + 45 * Math.pow(tanh1,
                             4.)) * Math.pow((y / sm0), 6.)) ;
            // Only odd powers of y/sm0 appear, so y = 0 leaves l at the origin longitude, and a
            // negative y gives a negative dl, which places the point west of it.
            double dl = (1. / (ln1 * Math.cos(h1)) * (y / sm0))
                            - (((1. + 2. * (tanh1 * tanh1) + eta12) / (6. * Math.pow(ln1, 3.) *
                    Math.cos(h1))) * Math.pow((y / sm0), 3.)) +
                    ((5. + 28. * (tanh1 * tanh1) + 24 * Math.pow(tanh1, 4.)) /
                             (120. * Math.pow(ln1, 5.) * Math.cos(h1))) *
                            Math.pow((y / sm0), 5.) ;
            l = l0 + dl;
            // h and l were computed in radians and are returned in degrees.
            h = h * 180. / Math.PI;
            l = l * 180. / Math.PI;
            gm = gm * 180. / Math.PI;
        } else {
            // −9999.0 marks an unusable system number for kei values of 0 or less.
            h = -9999.0;	// 緯度
            l = -9999.0;  // 経度
        }

    }
}
