/*
 * Converts a latitude and longitude in degrees into plane x/y values in metres for one of 19
 * numbered zones, using a series expansion around that zone's origin. Keiido2xy stores its result
 * in the public fields x and y instead of returning it. One instance can therefore be reused, but
 * each result must be read before the next call overwrites it, as CsvConverter does.
 */
package jp.evdarix.kabuto.csvconverter;

public class BL2XY {
    public double x;
    public double y;

    /**
     * kei picks the origin at index kei - 1, so only 1 to 19 are accepted; any other value indexes
     * outside the tables and throws.
     */
    public void Keiido2xy(double h, double l, int kei) {
        if (h > 0.0) {
            h = h * Math.PI / 180.0;
            l = l * Math.PI / 180.0;

            // Origin latitude (ido) and longitude (kdo) in degrees per zone. Entries like 129 + 30
            // / 60.0 divide by a double, so the minutes survive as a fraction and give 129.5.
            double[] ido = new double[19];
            double[] kdo = new double[19];
            ido[0] = 33;
            kdo[0] = 129 + 30 / 60.0;
            ido[1] = 33;
            kdo[1] = 131;
            ido[2] = 36;
            kdo[2] = 132.16666667;
            ido[3] = 33;
            kdo[3] = 133 + 30 / 60.0;
            ido[4] = 36;
            kdo[4] = 134.33333333;
            ido[5] = 36;
            kdo[5] = 136;
            ido[6] = 36;
            kdo[6] = 137.16666667;
            ido[7] = 36;
            kdo[7] = 138 + 30 / 60.0;
            ido[8] = 36;
            kdo[8] = 139.83333333;
            ido[9] = 40;
            kdo[9] = 140.83333333;
            ido[10] = 44;
            kdo[10] = 140 + 15 / 60.0;
            ido[11] = 44;
            kdo[11] = 142 + 15 / 60.0;
            ido[12] = 44;
            kdo[12] = 144 + 15 / 60.0;
            ido[13] = 26;
            kdo[13] = 142;
            ido[14] = 26;
            kdo[14] = 127 + 30 / 60.0;
            ido[15] = 26;
            kdo[15] = 124;
            ido[16] = 26;
            kdo[16] = 131;
            ido[17] = 20;
            kdo[17] = 136;
            ido[18] = 26;
            kdo[18] = 154;

            double la = 1.005052501813087;
            double lb = 0.005063108622224;
            double lc = 0.000010627590263;
            double ld = 0.000000020820379;
            double le = 0.000000000039324;
            double lf = 0.000000000000071;

            double sf = 0.003352810681182319;
            double se = Math.sqrt(2.0 * sf - sf * sf);
            double sa = 6378137.000;

            double h0 = ido[kei - 1] * Math.PI / 180.0;
            double l0 = kdo[kei - 1] * Math.PI / 180.0;

            // Meridian arc from the equator to the origin latitude, using the same sine series as
            // ls below, so ls - ls0 is the arc from the origin to the point.
            double ls0 = sa * (1 - se * se) * (la * h0 - lb / 2 * Math.sin(2 * h0) + lc / 4 *
                    Math.sin(4 * h0) - ld / 6 * Math.sin(6 * h0) +
                    le / 8 * Math.sin(8 * h0) - lf / 10 * Math.sin(10 * h0));

            double sm0 = 0.99990;

            double sed = Math.sqrt(2.0 / sf - 1) / (1.0 / sf - 1);
            double eta2 = sed * sed * Math.cos(h) * Math.cos(h);
            double sc = sa * Math.sqrt(1 + sed * sed);
            double ln = sc / Math.sqrt(1 + eta2);
            double tanh = Math.tan(h);

            // Longitude difference from the origin in radians. A point exactly at the origin has
            // dl = 0 and ls = ls0, so both x and y come out as 0.
            double dl = l - l0;
            double ls = sa * (1 - se * se) * (la * h - lb / 2 * Math.sin(2 * h) + lc / 4 *
                    Math.sin(4 * h) - ld / 6 * Math.sin(6 * h) +
                    le / 8 * Math.sin(8 * h) - lf / 10 * Math.sin(10 * h));

            x = ls - ls0 + ln / 2 * Math.sin(h) * Math.cos(h) * dl * dl +
                ln / 24 * Math.sin(h) * Math.pow(Math.cos(h), 3) *
                (5 - tanh * tanh + 9 * eta2 + 4 * eta2 * eta2) * Math.pow(dl, 4) +
                ln / 720 * Math.sin(h) * Math.pow(Math.cos(h), 5) *
                (61 - 58 * tanh * tanh + Math.pow(tanh, 4)) * Math.pow(dl, 6);
            x *= sm0;

            y = (ln * Math.cos(h) * dl +
                 ln / 6 * Math.pow(Math.cos(h), 3) * (1 - tanh * tanh + eta2) * Math.pow(dl, 3) +
                 ln / 120 * Math.pow(Math.cos(h), 5) *
                 (5 - 18 * tanh * tanh + Math.pow(tanh, 4)) * Math.pow(dl, 5));
            y *= sm0;
        } else {
            // A latitude of zero or below is never converted and gets this sentinel instead.
            x = -9999.0;
            y = -9999.0;
        }
    }
}
