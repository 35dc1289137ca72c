/*
 * Draws a polar sky plot of satellites on a canvas that follows its pane's size, with per-system
 * and used-only filters and four summary labels. Callers push satellite positions through
 * updateSatellite and used flags through updateUsedSatellites into one map keyed by satellite id,
 * and every drawing pass reads that map. A redraw happens on a resize, on any checkbox change, on
 * the refresh button, and once per second from an AnimationTimer that first drops entries not
 * refreshed for 30 s. initialize starts that timer, and it keeps running until the close button or
 * cleanup stops it.
 */
package jp.evdarix.kabuto.orbisnet;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

public class SkyPlotController {

    @FXML
    private Canvas skyPlotCanvas;

    @FXML
    private Pane skyPlotPane;

    @FXML
    private CheckBox showGpsCheckbox;

    @FXML
    private CheckBox showGlonassCheckbox;

    @FXML
    private CheckBox showGalileoCheckbox;

    @FXML
    private CheckBox showBeidouCheckbox;

    @FXML
    private CheckBox showQzssCheckbox;

    @FXML
    private CheckBox showOnlyUsedCheckbox;

    @FXML
    private Label totalSatellitesLabel;

    @FXML
    private Label usedSatellitesLabel;

    @FXML
    private Label averageSnrLabel;

    @FXML
    private Label pdopValueLabel;

    private MlrtkController mainController;
    /**
     * Holds at most one record per id, because updateSatellite replaces the whole entry.
     * ConcurrentHashMap lets entries be added or removed while drawing, removeIf or the statistics
     * streams iterate it, without a ConcurrentModificationException.
     */
    private Map<String, SatelliteInfo> satellites = new ConcurrentHashMap<>();
    private Set<String> allUsedSatellites = new HashSet<>();
    private AnimationTimer updateTimer;

    /**
     * 衛星情報を保持するクラス
     */
    public static class SatelliteInfo {
        public String id;           // 衛星ID
        public int prn;             // PRN番号
        public double azimuth;      // 方位角 (度)
        public double elevation;    // 仰角 (度)
        public double snr;          // SNR値
        public String system;       // 測位システム名
        public boolean used;        // 測位に使用中かどうか
        /**
         * Set in wall-clock milliseconds only when the record is built, so it tracks the last
         * updateSatellite call for this id. removeOldSatellites compares against it.
         */
        public long lastUpdate;     // 最終更新時刻

        public SatelliteInfo(String id, int prn, double azimuth, double elevation,
                             double snr, String system, boolean used) {
            this.id = id;
            this.prn = prn;
            this.azimuth = azimuth;
            this.elevation = elevation;
            this.snr = snr;
            this.system = system;
            this.used = used;
            this.lastUpdate = System.currentTimeMillis();
        }
    }

