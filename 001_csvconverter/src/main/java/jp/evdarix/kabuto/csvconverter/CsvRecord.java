package jp.evdarix.kabuto.csvconverter;

public class CsvRecord {
    // 入力データ
    public String terminalId;
    public String terminalDatetime;
    public String gpDatetime;
    /**
     * Decimal degrees; zero in both means no position.
     */
    public double latitude;       // 度
    public double longitude;      // 度
    public String fixStatus;
    public double altitude;       // 高度
    public double ellipsoidH;     // 楕円体高
    // 計算結果
    public int kei;               // 座標系番号 (1~19)
    /**
     * Both are -9999.0 when latitude was not positive.
     */
    public double x;              // 平面直角座標X (北方向, m)
    public double y;              // 平面直角座標Y (東方向, m)
    public double geoidHeight;    // ジオイド高 (m)
    /**
     * Depends on the antenna height passed to calculateCoordinates.
     */
    public double orthometricH;   // 標高 = 楕円体高 - アンテナ高 - ジオイド高
}
