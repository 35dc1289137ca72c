/*
 * Appends each observation as one row to two files in the observations folder: a UTF-8 CSV file
 * that opens with a byte order mark and a header, and a Shift_JIS SIMA-style text file.
 * startNewSession points both files at a shared base name and resets the SIMA point counter.
 * saveObservation starts a session on its own if none exists, then writes the CSV row before the
 * SIMA row. Both writers append and add their header only when the file did not exist before the
 * call. getObservationCount reads the CSV back, and the path getters return "未保存" until a session
 * exists.
 */
package jp.evdarix.kabuto.orbisnet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 観測データをファイル（CSV・SIMA）に記録するクラス
 *
 * 保存場所: MlrtkController.OBSERVATIONS_FOLDER
 * 既定のファイル名: YYYYMMDDHHMM.csv
 */
public class ObservationLogger {

    // ファイル名用の日時フォーマット (YYYYMMDDHHMM)
    private static final DateTimeFormatter FILE_NAME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    // タイムスタンプ用の日時フォーマット (YYYY/MM/DD HH:mm:ss)
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    // 観測日用の日時フォーマット (yyyyMMdd)
    private static final DateTimeFormatter SIMA_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    // 現在の観測ファイル（CSV）
    private File currentObservationFile;

    // 現在のSIMAファイル
    private File currentSimaFile;

    // 現在のセッションファイル名
    private String currentSessionFileName;

    // SIMA形式の連番カウンタ
    private int simaPointNumber = 1;