    @FXML
    private void initialize() {
        // Canvasサイズの自動調整
        skyPlotCanvas.widthProperty().bind(skyPlotPane.widthProperty());
        skyPlotCanvas.heightProperty().bind(skyPlotPane.heightProperty());

        // Resizing only changes the canvas bounds and does not repaint it. These listeners redraw
        // so the plot is recentred and rescaled to the new size.
        skyPlotCanvas.widthProperty().addListener((obs, oldVal, newVal) -> drawSkyPlot());
        skyPlotCanvas.heightProperty().addListener((obs, oldVal, newVal) -> drawSkyPlot());

        // チェックボックスのイベントハンドラ設定
        showGpsCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> drawSkyPlot());
        // The filters are read only at draw time, so each toggle redraws at once instead of
        // waiting up to a second for the timer.
        showGlonassCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> drawSkyPlot());
        showGalileoCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> drawSkyPlot());
        showBeidouCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> drawSkyPlot());
        showQzssCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> drawSkyPlot());
        showOnlyUsedCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> drawSkyPlot());

        // 初期描画
        drawSkyPlot();

        // 自動更新タイマー開始（1秒間隔）
        startAutoUpdate();
    }

    /**
     * メインコントローラーを設定
     */
    public void setMainController(MlrtkController controller) {
        this.mainController = controller;
    }

    /**
     * 衛星情報を更新
     */
    public void updateSatellite(String id, int prn, double azimuth, double elevation,
                                double snr, String system, boolean used) {
        // Replacing the record restarts lastUpdate. It also resets the used flag to the value
        // passed here, which overrides any earlier updateUsedSatellites change for this id until
        // that method is called again.
        SatelliteInfo satellite = new SatelliteInfo(id, prn, azimuth, elevation, snr, system, used);
        satellites.put(id, satellite);  // 常に最新情報で上書き
    }

    /**
     * PVTsolutionの使用衛星リストを更新
     */
    public void updateUsedSatellites(Set<String> usedSatIds) {
        int updatedCount = 0;
        // Changes the used flag in place without touching lastUpdate, so a satellite seen only
        // here still expires 30 s after its last updateSatellite call. A GSA sentence names the
        // used satellites of one system: satellites of the other systems keep their flag.
        for (SatelliteInfo sat : satellites.values()) {
            // Skips a satellite unless some id in the set starts with the satellite id's first two
            // characters. With {"G05","G12"}, satellite "R07" (prefix "R0") is skipped and keeps
            // its flag, while "G07" (prefix "G0", matching "G05") is checked. An empty set skips
            // every satellite.
            if (usedSatIds.stream().noneMatch(id -> id.startsWith(sat.id.substring(0, 2)))) continue;
            boolean wasUsed = sat.used;
            // A checked satellite counts as used only if its full id is in the set. With
            // {"G05","G12"}, "G07" becomes unused.
            sat.used = usedSatIds.contains(sat.id);
            if (sat.used != wasUsed) {
                updatedCount++;
            }
        }
    }

    /**
     * 古い衛星情報を削除
     */
    private void removeOldSatellites() {
        // An entry exactly 30000 ms old is kept; one 30001 ms old is removed on the next timer
        // tick.
        long currentTime = System.currentTimeMillis();
        // 30秒以上更新されていない衛星を除去
        satellites.entrySet().removeIf(entry -> 
            currentTime - entry.getValue().lastUpdate > 30000);
    }

    /**
     * スカイプロットを描画
     */
    private void drawSkyPlot() {
        // Each pass repaints everything from scratch: clear, background, rings, direction lines,
        // labels, and satellites last, so they sit on top of the grid.
        GraphicsContext gc = skyPlotCanvas.getGraphicsContext2D();
        double width = skyPlotCanvas.getWidth();
        double height = skyPlotCanvas.getHeight();

        // Width or height is 0 before the pane has been laid out. Returning here also skips
        // updateStatistics, so the labels keep their previous text.
        if (width == 0 || height == 0) {
            return; // Canvas size is zero，描画スキップ
        }

        // 背景クリア
        gc.clearRect(0, 0, width, height);

        // 背景色設定（薄いグレー）
        gc.setFill(Color.rgb(245, 247, 250));
        gc.fillRect(0, 0, width, height);

        // 円形スカイプロット中心と半径
        double centerX = width / 2;
        double centerY = height / 2;
        // The 50-px margin leaves room for the direction labels drawn at radius + 30. For example,
        // a 600x400 canvas gives centre (300, 200) and radius 200 − 50 = 150.
        double radius = Math.min(width, height) / 2 - 50; // マージンを確保

        // 同心円（仰角）描画
        drawConcentricCircles(gc, centerX, centerY, radius);

        // 方位線（8方向）描画
        drawAzimuthLines(gc, centerX, centerY, radius);

        // 方位ラベル描画
        drawAzimuthLabels(gc, centerX, centerY, radius);

        // 衛星描画
        drawSatellites(gc, centerX, centerY, radius);

        // 統計情報更新
        updateStatistics();
    }

    /**
     * 同心円（仰角線）を描画
     */
    private void drawConcentricCircles(GraphicsContext gc, double centerX, double centerY, double radius) {
        gc.setStroke(Color.rgb(64, 224, 208, 0.4)); // テーマカラー半透明
        gc.setLineWidth(1.5);

        // 0°, 30°, 60°の同心円
        double[] elevations = {0, 30, 60};
        String[] labels = {"0°", "30°", "60°"};

        gc.setFill(Color.rgb(220, 220, 220)); // 薄いグレー
        gc.setFont(Font.font("JetBrains Mono", 13));

        for (int i = 0; i < elevations.length; i++) {
            double elev = elevations[i];
            // Elevation maps linearly to distance from the rim. With radius 150, 0° gives r = 150
            // (the rim), 30° gives 100 and 60° gives 50, and 90° would be the centre point.
            double r = radius * (1 - elev / 90.0);

            gc.strokeOval(centerX - r, centerY - r, r * 2, r * 2);

            // ラベル描画
            gc.fillText(labels[i], centerX + r + 10, centerY + 5);
        }

        // 中心点マーカー
        gc.setFill(Color.rgb(64, 224, 208, 0.3));
        // Marks the centre, where elevation 90° is plotted.
        gc.fillOval(centerX - 3, centerY - 3, 6, 6);
    }

    /**
     * 方位線（45度刻み）を描画
     */
    private void drawAzimuthLines(GraphicsContext gc, double centerX, double centerY, double radius) {
        gc.setStroke(Color.rgb(64, 224, 208, 0.3));
        gc.setLineWidth(1.5);

        for (int azimuth = 0; azimuth < 360; azimuth += 45) {
            // Subtracting 90 makes azimuth 0 point up. Azimuth 0 gives angle −90°, so the point is
            // (cx, cy − radius); azimuth 90 gives angle 0°, so the point is (cx + radius, cy).
            // Because canvas y grows downward, azimuth increases clockwise.
            double radian = Math.toRadians(azimuth - 90); // 北を上に合わせる
            double x = centerX + radius * Math.cos(radian);
            double y = centerY + radius * Math.sin(radian);

            gc.strokeLine(centerX, centerY, x, y);
        }
    }

    /**
     * 方位ラベル（N, NE, E, SE, S, SW, W, NW）を描画
     */
    private void drawAzimuthLabels(GraphicsContext gc, double centerX, double centerY, double radius) {
        gc.setFill(Color.rgb(40, 40, 50));
        gc.setFont(Font.font("SF Pro Display", 18));
        gc.setTextAlign(TextAlignment.CENTER);

        String[] directions = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

        for (int i = 0; i < directions.length; i++) {
            int azimuth = i * 45;
            double radian = Math.toRadians(azimuth - 90);
            double x = centerX + (radius + 30) * Math.cos(radian);
            // The labels sit 30 px beyond the outer ring, inside the 50-px margin. The +6 lowers
            // the baseline so the text looks centred on the line's direction.
            double y = centerY + (radius + 30) * Math.sin(radian) + 6; // テキストのベースライン調整

            gc.fillText(directions[i], x, y);
        }
    }

    /**
     * 衛星をプロット
     */
    private void drawSatellites(GraphicsContext gc, double centerX, double centerY, double radius) {
        gc.setFont(Font.font("JetBrains Mono", 11));

        for (SatelliteInfo sat : satellites.values()) {
            // フィルタリング判定
            if (!shouldShowSatellite(sat)) {
                continue;
            }

            // 仰角・方位角から座標計算
            double r = radius * (1 - sat.elevation / 90.0);
            // Uses the same mapping as the grid. Elevation 45 and azimuth 90 with radius 150 give
            // r = 75, plotted at (cx + 75, cy). Elevations outside 0–90 land outside the 0° ring
            // or are mirrored across the centre.
            double radian = Math.toRadians(sat.azimuth - 90.0);
            double x = centerX + r * Math.cos(radian);
            double y = centerY + r * Math.sin(radian);

            // 衛星システム別色設定
            Color color = getSatelliteColor(sat.system, sat.used);

            // 衛星円描画
            gc.setFill(color);
            // Used satellites are drawn larger (14 px against 9 px). Subtracting half the size
            // centres the oval on (x, y).
            double satSize = sat.used ? 14 : 9;
            gc.fillOval(x - satSize / 2, y - satSize / 2, satSize, satSize);

            // 高SNR衛星の枠線
            if (sat.snr > 35.0 && sat.used) {
                gc.setStroke(Color.rgb(46, 204, 113)); // Emerald green
                gc.setLineWidth(2.5);
                // The ring is drawn only for used satellites with SNR strictly above 35. It is 1
                // px larger on each side than the filled circle.
                gc.strokeOval(x - satSize / 2 - 1, y - satSize / 2 - 1, satSize + 2, satSize + 2);
            }
            
            // PRN番号ラベル
            gc.setFill(Color.rgb(40, 40, 50));
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setFont(Font.font("JetBrains Mono", 11));
            // Places the PRN text 6 px above the top of the circle, whichever size it has.
            gc.fillText(String.valueOf(sat.prn), x, y - satSize / 2 - 6);

        }
    }

    /**
     * 衛星を表示すべきかチェック
     */
    private boolean shouldShowSatellite(SatelliteInfo sat) {
        // 使用衛星のみ表示モードの場合
        if (showOnlyUsedCheckbox.isSelected() && !sat.used) {
            // This check runs before the system switch, so in used-only mode it hides unused
            // satellites of every system, including unlisted ones.
            return false;
        }

        // 衛星システム別の表示フィルタ
        switch (sat.system) {
            case "GPS": return showGpsCheckbox.isSelected();
            case "GLONASS": return showGlonassCheckbox.isSelected();
            case "Galileo": return showGalileoCheckbox.isSelected();
            case "BeiDou": return showBeidouCheckbox.isSelected();
            case "QZSS": return showQzssCheckbox.isSelected();
            // Any system string not matching these exact, case-sensitive names is always shown,
            // subject only to the used-only filter.
            default: return true;
        }
    }

    /**
     * 衛星システム別の色を取得
     */
    private Color getSatelliteColor(String system, boolean used) {
        Color baseColor;
        
        switch (system) {
            case "GPS": baseColor = Color.rgb(64, 224, 208); break;       // テーマカラー
            case "GLONASS": baseColor = Color.rgb(255, 107, 107); break;  // Soft red
            case "Galileo": baseColor = Color.rgb(85, 139, 232); break;   // Modern blue
            case "BeiDou": baseColor = Color.rgb(255, 193, 7); break;     // Warm amber
            case "QZSS": baseColor = Color.rgb(156, 39, 176); break;      // Deep purple
            default: baseColor = Color.GRAY; break;
        }
        
        // 未使用衛星は薄い色
        if (!used) {
            // deriveColor keeps the hue and multiplies saturation by 0.5, brightness by 0.7 and
            // opacity by 0.6. The result is a duller, partly transparent version of the system
            // colour.
            baseColor = baseColor.deriveColor(0, 0.5, 0.7, 0.6);
        }

        return baseColor;
    }

    /**
     * 統計情報を更新
     */
    private void updateStatistics() {
        // Counts every satellite in the map, not only those the checkboxes leave visible.
        int total = satellites.size();
        int used = (int) satellites.values().stream().filter(s -> s.used).count();
        // Averages only positive SNR values. For example, 40, 30 and 0 give 35.0; if none is
        // positive the result is 0.0 and the label shows "N/A".
        double avgSnr = satellites.values().stream()
            .filter(s -> s.snr > 0)
            .mapToDouble(s -> s.snr)
            .average()
            .orElse(0.0);

        // UIスレッドで更新
        Platform.runLater(() -> {
            // The values were computed before runLater and are captured, so the labels show the
            // map as it was when this frame was drawn.
            totalSatellitesLabel.setText(String.valueOf(total));
            usedSatellitesLabel.setText(String.valueOf(used));
            averageSnrLabel.setText(avgSnr > 0 ? String.format("%.1f dB", avgSnr) : "N/A");
            // staticPdop is parsed on every update. Text that is not a number makes parseDouble
            // throw inside this task, after the three labels above have already been set.
            pdopValueLabel.setText(String.format("%.2f", Double.parseDouble(MlrtkController.staticPdop)));
        });
    }

    /**
     * 自動更新タイマー開始（1秒間隔）
     */
    private void startAutoUpdate() {
        updateTimer = new AnimationTimer() {
            private long lastUpdate = 0;
            @Override
            public void handle(long now) {
                // handle runs every frame with a nanosecond timestamp; this check limits the work
                // to once per second. Old entries are removed before drawing, so an expired
                // satellite disappears in the same redraw.
                if (now - lastUpdate >= 1_000_000_000L) { // 1秒 = 1,000,000,000 ナノ秒
                    removeOldSatellites(); // 古い衛星情報を削除
                    drawSkyPlot();
                    lastUpdate = now;
                }
            }
        };
        updateTimer.start();
    }

    /**
     * 手動更新ボタンのイベントハンドラ
     */
    @FXML
    private void onRefreshButtonClick() {
        drawSkyPlot();
    }

    /**
     * クリアボタンのイベントハンドラ
     */
    @FXML
    private void onClearButtonClick() {
        // The satellites reappear as soon as updateSatellite is called for them again.
        satellites.clear();
        drawSkyPlot();
    }

    /**
     * 閉じるボタンのイベントハンドラ
     */
    @FXML
    private void onCloseButtonClick() {
        if (updateTimer != null) {
            // An AnimationTimer keeps calling handle until it is stopped, so it is stopped before
            // the window goes away.
            updateTimer.stop();
        }

        // The cast requires the canvas to be shown in a Stage.
        Stage stage = (Stage) skyPlotCanvas.getScene().getWindow();
        stage.close();
    }

    /**
     * コントローラーのクリーンアップ
     */
    public void cleanup() {
        if (updateTimer != null) {
            // Stops the timer without closing the window, for callers that close or dispose of it
            // themselves.
            updateTimer.stop();
        }
    }
}
