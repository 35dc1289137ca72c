/*
 * Runs a JavaFX observation dialog that samples the current position once per second and shows
 * live averages and scatter. The caller injects the main controller with setMainController, and
 * optionally site details with setSiteInfo. onStartObservation locks the duration toggles, clears
 * the shared sample list and starts a one-second Timeline. Each tick calls updateObservation,
 * which polls the main controller, appends a sample and recomputes statistics with
 * updateStatistics. A timed run ends through the timeline's finish handler, while a continuous run
 * ends only through onStopObservation; both then call finishObservation. The save handlers read
 * the RMS values back from the labels and pass the result to the main controller before closing
 * the window.
 */
package jp.evdarix.kabuto.orbisnet;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * 観測ダイアログのコントローラー
 * 
 * 【重要】このクラスはFXMLファイルと完全に連動しています
 * FXMLの各コンポーネントがこのクラスのアノテーション付きフィールドに
 * バインドされることで、以下のようにUIが正しく表示されます：
 * 
 * 1. @FXMLアノテーションが付いたフィールドがFXMLの要素にバインド
 * 2. fx:idと変数名が一致している必要があるため、デバッグ時は注意が必要
 */
public class ObservationDialogController {

    /**
     * Source of coordinates and fix quality for each tick, and receiver of the saved result. While
     * it is null, ticks still advance the clock but collect no samples, and the save handlers skip
     * the save and only close the dialog.
     */
    private MlrtkController mainController;
    /**
     * Tick count for a timed run; the Timeline's cycle count is set from it. The continuous toggle
     * sets it to -1, so it must never reach the timed branch of the progress calculation while
     * continuous mode is on.
     */
    private int selectedDuration = 30; // デフォルトは30秒
    /**
     * Duration passed to saveObservationResult. finishObservation overwrites it with
     * elapsedSeconds, replacing any value given earlier through setObservationStats.
     */
    private int observationTime = 0;
    private int elapsedSeconds = 0;
    /**
     * One entry per tick that returned usable coordinates. It is cleared at each start, so its
     * size can be smaller than elapsedSeconds.
     */
    private List<ObservationSample> samples = new ArrayList<>();
    /**
     * Guards onStartObservation so a second click cannot start a second timeline while one is
     * running.
     */
    private boolean isObserving = false;
    /**
     * Point name used by onSave. onSaveButtonClick reads the editable text field instead.
     */
    private String registrationNumber;
    
    // 観測統計値
    private int totalSamples;
    private double horizontalRms;
    private double verticalRms;
    
    // 【FXML連動】UIコンポーネントとのバインド
    // fx:idが一致しないとFXMLローダーがフィールドにバインドできない
    
    // 座標入力フィールド
    @FXML private TextField registrationNumberField;
    @FXML private TextField xCoordField;
    @FXML private TextField yCoordField;
    @FXML private TextField hCoordField;
    
    // 結果表示ラベル
    @FXML private Label measuredRegNoLabel;
    @FXML private Label measuredXLabel;
    @FXML private Label measuredYLabel;
    @FXML private Label measuredHLabel;
    @FXML private Label measuredCoordSystemLabel;  // 座標系表示用
    
    // 座標系選択
    @FXML private ComboBox<String> coordinateSystemComboBox;
    
    // PDOP/DOP表示ラベル
    @FXML private Label pdopLabel;
    @FXML private Label hdopLabel;
    @FXML private Label vdopLabel;
    
    // ログ関連
    @FXML private Button startLogButton;
    @FXML private Button stopLogButton;
    @FXML private Label logFilePathLabel;
    
    // 観測時間選択ボタン
    @FXML private ToggleButton time30Button;
    @FXML private ToggleButton time60Button;
    @FXML private ToggleButton time120Button;
    
    // 観測情報表示
    @FXML private VBox observationInfoPane;
    @FXML private ProgressBar progressBar;
    @FXML private Label progressLabel;
    @FXML private Label sampleCountLabel;
    @FXML private Label fixQualityLabel;
    @FXML private Label hRmsLabel;
    @FXML private Label vRmsLabel;
    @FXML private Label avgXLabel;
    @FXML private Label avgYLabel;
    @FXML private Label avgHLabel;
    
    // ボタン類
    @FXML private Button startButton;
    @FXML private Button cancelButton;
    @FXML private Button saveButton;
    
    // 連続観測用の追加UI要素
    @FXML private ToggleButton continuousButton;
    @FXML private Label continuousInfoLabel;
    @FXML private Label observationStatusLabel;
    @FXML private Label elapsedTimeLabel;
    @FXML private Button stopButton;
    
