/*
 * Reads GPS rows from a Shift_JIS CSV into CsvRecord objects, then fills in each record's zone
 * number, plane x/y, geoid height and corrected height, and writes the records to a Windows-31J
 * CSV. Calls are expected in the order readCsv, calculateCoordinates, writeOutput. writeOutput
 * prints whatever the records hold, so rows skipped by the calculation are written with zone 0 and
 * zero coordinates.
 */
package jp.evdarix.kabuto.csvconverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class CsvConverter {

    private final ParameterManager paramManager;
    /**
     * One converter serves all records; its x and y are copied out right after each call because
     * the next call overwrites them.
     */
    private final BL2XY bl2xy = new BL2XY();

    public CsvConverter(ParameterManager paramManager) {
        this.paramManager = paramManager;
    }

    /**
     * CSVファイルを読み込んでレコードリストを返す。
     * Shift_JIS でエンコードされたファイルを想定。
     * フォーマット: 端末ID,端末日時,GP日時,緯度,経度,測位状況,高度,楕円体高
     */
    public List<CsvRecord> readCsv(File csvFile) throws IOException {
        List<CsvRecord> records = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(csvFile), Charset.forName("Shift_JIS")))) {

            String line;

            // ヘッダー行を読み飛ばし
            reader.readLine();

            // The first line is discarded as a header before this loop, so a file with only one
            // line yields an empty list.
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;

                CsvRecord rec = parseLine(line);
                if (rec != null) {
                    records.add(rec);
                }
            }
        }

        return records;
    }

    /**
     * Returns null, so the caller drops the line without failing the whole read, when it splits
     * into fewer than 8 fields or any of the four number columns is not numeric.
     */
    private CsvRecord parseLine(String line) {
        // CSV行のパース（ダブルクォート対応）
        String[] fields = parseCsvLine(line);

        if (fields.length < 8) return null; // 8列未満の行は読み飛ばす

        try {
            CsvRecord rec = new CsvRecord();
            rec.terminalId     = fields[0];
            rec.terminalDatetime = fields[1];
            rec.gpDatetime     = fields[2];
            rec.latitude       = parseDouble(fields[3]);
            rec.longitude      = parseDouble(fields[4]);
            rec.fixStatus      = fields[5];
            rec.altitude       = parseDouble(fields[6]);
            rec.ellipsoidH     = parseDouble(fields[7]);
            return rec;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private double parseDouble(String s) {
        s = s.trim().replace("\"", "");
        // Blank values read as 0.0, so a row with empty latitude and longitude survives parsing
        // but is skipped by calculateCoordinates.
        if (s.isEmpty()) return 0.0;
        return Double.parseDouble(s);
    }

    /**
     * CSV行をフィールドに分割。ダブルクォートを考慮。
     */
    private String[] parseCsvLine(String line) {
        List<String> result = new ArrayList<>();
        boolean inQuote = false;
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Each quote flips the in-quote state and is itself dropped, so a,"b,c",d splits into
            // a, b,c and d. A doubled quote inside a field vanishes.
            if (c == '"') {
                inQuote = !inQuote;
            } else if (c == ',' && !inQuote) {
                result.add(sb.toString().trim());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        // The last field is added after the loop, so a trailing comma yields an empty final field.
        result.add(sb.toString().trim());

        return result.toArray(new String[0]);
    }

    /**
     * レコードリストに対して座標計算を実行し、系・X・Y・ジオイド高・標高を設定。
     */
    public void calculateCoordinates(List<CsvRecord> records, double antennaHeight) {
        // Corrected height is ellipsoid height minus antenna height minus geoid height, e.g. 45.0
        // - 1.5 - 36.7 = 6.8 m.
        for (CsvRecord rec : records) {
            // Only an exact 0,0 pair is skipped; a record with just one zero coordinate is still
            // converted.
            if (rec.latitude == 0 && rec.longitude == 0) continue;

            // 1. 系番号の判定
            rec.kei = CoordinateSystemSelector.selectKei(rec.latitude, rec.longitude);

            // 2. 経緯度→XY変換
            bl2xy.Keiido2xy(rec.latitude, rec.longitude, rec.kei);
            rec.x = bl2xy.x;
            rec.y = bl2xy.y;

            // 3. ジオイド高 計算
            rec.geoidHeight = paramManager.calcGeoidHeight(rec.latitude, rec.longitude);

            // 4. 標高補正
            rec.orthometricH = rec.ellipsoidH - antennaHeight - rec.geoidHeight;
        }
    }

    /**
     * 計算結果を出力CSVファイルに書き出す。
     */
    public void writeOutput(List<CsvRecord> records, File outputFile,
                           double antennaHeight, boolean geoidAvailable) throws IOException {
        Charset cs = Charset.forName("Windows-31J");

        try (PrintWriter writer = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(outputFile), cs))) {

            // ヘッダー
            writer.println("# CSV座標変換結果");
            writer.println("# アンテナ高: " + antennaHeight + " m");
            writer.println("# ジオイド補正: " + (geoidAvailable ? "あり (geoid.txt)" : "なし"));
            writer.println("# レコード数: " + records.size());
            writer.println("#");
            writer.println("端末日時,GPS日時,測位状況,座標系,X座標(m),Y座標(m),標高(m),楕円体高(m),ジオイド高(m),緯度,経度");

            // terminalId and altitude are read but not written; each row ends with %n, the
            // platform line separator.
            for (CsvRecord rec : records) {
                writer.printf("%s,%s,%s,%d,%.3f,%.3f,%.3f,%.3f,%.3f,%.7f,%.7f%n",
                    rec.terminalDatetime,
                    rec.gpDatetime,
                    rec.fixStatus,
                    rec.kei,
                    rec.x,
                    rec.y,
                    rec.orthometricH,
                    rec.ellipsoidH,
                    rec.geoidHeight,
                    rec.latitude,
                    rec.longitude
                );
            }
        }
    }
}
