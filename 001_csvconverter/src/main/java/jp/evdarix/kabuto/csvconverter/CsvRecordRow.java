/*
 * Turns one CsvRecord into read-only JavaFX properties for a preview table row, with the numbers
 * already formatted as text.
 */
package jp.evdarix.kabuto.csvconverter;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * プレビュー用のテーブル行バインディングクラス。
 */
public class CsvRecordRow {
    private final SimpleStringProperty datetime;
    private final SimpleStringProperty fix;
    private final SimpleIntegerProperty kei;
    private final SimpleStringProperty x;
    private final SimpleStringProperty y;
    private final SimpleStringProperty h;
    private final SimpleStringProperty geoidH;
    private final SimpleStringProperty lat;
    private final SimpleStringProperty lon;

    /**
     * Values are copied once here, so later changes to the CsvRecord do not show in the row.
     * Numbers use 3 decimals for metres and 7 for degrees, the same as writeOutput.
     */
    public CsvRecordRow(CsvRecord rec) {
        this.datetime = new SimpleStringProperty(rec.gpDatetime);
        this.fix      = new SimpleStringProperty(rec.fixStatus);
        this.kei      = new SimpleIntegerProperty(rec.kei);
        this.x        = new SimpleStringProperty(String.format("%.3f", rec.x));
        this.y        = new SimpleStringProperty(String.format("%.3f", rec.y));
        this.h        = new SimpleStringProperty(String.format("%.3f", rec.orthometricH));
        this.geoidH   = new SimpleStringProperty(String.format("%.3f", rec.geoidHeight));
        this.lat      = new SimpleStringProperty(String.format("%.7f", rec.latitude));
        this.lon      = new SimpleStringProperty(String.format("%.7f", rec.longitude));
    }

    /**
     * Each getter returns the stored property value. No property accessors or setters are exposed,
     * so the row stays as built.
     */
    public String getDatetime() { return datetime.get(); }
    public String getFix()      { return fix.get(); }
    public int getKei()         { return kei.get(); }
    public String getX()        { return x.get(); }
    public String getY()        { return y.get(); }
    public String getH()        { return h.get(); }
    public String getGeoidH()   { return geoidH.get(); }
    public String getLat()      { return lat.get(); }
    public String getLon()      { return lon.get(); }
}