    // 内部変数
    private Timeline observationTimeline;
    private boolean isContinuousMode = false;
    private String currentSite;
    private SiteManager siteManager;
    
    // 観測サンプル保持用クラス
    private static class ObservationSample {
        /**
         * Raw coordinates of one reading, kept so the mean and deviation can be recomputed over
         * the whole list on every tick.
         */
        double x, y, h;
        int fixQuality;
        long timestamp;
        
        public ObservationSample(double x, double y, double h, int fixQuality) {
            this.x = x;
            this.y = y;
            this.h = h;
            this.fixQuality = fixQuality;
            // Wall-clock time of construction in milliseconds, not the time the receiver measured
            // the position.
            this.timestamp = System.currentTimeMillis();
        }
    }
    
    @FXML
    private void initialize() {
        // 【FXML連動】
        // @FXMLアノテーションにより、FXMLローダーが自動的に
        // fx:idが一致するコンポーネントを対応するフィールドに設定します
        
        // 観測時間ボタンのリスナー設定
        time30Button.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                selectedDuration = 30;
                isContinuousMode = false;
                if (continuousInfoLabel != null) {
                    // Setting managed to false as well as invisible removes the label from layout,
                    // so it leaves no empty gap.
                    continuousInfoLabel.setVisible(false);
                    continuousInfoLabel.setManaged(false);
                }
            }
        });
        
        time60Button.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                selectedDuration = 60;
                isContinuousMode = false;
                if (continuousInfoLabel != null) {
                    continuousInfoLabel.setVisible(false);
                    continuousInfoLabel.setManaged(false);
                }
            }
        });
        
        time120Button.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                selectedDuration = 120;
                isContinuousMode = false;
                if (continuousInfoLabel != null) {
                    continuousInfoLabel.setVisible(false);
                    continuousInfoLabel.setManaged(false);
                }
            }
        });
        
        // 連続観測ボタンの設定（実装済みでもUIにないかもしれないためnullチェック）
        // 【FXML連動】continuousButtonがnullの場合は無視される
        if (continuousButton != null) {
            // Continuous mode is marked by isContinuousMode together with selectedDuration = -1.
            // onStartObservation sets the same pair again from the toggle state.
            continuousButton.selectedProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal) {
                    isContinuousMode = true;
                    selectedDuration = -1; // 連続観測を表す特別な値
                    if (continuousInfoLabel != null) {
                        continuousInfoLabel.setVisible(true);
                        continuousInfoLabel.setManaged(true);
                    }
                }
            });
        }
    }
    
    // 【データ連動】SiteManagerから受け取った情報を設定
    public void setSiteInfo(String siteName, SiteManager siteManager) {
        this.currentSite = siteName;
        this.siteManager = siteManager;
    }
    
    // メインコントローラーを設定
    public void setMainController(MlrtkController controller, String regNumber) {
        this.mainController = controller;
        this.registrationNumber = regNumber;
        
        // 【FXML連動】テキストフィールドに登録番号を設定
        if (registrationNumberField != null && regNumber != null) {
            // Pre-fills the editable name field that onSaveButtonClick validates. The null check
            // covers a layout without that field.
            registrationNumberField.setText(regNumber);
        }
    }
    
    // 【データ連動】観測結果の設定
    public void setObservationStats(int samples, int time, double hRms, double vRms) {
        // Only totalSamples is read later, by onSaveButtonClick. observationTime is overwritten
        // when a run finishes.
        this.totalSamples = samples;
        this.observationTime = time;
        this.horizontalRms = hRms;
        this.verticalRms = vRms;
    }
    
    @FXML
    private void onSaveButtonClick() {
        // 【イベント連動】「保存」ボタンのアクションハンドラ
        // FXMLのButton要素のonActionプロパティと連動
        
        String regNumber = registrationNumberField.getText().trim();
        if (regNumber.isEmpty()) {
            showAlert("入力エラー", "測点名を入力してください。");
            return;
        }
        
        try {
            // Coordinates come from the user-editable fields rather than the sample averages. A
            // parse failure here or in the RMS labels below falls to the same catch block.
            double x = Double.parseDouble(xCoordField.getText());
            double y = Double.parseDouble(yCoordField.getText());
            double h = Double.parseDouble(hCoordField.getText());
            
            // RMS値をUIから取得
            double hRms = Double.parseDouble(hRmsLabel.getText());
            double vRms = Double.parseDouble(vRmsLabel.getText());
            
            if (mainController != null) {
                mainController.saveObservationResult(regNumber, x, y, h, 
                    totalSamples, observationTime, hRms, vRms);
            }
            // Runs after the save, or without a save when mainController is null. closeDialog
            // defers the actual close with runLater.
            closeDialog();
            
        } catch (NumberFormatException e) {
            showAlert("入力エラー", "座標値が正しくありません。");
        }
    }
    
    @FXML
    private void onStartObservation() {
        // 【イベント連動】「観測開始」ボタンのアクションハンドラ
        // FXMLでのonActionプロパティと連動
        if (isObserving) return;
        
        // 【FXML連動】ToggleButtonの状態に基づいて設定が決定
        // どのボタンが選択されているかを確認
        if (time30Button.isSelected()) {
            selectedDuration = 30;
            isContinuousMode = false;
        } else if (time60Button.isSelected()) {
            selectedDuration = 60;
            isContinuousMode = false;
        } else if (time120Button.isSelected()) {
            selectedDuration = 120;
            isContinuousMode = false;
        } else if (continuousButton != null && continuousButton.isSelected()) {
            isContinuousMode = true;
            selectedDuration = -1; // 連続観測モード
        }
        
        // 【FXML連動】ボタンの表示/非表示を制御
        // setVisibleとsetManagedの両方を設定することでレイアウトから完全に除外
        startButton.setVisible(false);
        startButton.setManaged(false); // レイアウトから完全に非表示
        
        // ToggleButtonの無効化
        time30Button.setDisable(true);
        time60Button.setDisable(true);
        time120Button.setDisable(true);
        if (continuousButton != null) {
            continuousButton.setDisable(true);
        }
        
        // 観測情報パネル表示
        observationInfoPane.setVisible(true);
        observationInfoPane.setManaged(true);
        
        // 連続観測モードの場合
        if (isContinuousMode && stopButton != null) {
            stopButton.setVisible(true);
            stopButton.setManaged(true); // レイアウトに含める
            cancelButton.setVisible(false); // 観測中は非表示
            cancelButton.setManaged(false);
            if (observationStatusLabel != null) {
                observationStatusLabel.setText("連続観測中...");
            }
        } else {
            // 通常の観測モード
            if (observationStatusLabel != null) {
                observationStatusLabel.setText("観測中...");
            }
        }
        
        // 観測開始
        samples.clear();
        elapsedSeconds = 0;
        isObserving = true;
        
        // UI初期化
        progressBar.setProgress(0);
        if (isContinuousMode) {
            progressLabel.setText("連続観測中");
            // A negative progress value puts the JavaFX ProgressBar into indeterminate mode,
            // because a continuous run has no end point.
            progressBar.setProgress(-1); // 不定プログレス
        } else {
            progressLabel.setText("0 / " + selectedDuration + " 秒");
        }
        sampleCountLabel.setText("0");
        if (elapsedTimeLabel != null) {
            elapsedTimeLabel.setText("0 秒");
        }
        fixQualityLabel.setText("N/A");
        hRmsLabel.setText("N/A");
        vRmsLabel.setText("N/A");
        avgXLabel.setText("X: N/A");
        avgYLabel.setText("Y: N/A");
        avgHLabel.setText("H: N/A");
        
        // タイマー設定（1秒ごとに処理）
        observationTimeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> {
            updateObservation();
        }));
        
        if (isContinuousMode) {
            // 連続モード：無限ループ
            observationTimeline.setCycleCount(Timeline.INDEFINITE);
        } else {
            // 通常モード：指定回数
            observationTimeline.setCycleCount(selectedDuration);
            observationTimeline.setOnFinished(event -> finishObservation());
        }
        
        observationTimeline.play();
    }
    
    @FXML
    private void onStopObservation() {
        // 【イベント連動】「観測停止」ボタン（連続観測モード用）
        
        // タイマーを停止
        if (observationTimeline != null && observationTimeline.getStatus() == Animation.Status.RUNNING) {
            observationTimeline.stop();
        }
        
        finishObservation();
    }
    
    private void updateObservation() {
        // 【データ連動】1秒ごとの観測処理
        elapsedSeconds++;
        
        // 【外部データ連動】メインコントローラーから現在座標を取得
        if (mainController != null) {
            double[] currentCoords = mainController.getCurrentCoordinates();
            int fixQuality = mainController.getCurrentFixQuality();
            
            // Readings that are null or have fewer than three values are dropped silently, which
            // leaves the statistics unchanged for that tick.
            if (currentCoords != null && currentCoords.length >= 3) {
                samples.add(new ObservationSample(
                    currentCoords[0], 
                    currentCoords[1], 
                    currentCoords[2],
                    fixQuality
                ));
                
                // 【表示連動】リアルタイムで統計情報を更新
                updateStatistics();
            }
        }
        
        // 【FXML連動】経過時間とプログレスバー更新
        if (elapsedTimeLabel != null) {
            elapsedTimeLabel.setText(elapsedSeconds + " 秒");
        }
        
        if (isContinuousMode) {
            progressLabel.setText("連続観測中 (" + elapsedSeconds + " 秒経過)");
        } else {
            // Only the timed branch divides, which avoids the -1 duration of continuous mode. For
            // example, 15 of 30 seconds gives progress 0.5.
            double progress = (double) elapsedSeconds / selectedDuration;
            progressBar.setProgress(progress);
            progressLabel.setText(elapsedSeconds + " / " + selectedDuration + " 秒");
        }
    }
    
    private void updateStatistics() {
        // 【表示連動】統計情報をリアルタイムでUIに反映
        if (samples.isEmpty()) return;
        
        int n = samples.size();
        sampleCountLabel.setText(String.valueOf(n));
        
        // 【UI更新】FixQuality表示と色分けを連動
        int latestFix = samples.get(n - 1).fixQuality;
        fixQualityLabel.setText(getFixQualityString(latestFix));
        updateFixQualityColor(latestFix);
        
        // 【計算処理】リアルタイムで平均値と標準偏差を計算
        double avgX = 0, avgY = 0, avgH = 0;
        for (ObservationSample sample : samples) {
            avgX += sample.x;
            avgY += sample.y;
            avgH += sample.h;
        }
        avgX /= n;
        avgY /= n;
        avgH /= n;
        
        // A second pass over the same list gives population deviations, dividing by n and not by
        // n-1. With one sample both RMS values are 0.
        double sumSqX = 0, sumSqY = 0, sumSqH = 0;
        for (ObservationSample sample : samples) {
            double dx = sample.x - avgX;
            double dy = sample.y - avgY;
            double dh = sample.h - avgH;
            sumSqX += dx * dx;
            sumSqY += dy * dy;
            sumSqH += dh * dh;
        }
        
        // RMS計算（水平は X,Y の合成値）
        double hRms = Math.sqrt((sumSqX + sumSqY) / n);
        double vRms = Math.sqrt(sumSqH / n);
        
        // 【FXML連動】最終的なUI更新（色分けも含む）
        double finalAvgX = avgX;
        double finalAvgY = avgY;
        double finalAvgH = avgH;
        
        // Defers the label writes to a later pulse on the FX thread. The save handlers read RMS
        // back from these labels, so they see the last values written here.
        Platform.runLater(() -> {
            avgXLabel.setText(String.format("X: %.4f", finalAvgX));
            avgYLabel.setText(String.format("Y: %.4f", finalAvgY));
            avgHLabel.setText(String.format("H: %.4f", finalAvgH));
            hRmsLabel.setText(String.format("%.4f", hRms));
            vRmsLabel.setText(String.format("%.4f", vRms));
            
            // 【UI連動】RMS値の色分け表示
            updateRmsColor(hRmsLabel, hRms, 0.02, 0.05);
            updateRmsColor(vRmsLabel, vRms, 0.03, 0.08);
        });
    }
    
    private void finishObservation() {
        // 【イベント連動】観測終了時の処理
        isObserving = false;
        
        // 【重要】観測時間を保存 - これがないと時間が常に0になる
        observationTime = elapsedSeconds;
        
        // The observation panel is left visible so the final averages stay on screen next to the
        // save button.
        Platform.runLater(() -> {
            // 【FXML連動】観測情報表示は維持
            
            // 連続観測モードの場合
            if (isContinuousMode && stopButton != null) {
                stopButton.setVisible(false);
                stopButton.setManaged(false); // レイアウトから除外
            }
            
            // 【FXML連動】保存・閉じるボタンを表示
            cancelButton.setText("閉じる");
            cancelButton.setVisible(true);
            cancelButton.setManaged(true); // レイアウトに含める
            
            saveButton.setVisible(true);
            saveButton.setManaged(true); // レイアウトに含める
            
            if (observationStatusLabel != null) {
                observationStatusLabel.setText("観測完了");
            }
        });
    }
    

    
    @FXML
    private void onSave() {
        // 【イベント連動】手動保存ボタンのアクション
        if (samples.isEmpty()) {
            showAlert("エラー", "保存するデータがありません。");
            return;
        }
        
        // 【データ連動】最終的な平均値を計算
        double avgX = 0, avgY = 0, avgH = 0;
        for (ObservationSample sample : samples) {
            avgX += sample.x;
            avgY += sample.y;
            avgH += sample.h;
        }
        // Unlike onSaveButtonClick, this path saves the computed averages with the actual sample
        // count and the registration number passed in by setMainController.
        int n = samples.size();
        avgX /= n;
        avgY /= n;
        avgH /= n;
        
        // UIから最終値を取得
        double hRms = Double.parseDouble(hRmsLabel.getText());
        double vRms = Double.parseDouble(vRmsLabel.getText());
        
        // メインコントローラーを通じて結果を保存
        if (mainController != null) {
            mainController.saveObservationResult(registrationNumber, avgX, avgY, avgH, 
                n, observationTime, hRms, vRms);
        }
        
        closeDialog();
    }
    
    @FXML
    private void onCancel() {
        // 【イベント連動】キャンセル/閉じるボタンのアクション
        
        // 観測中なら中断
        if (observationTimeline != null && observationTimeline.getStatus() == Animation.Status.RUNNING) {
            observationTimeline.stop();
        }
        
        closeDialog();
    }
    
    private String getFixQualityString(int quality) {
        // Maps fix-quality codes to display text. Codes not listed, such as 3, show as unknown
        // together with the raw number.
        switch (quality) {
            case 0: return "無効";
            case 1: return "単独測位";
            case 2: return "DGPS";
            case 4: return "RTK Fix";
            case 5: return "RTK Float";
            case 6: return "推測航法";
            default: return "不明 (" + quality + ")";
        }
    }
    
    private void updateFixQualityColor(int quality) {
        // 【UI連動】Fix Qualityに応じて色を変更
        String color = "";
        
        // Only codes 4, 5 and 2 get their own colours. Every other code, including 1 and 0, falls
        // to red.
        switch (quality) {
            case 4: color = "green"; break;  // RTK Fix -> 緑
            case 5: color = "orange"; break; // RTK Float -> オレンジ
            case 2: color = "blue"; break;   // DGPS -> 青
            default: color = "red"; break;   // その他 -> 赤
        }
        
        // 【FXML連動】fixQualityLabelのスタイルを更新
        fixQualityLabel.setStyle("-fx-text-fill: " + color + "; -fx-font-weight: bold;");
    }
    
    /**
     * Both thresholds are inclusive upper bounds. Horizontal uses 0.02/0.05 and vertical uses
     * 0.03/0.08, so 0.03 is orange for horizontal but green for vertical.
     */
    private void updateRmsColor(Label label, double value, double goodThreshold, double okThreshold) {
        // 【UI連動】RMS値の閾値に基づく色分け
        String color = "";
        if (value <= goodThreshold) {
            color = "green";  // 良好
        } else if (value <= okThreshold) {
            color = "orange"; // 注意
        } else {
            color = "red";    // 警告
        }
        
        label.setStyle("-fx-text-fill: " + color + "; -fx-font-weight: bold;");
    }
    
    private void showAlert(String title, String message) {
        // 【UI連動】アプリテーマに合わせたアラート表示
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title);
            // A null header text removes the header area, so only the title and the message are
            // shown.
            alert.setHeaderText(null);
            alert.setContentText(message);
            
            // テーマに合わせたスタイリング
            DialogPane dialogPane = alert.getDialogPane();
            dialogPane.setStyle("-fx-background-color: #f0f0f5;"
                + "-fx-border-color: rgba(64, 224, 208, 0.5);"
                + "-fx-border-width: 2;"
                + "-fx-border-radius: 10;"
                + "-fx-background-radius: 10;");
            
            // テキストを黒に
            for (Node node : dialogPane.getChildren()) {
                node.setStyle("-fx-text-fill: #000000;");
            }
            
            alert.showAndWait();
        });
    }
    
    private void closeDialog() {
        // 【FXML連動】ダイアログを閉じる
        // cancelButtonが属するシーンウィンドウを取得して閉じる
        Platform.runLater(() -> {
            // Any node in the dialog would give the same window. The cast assumes the dialog was
            // opened in a Stage.
            Stage stage = (Stage) cancelButton.getScene().getWindow();
            if (stage != null) {
                stage.close();
            }
        });
    }
    
    // 情報メッセージ表示
    private void showInfo(String message) {
        // Unlike showAlert, this and the two helpers below display at once and block the caller
        // until the alert is dismissed.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("情報");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    // 警告メッセージ表示
    private void showWarning(String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("警告");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    // エラーメッセージ表示
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("エラー");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