    /**
     * コンストラクタ
     */
    public ObservationLogger() {
        // 観測フォルダが存在しない場合は作成
        File folder = new File(MlrtkController.OBSERVATIONS_FOLDER);
        // The folder has to exist before FileOutputStream can create the session files inside it,
        // and mkdirs also creates any missing parent folders.
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * 新しい観測ファイルを開始
     * 指定されたベースファイル名でCSV・SIMAファイルを設定
     *
     * @param baseFileName ベースファイル名
     */
    public void startNewSession(String baseFileName) {
        // ベースファイル名をそのまま使用
        currentSessionFileName = baseFileName;

        // CSVファイルを設定
        currentObservationFile = new File(MlrtkController.OBSERVATIONS_FOLDER, baseFileName + ".csv");

        // SIMAファイルを設定
        currentSimaFile = new File(MlrtkController.OBSERVATIONS_FOLDER, baseFileName + ".sima");

        // 連番リセット
        simaPointNumber = 1;
    }

    /**
     * セッションが開始されていない場合は現在時刻のファイル名で自動的に開始
     */
    private void ensureSessionInitialized() {
        // A null session name is the only trigger, so after an explicit startNewSession this does
        // nothing. The generated name has minute resolution, so two auto-started sessions in the
        // same minute get the same file names, and because writes append, their rows end up in the
        // same files.
        if (currentSessionFileName == null) {
            String fileName = LocalDateTime.now().format(FILE_NAME_FORMATTER);
            startNewSession(fileName);
        }
    }

    /**
     * 観測データを保存するためのデータクラス
     */
    public static class ObservationData {
        /**
         * The fields are private and have only getters, so an instance keeps its values after
         * construction.
         */
        private String pointName;           // 測点名
        private double x;                   // X座標
        private double y;                   // Y座標
        private double h;                   // 標高
        private double pdop;                // PDOP
        private double hdop;                // HDOP
        private double vdop;                // VDOP
        private double horizontalRms;       // 水平RMS
        private double verticalRms;         // 鉛直RMS
        private int sampleCount;            // サンプル数
        private double observationTime;     // 観測時間（秒）
        private String coordinateSystem;    // 座標系

        public ObservationData(String pointName, double x, double y, double h,
                             double pdop, double hdop, double vdop,
                             double horizontalRms, double verticalRms,
                             int sampleCount, double observationTime,
                             String coordinateSystem) {
            this.pointName = pointName;
            this.x = x;
            this.y = y;
            this.h = h;
            this.pdop = pdop;
            this.hdop = hdop;
            this.vdop = vdop;
            this.horizontalRms = horizontalRms;
            this.verticalRms = verticalRms;
            this.sampleCount = sampleCount;
            this.observationTime = observationTime;
            this.coordinateSystem = coordinateSystem;
        }

        // Getter methods
        public String getPointName() { return pointName; }
        public double getX() { return x; }
        public double getY() { return y; }
        public double getH() { return h; }
        public double getPdop() { return pdop; }
        public double getHdop() { return hdop; }
        public double getVdop() { return vdop; }
        public double getHorizontalRms() { return horizontalRms; }
        public double getVerticalRms() { return verticalRms; }
        public int getSampleCount() { return sampleCount; }
        public double getObservationTime() { return observationTime; }
        public String getCoordinateSystem() { return coordinateSystem; }
    }

    /**
     * 観測データをCSV・SIMAファイルに保存（ObservationData形式）
     *
     * @param data 観測データオブジェクト
     * @return 保存成功時はCSVファイルパス、失敗時はnull
     */
    public String saveObservation(ObservationData data) {
        // Unpacks the holder in the same order as the parameter overload expects, so both
        // overloads share one write path and one return value.
        return saveObservation(
            data.getPointName(),
            data.getX(),
            data.getY(),
            data.getH(),
            data.getPdop(),
            data.getHdop(),
            data.getVdop(),
            data.getHorizontalRms(),
            data.getVerticalRms(),
            data.getSampleCount(),
            data.getObservationTime(),
            data.getCoordinateSystem()
        );
    }

    /**
     * 観測データをCSV・SIMAファイルに保存（パラメータ形式）
     *
     * @param pointName 測点名
     * @param x X座標
     * @param y Y座標
     * @param h 標高
     * @param pdop PDOP
     * @param hdop HDOP
     * @param vdop VDOP
     * @param horizontalRms 水平RMS
     * @param verticalRms 鉛直RMS
     * @param sampleCount サンプル数
     * @param observationTime 観測時間（秒）
     * @param coordinateSystem 座標系
     * @return 保存成功時はCSVファイルパス、失敗時はnull
     */
    public String saveObservation(String pointName, double x, double y, double h, double pdop,
                                  double hdop, double vdop, double horizontalRms, double verticalRms,
                                  int sampleCount, double observationTime, String coordinateSystem) {
        // Only IOException is caught. The CSV row is written before the SIMA row, so a SIMA
        // failure leaves the CSV row in place while this method returns null.
        try {
            // セッションが開始されていなければ自動的に開始
            this.ensureSessionInitialized();

            // CSV保存
            this.saveToCsv(pointName, x, y, h, pdop, hdop, vdop, horizontalRms, verticalRms,
                          sampleCount, observationTime, coordinateSystem);

            // SIMA保存
            this.saveToSima(pointName, x, y, h, coordinateSystem);

            // The CSV path is returned even though the SIMA file was written too; callers that
            // need the SIMA file use getSimaFilePath.
            return currentObservationFile.getAbsolutePath();

        } catch (IOException e) {
            System.err.println("観測データの保存に失敗しました: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * CSV形式で保存
     */
    private void saveToCsv(String pointName, double x, double y, double h, double pdop,
                          double hdop, double vdop, double horizontalRms, double verticalRms,
                          int sampleCount, double observationTime, String coordinateSystem) throws IOException {

        // Existence is checked before the stream opens, because FileOutputStream in append mode
        // creates the file, and a later check would always find it.
        boolean isNewFile = !currentObservationFile.exists();

        try (FileOutputStream fos = new FileOutputStream(currentObservationFile, true);
             OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
             BufferedWriter writer = new BufferedWriter(osw)) {

            // BOMを追加（新規ファイルの場合のみ）
            if (isNewFile) {
                // The three bytes go straight to the raw stream before any text is given to the
                // writer, so they open the file ahead of the header. getObservationCount later
                // skips the decoded mark.
                fos.write(0xEF);
                fos.write(0xBB);
                fos.write(0xBF);

                // ヘッダー行を書き込み
                writer.write("測点名,X座標,Y座標,標高,PDOP,HDOP,VDOP,水平RMS,鉛直RMS,サンプル数,観測時間(秒),座標系,記録日時");
                writer.newLine();
            }

            // データ行を書き込み
            String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMATTER);
            // Coordinates and RMS values get four decimals, the DOP values two and the time one.
            // For example, x=1.23456, pdop=1.234 and observationTime=12.34 become 1.2346, 1.23 and
            // 12.3. A null coordinate system is written as 不明.
            String dataLine = String.format("%s,%.4f,%.4f,%.4f,%.2f,%.2f,%.2f,%.4f,%.4f,%d,%.1f,%s,%s",
                    pointName, x, y, h, pdop, hdop, vdop, horizontalRms, verticalRms,
                    sampleCount, observationTime,
                    coordinateSystem != null ? coordinateSystem : "不明",
                    timestamp);

            writer.write(dataLine);
            writer.newLine();
            // The row is flushed before the streams close, so the next call's exists check and
            // getObservationCount see it on disk.
            writer.flush();
        }
    }

    /**
     * SIMA形式で保存
     */
    private void saveToSima(String pointName, double x, double y, double h, String coordinateSystem) throws IOException {
        // Checked before opening for the same reason as in saveToCsv: opening in append mode
        // creates the file.
        boolean isNewFile = !currentSimaFile.exists();
        Charset shiftJis = Charset.forName("Shift_JIS");

        try (FileOutputStream fos = new FileOutputStream(currentSimaFile, true);
             OutputStreamWriter osw = new OutputStreamWriter(fos, shiftJis);
             BufferedWriter writer = new BufferedWriter(osw)) {

            // ヘッダー行を書き込み（新規ファイルの場合のみ）
            if (isNewFile) {
                // SIMAヘッダー行（1行のみ）
                String header = "01測点名,測点番号,地形コード,観測コード,N座標,E座標,標高,備考,座標系,観測年月日";
                writer.write(header);
                writer.newLine();
            }

            // データ行を書き込み
            String date = LocalDateTime.now().format(SIMA_DATE_FORMATTER);
            // Pads the counter to eight digits, so 12 becomes 00000012. The counter restarts at 1
            // with each startNewSession, even when the .sima file already holds rows.
            String pointNum = String.format("%08d", simaPointNumber);

            // y goes into the N column and x into the E column, so swapping the arguments would
            // put the coordinates in the wrong columns. With pointName A, counter 1, x=100,
            // y=200.5 and h=10.25, the row starts 02,A,00000001,01,  ,200.500,100.000,10.250,
            // followed by an empty remark, the coordinate system (empty when null) and the date.
            String simaLine = String.format("02,%s,%s,01,  ,%.3f,%.3f,%.3f,,%s,%s",
                    pointName,           // 測点名
                    pointNum,            // 測点番号（8桁ゼロパディング）
                    y,                   // N座標（Y座標と同じ）
                    x,                   // E座標（X座標と同じ）
                    h,                   // 標高
                    coordinateSystem != null ? coordinateSystem : "",  // 座標系
                    date);               // 観測年月日

            writer.write(simaLine);
            writer.newLine();
            writer.flush();

            // The counter advances only after the row is written, so a write that throws leaves
            // the number free for the next call.
            simaPointNumber++;
        }
    }

    /**
     * 最後に保存したCSVファイルのパスを取得
     *
     * @return ファイルパス
     */
    public String getLastSavedFilePath() {
        // The file is set by startNewSession, not by a save, so right after a new session this
        // returns a path that may not exist yet.
        return currentObservationFile != null ? currentObservationFile.getAbsolutePath() : "未保存";
    }

    /**
     * 最後に保存したCSVファイルの名前を取得
     *
     * @return ファイル名
     */
    public String getLastSavedFileName() {
        return currentObservationFile != null ? currentObservationFile.getName() : "未保存";
    }

    /**
     * 最後に保存したSIMAファイルのパスを取得
     *
     * @return ファイルパス
     */
    public String getLastSavedSimaFilePath() {
        return currentSimaFile != null ? currentSimaFile.getAbsolutePath() : "未保存";
    }

    /**
     * 最後に保存したSIMAファイルの名前を取得
     *
     * @return ファイル名
     */
    public String getLastSavedSimaFileName() {
        return currentSimaFile != null ? currentSimaFile.getName() : "未保存";
    }

    /**
     * 現在の観測ファイルパスを取得
     *
     * @return ファイルパス（セッション未開始の場合は "未保存"）
     */
    public String getCsvFilePath() {
        // Same result as getLastSavedFilePath, including the "未保存" case before any session.
        return this.getLastSavedFilePath();
    }

    /**
     * 現在のSIMAファイルパスを取得
     *
     * @return ファイルパス（セッション未開始の場合は "未保存"）
     */
    public String getSimaFilePath() {
        // Same result as getLastSavedSimaFilePath.
        return this.getLastSavedSimaFilePath();
    }

    /**
     * 現在の観測ファイルの行数を取得
     *
     * @return 観測データの件数（ヘッダー行を除く）
     */
    public int getObservationCount() {
        // Returns 0 before any session and before the first save creates the file.
        if (currentObservationFile == null || !currentObservationFile.exists()) {
            return 0;
        }

        // The header line is read once without being counted, so a file with a header and three
        // data rows gives 3.
        int count = 0;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(currentObservationFile), StandardCharsets.UTF_8))) {

            // UTF-8 BOMをスキップ（もし存在すれば）
            reader.mark(1);
            // The UTF-8 decoder turns the three BOM bytes written by saveToCsv into the single
            // character U+FEFF. If the first character is anything else, reset puts it back so the
            // header read below stays whole.
            if (reader.read() != 0xFEFF) {
                reader.reset();
            }

            // ヘッダー行をスキップ
            reader.readLine();

            // データ行をカウント
            while (reader.readLine() != null) {
                count++;
            }

        } catch (IOException e) {
            // On a read error, the count gathered so far is returned rather than 0.
            System.err.println("ファイル読み込みエラー: " + e.getMessage());
        }

        return count;
    }

    /**
     * 観測ログフォルダのパスを取得
     *
     * @return フォルダのパス
     */
    public static String getObservationsFolderPath() {
        // getAbsolutePath resolves a relative folder path against the process's current working
        // directory.
        return new File(MlrtkController.OBSERVATIONS_FOLDER).getAbsolutePath();
    }
}
