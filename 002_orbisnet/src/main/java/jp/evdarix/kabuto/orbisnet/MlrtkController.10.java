package jp.evdarix.kabuto.orbisnet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class MlrtkController implements Initializable {

    private Alert.AlertType alertType;

    @FXML
    private Button startLogButton;

    @FXML
    private Button stopLogButton;

    @FXML
    private Label logFilePathLabel;

    @FXML
    public Canvas backgroundCanvas; // 背景と矢印

    @FXML
    public Canvas trajectoryCanvas; // 軌跡を描画するCanvas

    @FXML
    public Canvas trackingCanvas; //MODE 2重ね合わせ - 内容は優先して上に

    @FXML
    public Canvas overlayCanvas; // 座標軸やテキストを描画するCanvas

    @FXML
    public Canvas verticalCanvas;

    private String title;
    private String message;

    @FXML private javafx.scene.control.Label fixQualityLabel;

    @FXML
    private Button startTrajectoryButton;

    @FXML
    private Button startVerticalTrackingButton;

    @FXML
    private Button endTrajectoryButton;

    @FXML
    private Pane graphicPane;

    @FXML
    private StackPane mapDisplayStackPane;

    @FXML
    private ImageView welcomeImageView;

    @FXML
    private javafx.scene.layout.VBox satelliteDashboard; // 衛星信号ウィンドウ

    // UBXファイル保存関連
    private FileOutputStream ubxOutputStream;
    private boolean isUbxLogging = false;

    @FXML private javafx.scene.control.Button btnSite1;

    @FXML private javafx.scene.control.Button btnSite2;

    @FXML private javafx.scene.control.Button btnSite3;

    @FXML private javafx.scene.control.TextField txtObservationPoint;

    private SiteManager siteManager;

    private String currentSite = "NO.1";

    private Path currentUbxFilePath; // 現在のUBXファイルパス

    // 表示オフセット
    private double offsetX = 0.0;
    private double offsetY = 0.0;

    // 現在の高さ
    public static double JGD2011H;

    // Fix品質の保持
    private int currentFixQuality = 0;

    private List<ReferencePoint> referencePoints = new ArrayList<>();

    // 最新の座標情報を保持
    private double currentX = 0.0;
    private double currentY = 0.0;

    private final double canvasWidth = 800;
    private final double canvasHeight = 600;

    // 設定永続化用
    private final java.util.prefs.Preferences prefs =
            java.util.prefs.Preferences.userNodeForPackage(MlrtkController.class);

    // 【表示モード制御フラグ】
    // 座標が入力されているか（データ受信をトリガーとする）
    private boolean isNmeaDataAvailable = false;
    // 軌跡記録が開始されたか
    private List<ReferencePoint> trajectoryPoints = new ArrayList<>();
    private boolean isTrajectoryRecording = false;
    // 垂直追従サービスフラグ
    private boolean isVerticalTracking = false;

    // --- モード2（水平追従）の表示中心とスケール ---
    private double trackingCenterX = 0.0;
    private double trackingCenterY = 0.0;
    private double trackingLocalScale = 5000.0; // ★ローカルなスケール
    // --- 垂直追従サービス関連変数 ---
    private double initialHeight;
    /** 1秒あたりの水平ピクセル数 (スクロール速さ) */
    private double verticalScaleX = 20.0; // 時間軸スケール
    /** 描画開始のX座標オフセット */
    private double verticalOffsetX = 50.0;

    /** 1メートルあたりの垂直ピクセル数 (拡大率) */
    private double verticalScaleY = 500.0; // 高度変化の拡大率

    private long startTime = 0;

    private DualLogger dualLogger;

    /**
     * 現在のFix品質を取得
     * @return 4: RTK固定解, 5: RTK float解, 2: DGPS, 1: 単独測位, 0: 受信なし
     */
    public int getCurrentFixQuality() {
        // fixQualityLabelのテキストから現在のFix品質を判定
        if (fixQualityLabel != null) {
            String fixText = fixQualityLabel.getText();
            // The order of these checks matters: the label is matched by substring, so a text
            // holding more than one keyword returns the first match. Text with no keyword, or a
            // missing label, gives 0.
            if (fixText.contains("RTK Fix")) return 4;
            // RTK Float maps to 5 and DGPS to 2, the same codes drawTracking uses to choose
            // segment colors.
            if (fixText.contains("RTK Float")) return 5;
            if (fixText.contains("DGPS")) return 2;
            if (fixText.contains("単独")) return 1;
        }
        return 0;
    }

    // 警告用関数
    private void showAlert(String title, Alert.AlertType alertType, String message){
        // The fields are stored before the dialog is queued, so they hold the latest request even
        // while an earlier dialog is still open.
        this.alertType = alertType;
        this.title = title;
        this.message = message;

        // The dialog is built inside runLater so this method can be called from a non-FX thread.
        // showAndWait then blocks only that queued task, not the caller.
        Platform.runLater(() -> {
            Alert alert = new Alert(alertType);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);

            DialogPane dialogPane = alert.getDialogPane();
            // ダイアログの配色と枠線
            dialogPane.setStyle(
                    "-fx-background-color: #f0f0f5;" +
                    "-fx-border-color: rgba(64, 224, 208, 0.5);" +
                    "-fx-border-width: 2;" +
                    "-fx-border-radius: 10;" +
                    "-fx-background-radius: 10;"
            );

            for (javafx.scene.Node n : dialogPane.getChildren()) {
                n.setStyle("-fx-text-fill: #000000;");
            }

            // 外部CSSがあれば適用
            try {
                // getResource returns null when styles.css is absent, so the NullPointerException
                // is swallowed and the dialog keeps the inline style.
                dialogPane.getStylesheets().add(getClass().getResource("styles.css").toExternalForm());
            } catch (Exception ignore) { /* ファイルが無ければ無視 */ }

            alert.showAndWait();
        });

    }

    /**
     * 保存された連続ログ設定を復元
     * 前回の連続ログ状態を復元する
     */
    private void restoreLogState() {
        // The flag defaults to false, so logging is resumed only after a start was saved and no
        // later stop cleared it.
        boolean logEnabled = prefs.getBoolean("logEnabled", false);
        if (logEnabled && dualLogger != null) {
            try {
                // ログディレクトリとファイルを開始
                String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
                dualLogger.startLogging(timestamp);

                Platform.runLater(() -> {
                    if (startLogButton != null) startLogButton.setDisable(true);
                    if (stopLogButton != null) stopLogButton.setDisable(false);
                    if (logFilePathLabel != null) logFilePathLabel.setText("連続ログ記録中: " + timestamp);
                });
                // startLogging is called a second time with the same timestamp after the buttons
                // are queued for update.
                dualLogger.startLogging(timestamp);
            } catch (IOException e) {
                System.err.println("連続ログの復元に失敗: " + e.getMessage());
                // The flag is cleared on failure so the next launch does not retry a start that
                // just failed.
                prefs.putBoolean("logEnabled", false);
            }
        }
    }

    @FXML
    private void onStartLogButtonClick() {
        if (dualLogger != null) {
            try {
                // The timestamp has minute resolution, so two starts within the same minute
                // produce the same name.
                String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
                dualLogger.startLogging(timestamp);

                Platform.runLater(() -> {
                    startLogButton.setDisable(true);
                    stopLogButton.setDisable(false);
                    logFilePathLabel.setText("連続ログ記録中: " + timestamp + " (.log/.ubx/.rtcm)");
                });

                // 連続ログ設定を永続化（次回起動時に自動再開するため）
                prefs.putBoolean("logEnabled", true);

                String logPath = DualLogger.getLogDirectory();
                showInfo("連続ログ記録を開始しました\n保存先: " + logPath);
            } catch (IOException e) {
                System.err.println("!!! エラー: 連続ログ開始失敗 !!!");
                e.printStackTrace();
                showError("連続ログの開始に失敗しました: " + e.getMessage());
            }
        } else {
            System.err.println("!!! エラー: dualLogger is NULL !!!");
        }
    }

    @FXML
    private void onStopLogButtonClick() {
        if (dualLogger != null) {
            dualLogger.stopLogging();

            Platform.runLater(() -> {
                startLogButton.setDisable(false);
                stopLogButton.setDisable(true);
                logFilePathLabel.setText("連続ログ停止");
            });

            // 連続ログ設定を永続化（次回起動時に自動再開しない）
            prefs.putBoolean("logEnabled", false);

            showInfo("連続ログ記録を停止しました");
        } else {
            System.err.println("!!! エラー: dualLogger is NULL !!!");
        }
    }

    /**
     * UBXロギング停止
     */
    private void stopUbxLogging() {
        try {
            if (ubxOutputStream != null) {
                // The field is nulled only after close succeeds. If close throws, the stream
                // reference stays and isUbxLogging is not reset.
                ubxOutputStream.close();
                ubxOutputStream = null;
            }
            isUbxLogging = false;
            String fileName = currentUbxFilePath != null ? currentUbxFilePath.toString() : "不明";
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * ロギング開始
     * 観測点名ベースのUBX記録、または連続ログの有効化を行う
     */
    @FXML
    private void startLogging() {
        // 連携モード: 観測点名ベース
        if (txtObservationPoint != null && siteManager != null) {
            // The trimmed name becomes the file name, so a blank or whitespace-only name is
            // rejected before any file is touched.
            String observationPoint = txtObservationPoint.getText().trim();

            if (observationPoint.isEmpty()) {
                showWarning("観測点名を入力してください");
                return;
            }

            try {
                // 現場フォルダ配下に観測点.ubxファイルを作成
                Path siteFolder = siteManager.getSiteFolder(currentSite);
                String fileName = observationPoint + ".ubx";
                currentUbxFilePath = siteFolder.resolve(fileName);

                // 既存ファイルチェック
                if (Files.exists(currentUbxFilePath)) {
                    // This confirmation blocks with showAndWait, so this path must run on the FX
                    // thread.
                    Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                    confirm.setTitle("ファイル上書き確認");
                    confirm.setContentText(
                            String.format("現場「%s」にファイル「%s」が既に存在します。\n上書きしますか？",
                                    currentSite, fileName));

                    Optional<ButtonType> result = confirm.showAndWait();
                    // Closing the dialog without choosing gives an empty result, which is treated
                    // the same as cancel.
                    if (result.isEmpty() || result.get() != ButtonType.OK) {
                        return; // ユーザーが「中止」を選択
                    }
                    // 上書き決定の場合、FileOutputStreamが自動的に上書き
                }

                // UBXファイル作成
                ubxOutputStream = new FileOutputStream(currentUbxFilePath.toFile());
                isUbxLogging = true;

                // 連続ログ設定を永続化
                prefs.putBoolean("logEnabled", true);

                // Site buttons and the point name are locked so the open file's path cannot drift
                // from the selection while recording.
                Platform.runLater(() -> {
                    startLogButton.setDisable(true);
                    stopLogButton.setDisable(false);
                    logFilePathLabel.setText("ログ記録中: " + currentUbxFilePath.toString());

                    // 現場選択ボタンと観測点入力を無効化
                    if (btnSite1 != null) btnSite1.setDisable(true);
                    if (btnSite2 != null) btnSite2.setDisable(true);
                    if (btnSite3 != null) btnSite3.setDisable(true);
                    if (txtObservationPoint != null) txtObservationPoint.setDisable(true);
                });

                showInfo("UBXロギングを開始しました\n保存先: " + currentUbxFilePath.toString());

            } catch (IOException e) {
                showError("UBXロギングの開始に失敗しました: " + e.getMessage());
                e.printStackTrace();
            }
            // This return keeps the observation-point path from falling through into the plain
            // continuous-log setup below.
            return;
        }

        // 連続ログモード（UBX記録無効時）
        // 連続ログ設定を永続化
        prefs.putBoolean("logEnabled", true);

        Platform.runLater(() -> {
            if (startLogButton != null) startLogButton.setDisable(true);
            if (stopLogButton != null) stopLogButton.setDisable(false);
            if (logFilePathLabel != null) logFilePathLabel.setText("ログ機能が有効です（接続後に記録開始）");
        });
    }

    /**
     * UBXデータをファイルに書き込み
     */
    private void writeUbxData(byte[] data) {
        if (isUbxLogging && ubxOutputStream != null) {
            try {
                ubxOutputStream.write(data);
                // Flushing after every write keeps data written so far on disk if the app stops
                // abruptly, at the cost of one flush per chunk.
                ubxOutputStream.flush();
            } catch (IOException e) {
                System.err.println("現場管理用UBXデータの書き込みエラー: " + e.getMessage());
                e.printStackTrace();
                // Stopping is queued on the FX thread, so a few more writes may still be attempted
                // before isUbxLogging turns false.
                Platform.runLater(() -> {
                    showError("現場管理用UBXデータの書き込みに失敗しました: " + e.getMessage());
                    // エラー時はロギングを停止
                    stopUbxLogging();
                });
            }
        }
    }

    /**
     * ログボタンの状態を更新
     * @param isLogging ログ中かどうか
     */
    private void updateLogButtons(boolean isLogging) {
        startLogButton.setDisable(isLogging);
        stopLogButton.setDisable(!isLogging);
    }

    @FXML
    public void onEndTrajectoryButtonClick(javafx.event.ActionEvent event) {
        isTrajectoryRecording = false; // ★ 軌跡記録を終了
        isVerticalTracking = false;
        // dashboardを再表示
        satelliteDashboard.setVisible(true);
        satelliteDashboard.setManaged(true);
        // 水平追従モードのスケールをリセット
        trackingLocalScale = 1;

        // 基準点全体の中心とスケールを再計算
        if (!referencePoints.isEmpty()) {
            // With reference points present, the view is refit to them. With none, it falls back
            // to centering on the last known position.
            autoAdjustPlotRange(referencePoints);
        } else {
            // 基準点がない場合は現在点を中心にリセット
            trackingCenterX = currentX;
            trackingCenterY = currentY;
        }

        backgroundCanvas.setVisible(true);
        trajectoryCanvas.setVisible(true);
        overlayCanvas.setVisible(true);

        trackingCanvas.setVisible(false);
        verticalCanvas.setVisible(false);

        overlayCanvas.setVisible(true);

        // ★ ボタンの状態を復帰 ★
        startTrajectoryButton.setDisable(false);
        startVerticalTrackingButton.setDisable(false);
        endTrajectoryButton.setDisable(true);

        redraw();
    }

    @FXML
    public void onStartTrajectoryButtonClick(javafx.event.ActionEvent event) {
        // dashboard非表示、パネル表示
        satelliteDashboard.setVisible(false);
        satelliteDashboard.setManaged(false);
        graphicPane.setVisible(true);
        graphicPane.setManaged(true);

        if (!isTrajectoryRecording) {

            // ★ データチェック ★
            if (!isNmeaDataAvailable) {
                // ログメッセージを出力し、処理を中断する。
                System.err.println("現在点データがないため軌跡表示を開始できません。");
                return;
            }

            // 背景画像を非表示にして軌跡描画モードへ移行
            if (welcomeImageView != null) {
                welcomeImageView.setVisible(false);
            } else {
                System.err.println("画像がまだ作成されていません。");
            }

            // ★ モード2（水平追従）のスケールを有効化
            trackingLocalScale = 500;
            // 記録開始時の現在地を追従の中心として設定
            trackingCenterX = currentX;
            trackingCenterY = currentY;
            offsetX = 0;
            offsetY = 0;

            // The list is cleared and then seeded with the start position, so it always holds at
            // least one point while recording.
            trajectoryPoints.clear(); // 軌跡リストをクリア
            isTrajectoryRecording = true;

            backgroundCanvas.setVisible(false);
            trajectoryCanvas.setVisible(false);

            // 開始時点の現在地を軌跡リストに追加
            trajectoryPoints.add(new ReferencePoint(
                    currentX, currentY, JGD2011H, currentFixQuality, System.currentTimeMillis()
            ));

            trackingCanvas.setVisible(true);

            // ★ ボタンの状態を無効化/維持 ★
            startTrajectoryButton.setDisable(true);

            startVerticalTrackingButton.setDisable(true);
            endTrajectoryButton.setDisable(false);

        }
    }

    /**
     * ボタンクリック時に 垂直追従モードを開始
     */
    public void onStartVerticalTrackingButtonClick(javafx.event.ActionEvent event) {
        if (welcomeImageView != null) {
            welcomeImageView.setVisible(false);
        }
        // dashboard非表示、パネル表示
        satelliteDashboard.setVisible(false);
        satelliteDashboard.setManaged(false);
        graphicPane.setVisible(true);
        graphicPane.setManaged(true);

        if (!isVerticalTracking) {
            // 軌跡データがあるかチェック
            if (trajectoryPoints.isEmpty()) {
                //軌跡データが無い場合はポップアップを表示
                showErrorDialog("エラー", "鉛直軌跡を描画するデータがありません。\n先に水平軌跡でデータを記録してください。");
                return;
            }

            // 1. 開始時刻の確実な取得
            startTime = trajectoryPoints.get(0).timestamp;
            initialHeight = trajectoryPoints.get(0).h;
            isVerticalTracking = true;

            // 2. 水平 (時間) スケールの計算
            int lastIndex = trajectoryPoints.size() - 1;
            long lastTimestamp = trajectoryPoints.get(lastIndex).timestamp;

            // 時間的な総距離を計算 (ミリ秒)
            long maxTimeDifferenceMillis = lastTimestamp - startTime;

            // 秒単位に変換 (タイムスタンプをx座標に対応させるため)
            double maxTimeSeconds = maxTimeDifferenceMillis / 1000.0;

            // グラフ描画領域の幅を定義
            double canvasWidth = mapDisplayStackPane.getWidth();

            // A single point or points sharing one timestamp gives 0 seconds, and an unlaid-out
            // pane gives width 0. Both use the fallback to avoid dividing by zero. For example, an
            // 800 px wide pane over 70 s gives (800 − 100) / 70 = 10 px/s.
            if (maxTimeSeconds > 0 && canvasWidth > 0) {
                final double leftMargin = 50.0; // 左のY軸ラベル用の余白
                final double rightMargin = 50.0; // 右端の余白
                final double displayableWidth = canvasWidth - leftMargin - rightMargin;

                // スケールを計算: (描画可能な幅) / (総時間)
                verticalScaleX = displayableWidth / maxTimeSeconds;

                // 垂直オフセットはDrawロジック内で直接使用する左余白とする
                verticalOffsetX = leftMargin;

                // スケールが非常に小さくなるのを防ぐ (例: 1秒が1ピクセル未満にならないように)
                if (verticalScaleX < 1.0) {
                    verticalScaleX = 1.0;
                }
            } else {
                // データが少ない、またはCanvasサイズが未確定の場合のフォールバック値
                verticalScaleX = 20.0;
                verticalOffsetX = 50.0;
            }

            // 3. 垂直 (高度) スケールの計算
            double canvasHeight = mapDisplayStackPane.getHeight();

            // 軌跡全体の高度の最小値と最大値を取得
            double minHeight = trajectoryPoints.stream().mapToDouble(p -> p.h).min().orElse(initialHeight);
            double maxHeight = trajectoryPoints.stream().mapToDouble(p -> p.h).max().orElse(initialHeight);

            // 最大の高度変化を計算
            double totalHeightChange = Math.max(maxHeight - minHeight, 0.001); // 1mm以下の変化はノイズとみなす

            // 上下の余白を除いた描画可能な縦幅
            double displayableHeight = canvasHeight - (2 * verticalOffsetX);

            // Y軸スケールを計算（縦幅の80%を使用し、高度の変化が常に画面内に収まるようにする）
            if (totalHeightChange > 0) {
                verticalScaleY = (displayableHeight * 0.8) / totalHeightChange;
            } else {
                verticalScaleY = displayableHeight * 0.1;//maintain default scale
            }

            // 水平用スケール変数をデフォルトにリセット
            trackingLocalScale = 1;
            offsetX = 0;
            offsetY = 0;

            // Canvasの表示制御
            trackingCanvas.setVisible(false);
            overlayCanvas.setVisible(false);
            verticalCanvas.setVisible(true);

            // ボタンの状態を更新
            startTrajectoryButton.setDisable(true);
            startVerticalTrackingButton.setDisable(true);
            endTrajectoryButton.setDisable(false);

            // 最初の描画を実行
            // ★ 描画前にCanvasサイズを確実に取得
            Platform.runLater(() -> {
                double p_width = mapDisplayStackPane.getWidth();
                double p_height = mapDisplayStackPane.getHeight();

                if (p_width > 0 && p_height > 0) {
                    // Canvasのサイズを親に合わせて設定
                    verticalCanvas.setWidth(p_width);
                    verticalCanvas.setHeight(p_height);

                    // ★ Canvasのサイズ設定直後に描画を実行
                    drawVerticalTracking(verticalCanvas.getGraphicsContext2D());
                }

                // Canvasが非表示にならないように redraw() は最後に実行
                redraw();
            });

            redraw();
        }
    }

    private void drawTracking(GraphicsContext gc) {
        double w = gc.getCanvas().getWidth();
        double h = gc.getCanvas().getHeight();
        gc.clearRect(0, 0, w, h);

        // 軌跡記録中かつNMEAデータ受信済みの場合のみ描画する
        if (!isTrajectoryRecording || !isNmeaDataAvailable) {
            return;
        }

        double currentScale = trackingLocalScale;
        double canvasCenterX = w / 2.0;
        double centerY = h / 2.0;

        // グリッド描画（同心円と射線）
        // 1. 同心円 (1cm = 0.01m 刻みの幅)
        final double GRID_STEP_METERS = 0.01; // 1cm

        gc.setStroke(javafx.scene.paint.Color.web("#CCCCCC", 0.7)); // 円の線の色
        gc.setLineWidth(0.5);

        // 最大半径を計算 (キャンバスの対角線の半分程度)
        double maxRadius = Math.sqrt(w * w + h * h) / 2.0;

        // 0.01m（1cm）刻みで同心円を描画
        for (double radiusMeters = GRID_STEP_METERS; (radiusMeters * currentScale) < maxRadius; radiusMeters += GRID_STEP_METERS) {
            double radiusPixels = radiusMeters * currentScale;

            //描画エラーを防ぐため、小さすぎる円はスキップ（例: 0.5ピクセル未満）
            if (radiusPixels < 0.5) continue;

            // 楕円描画 (x, y, width, height)
            double x = canvasCenterX - radiusPixels;
            double y = centerY - radiusPixels;
            double d = 2 * radiusPixels; // 直径 (diameter)

            gc.strokeOval(x, y, d, d);

            // 線が画面外に出るまで描画を続ける
            if (radiusPixels > maxRadius) break;
        }

        // 2. 射線（北を上とする）
        gc.setStroke(javafx.scene.paint.Color.web("#808080", 0.3)); // 射線の色
        gc.setLineWidth(0.5);
        double diagonal = Math.max(w, h); // 線の長さを十分に長くするためキャンバスの最大径を使用
        double lineLength = diagonal * 0.7; // 画面外に出るまで十分長くする
        // 45度刻み
        for (int i = 0; i < 360; i+=45) {
            // Canvasの座標系でX軸がEast, Y軸がNorthに対応
            // 線の端点を計算 (中心から放射方向に)
            // Math.toRadians(i + 90) は北(Y軸)を基準とするための補正。
            double theta = Math.toRadians(i+90);
            double endX = canvasCenterX + Math.cos(theta) * lineLength;
            double endY = centerY + Math.sin(theta) * lineLength;

            gc.strokeLine(canvasCenterX, centerY, endX, endY);
        }

        //. 水平面の軌跡を描画 (最新点は現在地として後で描画)
        if (trajectoryPoints.size() >= 2) {
            // 軌跡全体の線
            gc.setStroke(Color.LIMEGREEN);
            gc.setLineWidth(.2);

            // 過去の点を描画 (左上起点、Y座標は中心軸から反転)
            final double PAST_POINT_SIZE = 3.0; // 過去の点の直径

            // Each segment takes the color of its later point. The final point gets no dot here,
            // because the current position is drawn on top of it.
            for (int i = 0; i < trajectoryPoints.size() - 1; i++) {
                ReferencePoint p1 = trajectoryPoints.get(i);
                ReferencePoint p2 = trajectoryPoints.get(i + 1);

                // Fix品質に応じて色を変更
                Color dotColor;
                int fixType = p2.getFixType();
                if (fixType == 4) {
                    gc.setStroke(Color.LIMEGREEN);
                    dotColor = Color.LIMEGREEN;
                } else if (fixType == 5) {
                    gc.setStroke(Color.ORANGE);
                    dotColor = Color.ORANGE;
                } else if (fixType == 2) {
                    gc.setStroke(Color.BLUE);
                    dotColor = Color.BLUE;
                } else if (fixType == 1) {
                    gc.setStroke(Color.YELLOW);
                    dotColor = Color.YELLOW;
                } else {
                    gc.setStroke(Color.RED);
                    dotColor = Color.RED;
                }
                // The axes are swapped on purpose: y (second field) drives the canvas horizontal
                // axis and x drives the vertical, negated so larger x draws higher. A point 0.02 m
                // greater in x than the center at scale 500 lands 10 px above the center.
                double rp1 = p1.y - trackingCenterY;
                double rp1city = p1.x - trackingCenterX;
                double rp2 = p2.y - trackingCenterY;
                double rp2city = p2.x - trackingCenterX;

                double px1 = rp1 * currentScale + canvasCenterX;
                double px2 = rp2 * currentScale + canvasCenterX;

                double py1 = -rp1city * currentScale + centerY;
                double py2 = -rp2city * currentScale + centerY;

                // 点の描画
                gc.setFill(dotColor);
                // 座標中心に描画されるように調整して描画
                gc.fillOval(px1 - PAST_POINT_SIZE / 2, py1 - PAST_POINT_SIZE / 2, PAST_POINT_SIZE, PAST_POINT_SIZE);

                // 線の描画
                gc.strokeLine(px1, py1, px2, py2);
            }
        }

        // 3. 現在地の表示
        final double CURRENT_POINT_SIZE = 4.0; // 現在点の直径
        // The current point uses the same swapped mapping as the trajectory points, so it sits at
        // the end of the drawn line.
        double rp_current = currentY - trackingCenterY;
        double rp_city_current = currentX - trackingCenterX;
        // Y (北) は上に行くと値が大きくなるが、Canvas座標では小さくなるため反転
        double py_current = -rp_city_current * currentScale + centerY;
        double px_current = rp_current * currentScale + canvasCenterX;
        gc.setFill(Color.RED); // 常に赤で最新点
        gc.fillOval(px_current - CURRENT_POINT_SIZE / 2, py_current - CURRENT_POINT_SIZE / 2,
                CURRENT_POINT_SIZE, CURRENT_POINT_SIZE);
    }

    // ----------------------------------------------------
    // Helper Drawing Methods
    // ----------------------------------------------------
    private void drawTrackingOverlay(GraphicsContext gc) {
        double w = gc.getCanvas().getWidth();
        double h = gc.getCanvas().getHeight();
        gc.clearRect(0, 0, w, h);

        // Only the text is skipped when not recording. The clear above still runs, so stale labels
        // are removed.
        if (!isTrajectoryRecording) return;

        // モード2のスケール情報など、モード2特有のテキストを描画する
        gc.setFill(Color.BLACK);
        gc.setFont(Font.font("Arial", 14));

        // グリッドの縮尺ラベル
        double gridStepMeters = 1.0/100; // 1cm
        // The 1 cm label matches GRID_STEP_METERS in drawTracking. Change both together.
        String scaleText = String.format("グリッド幅: %.0f cm", gridStepMeters * 100);

        // 縮尺ラベルの描画位置は調整が必要
        gc.fillText(scaleText, w - 120, 30);

    }
}
