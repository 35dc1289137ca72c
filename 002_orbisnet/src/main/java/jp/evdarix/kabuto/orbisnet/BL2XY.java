/*
 * Projects a latitude and longitude in degrees onto the plane rectangular coordinates of one of 19
 * zones using Gauss–Krüger transverse Mercator series. Keiido2xy looks up the zone origin,
 * computes the meridian arc length at the point and at the origin latitude, and expands the
 * longitude difference in powers up to the sixth. Results are not returned but left in the public
 * fields x and y, so a caller reads them after each call and before the next call overwrites them.
 */
package jp.evdarix.kabuto.orbisnet;

/**
 * 緯度経度を平面直角座標系のx座標・y座標に変換するクラス。
 * ガウス＝クリューゲル図法による投影に基づいています。
 */
public class BL2XY {
    /**
     * Offset in metres along the meridian direction, growing with latitude through the arc length
     * s; -9999 when the last latitude given was not positive.
     */
    public double x;
    /**
     * Offset in metres across the meridian, positive east of the origin meridian because it
     * follows the sign of the longitude difference.
     */
    public double y;

    /**
     * 緯度・経度・系の番号を指定すると、x座標・y座標が計算されます。
     * 緯度が0以下の場合はx座標・y座標ともに-9999になります。
     *
     * @param Ido   緯度[度]
     * @param Keido 経度[度]
     * @param KeiNo 系の番号
     *              <ul>
     *              <li>1の場合は1系</li>
     *              <li>2の場合は2系</li>
     *              <li>以下同様</li>
     *              </ul>
     */
    public void Keiido2xy(double Ido, double Keido, int KeiNo) {

        final int MAX = 19; //系の数

        //各系の原点の緯度・経度
        //添字は系の番号－１

        if(Ido > 0) {

            // Converted in place so every later trigonometric call works in radians, while the
            // origin table below stays in degrees and is converted separately.
            Ido = Ido * Math.PI / 180; //ラジアンに換算
            Keido = Keido * Math.PI / 180; //ラジアンに換算

            int[] kei = new int[MAX];	         //系の番号
            double[] ido0 = new double[MAX];	 //原点の緯度【度】
            double[] keido0 = new double[MAX];	 //原点の経度【度】

            // Rows are picked by KeiNo - 1, so only 1 to 19 are valid; any other value makes the
            // origin lookup throw ArrayIndexOutOfBoundsException, but only when the latitude is
            // positive.
            kei[0] = 1; ido0[0] = 33.0; keido0[0] = 129.5;  //１系
            kei[1] = 2; ido0[1] = 33.0; keido0[1] = 131.0;  //２系
            kei[2] = 3; ido0[2] = 36.0; keido0[2] = 132.16666667;  //３系
            kei[3] = 4; ido0[3] = 33.0; keido0[3] = 133.5;  //４系
            kei[4] = 5; ido0[4] = 36.0; keido0[4] = 134.33333333; //５系
            kei[5] = 6; ido0[5] = 36.0; keido0[5] = 136.0;  //６系
            kei[6] = 7; ido0[6] = 36.0; keido0[6] = 137.16666667; //７系
            kei[7] = 8; ido0[7] = 36.0; keido0[7] = 138.5; //８系
            kei[8] = 9; ido0[8] = 36.0; keido0[8] = 139.83333333; //９系
            kei[9] = 10; ido0[9] = 40.0; keido0[9] = 140.83333333; //１０系
            kei[10] = 11; ido0[10] = 44.0; keido0[10] = 140.25;//１１系
            kei[11] = 12; ido0[11] = 44.0; keido0[11] = 142.25;//１２系
            kei[12] = 13; ido0[12] = 44.0; keido0[12] = 144.25;//１３系
            kei[13] = 14; ido0[13] = 26.0; keido0[13] = 142.0; //１４系
            kei[14] = 15; ido0[14] = 26.0; keido0[14] = 127.5; //１５系
            kei[15] = 16; ido0[15] = 26.0; keido0[15] = 124.0; //１６系
            kei[16] = 17; ido0[16] = 26.0; keido0[16] = 131.0; //１７系
            kei[17] = 18; ido0[17] = 20.0; keido0[17] = 136.0; //１８系
            kei[18] = 19; ido0[18] = 26.0; keido0[18] = 154.0; //１９系

            //基準楕円体に関する定数
            double n, u, t0, B0, L0;
            double en, s, t, n0, w, m, xy2, x3y2, dl, e;
            double A0, B1, C2, D3, E4, F5;

            e = 0.003352810681182319; //扁平率【≒1/298.257】

            n = Math.sqrt(2.0 * e - (e * e)); //第一離心率
            u = 6378137; //長半径

            //原点の緯度
            B0 = ido0[KeiNo - 1] * Math.PI / 180; //度からラジアンに換算

            //原点の経度
            L0 = keido0[KeiNo - 1] * Math.PI / 180; //度からラジアンに換算

            //子午線弧長の級数の係数
            A0 = 1.005052501813087;
            // Each coefficient is divided by the multiple of latitude in its sine term, so both
            // arc-length sums below use these constants directly.
            B1 = 0.005063108622224 / 2.0;
            C2 = 1.0627590263e-05 / 4.0;
            D3 = 2.0820379e-08 / 6.0;
            E4 = 3.9324e-11 / 8.0;
            F5 = 7.1e-14 / 10.0;


            //原点の緯度における子午線弧長（S0）

            t0 = u * (1.0 - (n * n)) * (A0 * B0 - B1 * Math.sin(2 * B0) + C2 * Math.sin(4 * B0) - D3 * Math.sin(6 * B0)
                    + E4 * Math.sin(8 * B0) - F5 * Math.sin(10 * B0));

            //定数
            m = 0.9999;            //縮尺係数
            en = Math.sqrt(2 / e - 1) / (1 / e - 1);  //第二離心率
            // η² = e'² cos²φ, used for n0, the fourth-order x factor and the third-order y factor.
            xy2 = en * en * Math.cos(Ido) * Math.cos(Ido);
            w = u * Math.sqrt(1 + (en * en)); //極での曲率半径
            n0 = w / Math.sqrt(1 + xy2);  //卯酉線曲率半径（N）
            t = Math.tan(Ido);
            // Example: KeiNo 9 at that zone's origin, 36.0° and 139.83333333°, gives dl = 0 and s
            // = t0, so x and y both come out 0.
            dl = Keido - L0; //原点の経度との差

            // Bracket of the fourth-order x term, 5 − t² + 9η² + 4η⁴, computed once before the
            // series.
            x3y2 = 5.0 - t * t + 9 * xy2 + 4.0 * xy2 * xy2;

            //緯度における子午線弧長（S）
            s = u * (1 - (n * n)) *
                    (A0 * Ido - B1 * Math.sin(2 * Ido) + C2 * Math.sin(4 * Ido) -
                            D3 * Math.sin(6 * Ido) + E4 * Math.sin(8 * Ido) -
                            F5 * Math.sin(10 * Ido));

            //Ｘ座標を求める
            x = m * ((s - t0 +
                    n0 / 2.0 * Math.sin(Ido) * Math.cos(Ido) * dl * dl +
                    n0 / 24.0 * Math.sin(Ido) * Math.pow(Math.cos(Ido), 3.0) * x3y2 * Math.pow(dl, 4.0) +
                    n0 / 720.0 * Math.sin(Ido) * Math.pow(Math.cos(Ido), 5.0) * (61.0 - 58.0 * t * t + Math.pow(t, 4.0)) * Math.pow(dl, 6.0)));


            //Ｙ座標を求める
            y = m * ((n0 * Math.cos(Ido) * dl +
                    n0 / 6.0 * Math.pow(Math.cos(Ido), 3.0) * (1.0 - t * t + xy2) * Math.pow(dl, 3.0) +
                    n0 / 120.0 * Math.pow(Math.cos(Ido), 5.0) * (5.0 - 18.0 * t * t + Math.pow(t, 4.0)) * Math.pow(dl, 5.0)));
        }else{
            // Non-positive latitudes, including the equator itself, skip the projection and store
            // this sentinel in both fields.
            x = -9999;
            y = -9999;
        }
    }

}
