/*
 * Holds one point's number, x/y/h values, fix type and a millisecond timestamp as public mutable
 * fields.
 */
package jp.evdarix.kabuto.orbisnet;

/**
 * 基準点情報クラス
 */
public class ReferencePoint {
    public String no;
    public double x;
    public double y;
    public double h;
    public int fixType;
    public long timestamp;

    /**
     * Stamps the current wall-clock time in milliseconds; fixType keeps its default 0.
     */
    public ReferencePoint(String no, double x, double y, double h) {
        this.no = no;
        this.x = x;
        this.y = y;
        this.h = h;
        this.timestamp = System.currentTimeMillis();
    }

    // 測位状態と時刻を指定するコンストラクタ
    public ReferencePoint(double x, double y, double h, int fixType, long timestamp) {
        // メンバー変数に値を設定
        this.no = null; // 基準点番号なし
        this.x = x;
        this.y = y;
        this.h = h;
        this.fixType = fixType;
        // The caller supplies the time, so it need not be the moment of creation.
        this.timestamp = timestamp;
    }

    /**
     * 測位状態を取得
     */
    public int getFixType() {
        return fixType;
    }
}
