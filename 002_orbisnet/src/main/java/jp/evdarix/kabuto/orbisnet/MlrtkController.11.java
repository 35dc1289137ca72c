package jp.evdarix.kabuto.orbisnet;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class MlrtkController implements Initializable {

    @FXML
    private Label pdopLabel;
    @FXML
    private Label hdopLabel;
    @FXML
    private Label vdopLabel;

    private Stage skyPlotStage = null;
    private SkyPlotController skyPlotController = null;

    @FXML
    private Label horizontalRmsLabel;
    @FXML
    private Label verticalRmsLabel;

    private Queue<PositionSample> recentSamples = new LinkedList<>();

    @FXML
    private Button connectButton;
    @FXML
    private Label currentFixQualityDisplayLabel;

    private String prefix = "";

    public static double dB;
    public static double bhdd;
    public static double dL;
    public static double lldd;
    public static double dH;
    public static double geoidval;
    public static double JGD2011H;
    public static double antennaHeight;
    private int kon2gen = 0;

    public static String staticPdop;

    private BluetoothSerialService bluetoothService;
    private NtripClient ntripClient;

    /*************************************************************************************************************/
    /************************* アプリ終了処理 ***************************************/
    /*************************************************************************************************************/
    @FXML
    private void onExitButtonClick() {
        // BLE接続を切断
        if (bluetoothService.isConnected()) {
            bluetoothService.disconnect();
        }
        // NTRIP接続を切断
        if (ntripClient.isConnected()) {
            ntripClient.disconnect();
        }
        // ロギング中の場合は停止
        if (bluetoothService.isLogging()) {
            bluetoothService.stopLogging();
        }
        // HTTPサーバを停止
        SimpleHttpServer.stop();
        // アプリケーションを終了
        Platform.exit();
        // System.exit is also called so that any remaining non-daemon threads cannot keep the
        // process alive after the JavaFX runtime ends.
        System.exit(0);
    }

    /**
     * Converts a received position to corrected latitude/longitude (bhdd, lldd) and a height
     * (JGD2011H), storing the results in the static fields. Corner 1 is south-west, 2 south-east,
     * 3 north-east and 4 north-west, and every bilinear weight below follows that order.
     */
    public void onMessageReceived(double currentLatitude, double currentLongitude, double currentEllipsoidHeight, int selectedKei) {
        String bhmc1syu, bhmc2syu, bhmc3syu, bhmc4syu;
        String gbmc1syu, gbmc2syu, gbmc3syu, gbmc4syu;
        double bhb1, bhb2, bhb3, bhb4;
        double lbb1, lbb2, lbb3, lbb4;
        double dg1, dg2, dg3, dg4;
        double alpha, beta;
        int f1 = 0, f2 = 0;
        int f3 = 0, f4 = 0;
        int initPara = 0;
        Integer hindex = 0;
        String kei_no = "" + selectedKei;
        if (kei_no == "0")
            kei_no = "2";
        String bhdm = "";
        String lldm = "";
        GeoidMeshcode gms = new GeoidMeshcode();
        Meshcode ms = new Meshcode(); // Meshcodeクラスを使用
        BL2XY bl2 = new BL2XY();
        if (initPara == 0) {
            // 秒単位でメッシュ位置を計算する
            double bhbyo, llbyo, eheight;
            // All grid arithmetic works in arc-seconds. For example, 35.0° becomes 126000".
            bhbyo = currentLatitude * 3600;
            llbyo = currentLongitude * 3600;
            eheight = currentEllipsoidHeight;
            ms.mesh(bhbyo / 3600., llbyo / 3600.);
            // The correction grid cell is 150" of latitude by 225" of longitude. The +1.0 moves
            // the corner point inside the cell so that ms.mesh returns that cell's code rather
            // than a neighbour's. For example, 126075" gives a south edge of 840 × 150 + 1 =
            // 126001".
            bhb1 = Math.floor(bhbyo / 150.0) * 150.0 + 1.0;
            lbb1 = Math.floor(llbyo / 225.0) * 225.0 + 1.0;
            ms.mesh(bhb1 / 3600., lbb1 / 3600.);
            bhmc1syu = ms.code;
            bhb2 = bhb1;
            lbb2 = lbb1 + 225.0;
            ms.mesh(bhb2 / 3600., lbb2 / 3600.);
            bhmc2syu = ms.code;
            bhb3 = bhb1 + 150.0;
            lbb3 = lbb2;
            ms.mesh(bhb3 / 3600., lbb3 / 3600.);
            bhmc3syu = ms.code;
            bhb4 = bhb3;
            lbb4 = lbb1;
            ms.mesh(bhb4 / 3600., lbb4 / 3600.);
            bhmc4syu = ms.code;
            // 4隅のメッシュコードのインデックスを検索する
            f1 = 0;
            f2 = 0;
            f3 = 0;
            f4 = 0;
            int mcount = 0;
            int mall = 0; // 見つかった数
            // This is a linear search that stops once four matches are counted. A code that
            // appears more than once adds to mall each time it matches, so the index kept is the
            // last one seen.
            for (String mesh : ParameterManager.semimcode) {
                if (mesh.equals(bhmc1syu)) {
                    f1 = mcount;
                    mall++;
                }
                if (mesh.equals(bhmc2syu)) {
                    f2 = mcount;
                    mall++;
                }
                if (mesh.equals(bhmc3syu)) {
                    f3 = mcount;
                    mall++;
                }
                if (mesh.equals(bhmc4syu)) {
                    f4 = mcount;
                    mall++;
                }
                if (mall == 4)
                    break;
                mcount++;
            }
            mcount = 0;
            // All four corners must be found. Otherwise the outputs are set to 0.0 rather than
            // being extrapolated.
            if (mall == 4) {
                double dB1 = ParameterManager.semiB[f1];
                double dL1 = ParameterManager.semiL[f1];
                double dH1 = ParameterManager.semiH[f1];
                double dB2 = ParameterManager.semiB[f2];
                double dL2 = ParameterManager.semiL[f2];
                double dH2 = ParameterManager.semiH[f2];
                double dB3 = ParameterManager.semiB[f3];
                double dL3 = ParameterManager.semiL[f3];
                double dH3 = ParameterManager.semiH[f3];
                double dB4 = ParameterManager.semiB[f4];
                double dL4 = ParameterManager.semiL[f4];
                double dH4 = ParameterManager.semiH[f4];
                // alpha and beta are the fractional positions within the cell, north and east. For
                // example, (126075 − 126001) / 150 ≈ 0.493.
                alpha = (bhbyo - bhb1) / (bhb4 - bhb1);
                beta = (llbyo - lbb1) / (lbb2 - lbb1);
                dB = (1.0 - beta) * (1.0 - alpha) * dB1
                        + beta * (1.0 - alpha) * dB2
                        + beta * alpha * dB3
                        + (1.0 - beta) * alpha * dB4;
                dL = (1.0 - beta) * (1.0 - alpha) * dL1
                        + beta * (1.0 - alpha) * dL2
                        + beta * alpha * dL3
                        + (1.0 - beta) * alpha * dL4;
                dH = (1.0 - beta) * (1.0 - alpha) * dH1
                        + beta * (1.0 - alpha) * dH2
                        + beta * alpha * dH3
                        + (1.0 - beta) * alpha * dH4;
                ///////////////////////////////
                if (kon2gen == 0) {
                    dB = 0.0;
                    dL = 0.0;
                    dH = 0.0;
                }
                //////////////////////////////
                bhdd = (bhbyo - dB) / 3600.0;
                lldd = (llbyo - dL) / 3600.0;
                // The antenna height and dH are removed first; the geoid height is subtracted
                // later to complete the orthometric height.
                JGD2011H = eheight - antennaHeight - dH;
            } else {
                bhdd = 0.0;
                lldd = 0.0;
                JGD2011H = 0.0;
            }
            /*************************** ジオイド高の補間 *********************************/
            bhbyo = bhdd * 3600.;
            llbyo = lldd * 3600.;
            // The geoid grid is 60" by 90" with no +1 offset. Unlike ms.mesh, gms.mesh is given
            // arc-seconds, not degrees.
            bhb1 = Math.floor(bhbyo / 60.0) * 60.0;
            lbb1 = Math.floor(llbyo / 90.0) * 90.0;
            gms.mesh(bhb1, lbb1);
            gbmc1syu = gms.code;
            bhb2 = bhb1;
            lbb2 = lbb1 + 90.0;
            gms.mesh(bhb2, lbb2);
            gbmc2syu = gms.code;
            bhb3 = bhb1 + 60.0;
            lbb3 = lbb2;
            gms.mesh(bhb3, lbb3);
            gbmc3syu = gms.code;
            bhb4 = bhb3;
            lbb4 = lbb1;
            gms.mesh(bhb4, lbb4);
            gbmc4syu = gms.code;
            // 4隅のメッシュコードのインデックスを検索する
            f1 = 0;
            f2 = 0;
            f3 = 0;
            f4 = 0;
            mcount = 0;
            mall = 0; // 見つかった数
            for (String mesh : ParameterManager.geoidmcode) {
                if (mesh.equals(gbmc1syu)) {
                    f1 = mcount;
                    mall++;
                }
                if (mesh.equals(gbmc2syu)) {
                    f2 = mcount;
                    mall++;
                }
                if (mesh.equals(gbmc3syu)) {
                    f3 = mcount;
                    mall++;
                }
                if (mesh.equals(gbmc4syu)) {
                    f4 = mcount;
                    mall++;
                }
                if (mall == 4)
                    break;
                mcount++;
            }
            mcount = 0;
            if (mall == 4) {
                dg1 = ParameterManager.geoidh[f1];
                dg2 = ParameterManager.geoidh[f2];
                dg3 = ParameterManager.geoidh[f3];
                dg4 = ParameterManager.geoidh[f4];
                alpha = (bhbyo - bhb1) / (bhb4 - bhb1);
                beta = (llbyo - lbb1) / (lbb2 - lbb1);
                geoidval = (1.0 - beta) * (1.0 - alpha) * dg1
                        + beta * (1.0 - alpha) * dg2
                        + beta * alpha * dg3
                        + (1.0 - beta) * alpha * dg4;
                // The height is orthometric only when both grids matched. Any lookup failure
                // yields 0.0.
                JGD2011H = JGD2011H - geoidval;
            } else {
                JGD2011H = 0.0;
            }
        }
    }

    /**
     * GSAセンテンスを解析し、DOP値と使用衛星を更新する
     */
    private void parseGsaSentence(String gsaSentence) {
        // Any exception, including a non-numeric field or label text, ends the method silently
        // through the outer catch.
        try {
            // GSA サンプル: $GPGSA,A,3,24,02,05,28,...,1.45,0.89,1.13*06
            // $GNGSA,A,3,09,17,07,,,,,,,,,...
            String[] parts = gsaSentence.split(",");
            if (parts.length < 15)
                return;

            // --- DOP値の読取り（15=PDOP, 16=HDOP, 17=VDOP）---
            if (parts.length >= 17) {
                String pdop = parts[15];
                String hdop = parts[16];
                // *の後ろは除去
                String vdop = parts[17].split("\\*")[0];

                // ★★★ ダッシュボード品質指標の更新 ★★★
                // 現在の値を取得
                String fixStatus = currentFixQualityDisplayLabel.getText();
                // If the RMS label still shows "N/A" or is empty, parsing throws. The DOP labels
                // therefore only update after an RMS value has been displayed.
                double hRms = Double.parseDouble(horizontalRmsLabel.getText());
                @SuppressWarnings("unused")
                double vRms = Double.parseDouble(verticalRmsLabel.getText());

                // DOP値は数値に変換して送信
                double pdopVal = Double.parseDouble(pdop);
                double hdopVal = Double.parseDouble(hdop);
                double vdopVal = Double.parseDouble(vdop);

                // The dashboard receives vdopVal where updateDashboardQuality's second DOP
                // argument sits; vRms is read but not passed.
                updateDashboardQuality(fixStatus, hdopVal, vdopVal, hRms);

                // This check only runs after the parses above, which already throw on empty
                // fields, so an empty DOP field ends the method before reaching it.
                if (!pdop.isEmpty() && !hdop.isEmpty() && !vdop.isEmpty()) {
                    // staticPdopクラス変数を更新
                    staticPdop = pdop;
                    // UIラベルを更新
                    try {
                        double pdopValue = Double.parseDouble(pdop);
                        double hdopValue = Double.parseDouble(hdop);
                        double vdopValue = Double.parseDouble(vdop);

                        // DOP表示の更新
                        updateDopValues(pdopValue, hdopValue, vdopValue);

                        // 既存のラベル更新（メインウィンドウの表示用）
                        Platform.runLater(() -> {
                            if (pdopLabel != null) {
                                pdopLabel.setText(String.format("%.2f", pdopValue));
                            }
                            if (hdopLabel != null) {
                                hdopLabel.setText(String.format("%.2f", hdopValue));
                            }
                            if (vdopLabel != null) {
                                vdopLabel.setText(String.format("%.2f", vdopValue));
                            }
                        });
                    } catch (NumberFormatException e) {
                        // 数値変換エラーを出力
                        System.err.println("DEBUG GSA: DOP値の数値変換エラー: " + e.getMessage());
                    }
                }
            }

            // SkyPlotControllerが設定されていない場合はここで終了
            if (skyPlotController == null)
                return;

            // --- Used Satellites の PRN（3..14に入っている）抽出 ---
            Set<String> usedSatellites = new HashSet<>();

            // システムプレフィックスを取得
            String prefix;
            String system;

            // $GN で始まるGSAセンテンスの場合
            if (parts[0].startsWith("$GN")) {
                // 最後のフィールドからシステムIDを取得
                String lastField = parts[parts.length - 1];
                String systemId = lastField.split("\\*")[0]; // システムIDを取得

                switch (systemId) {
                    case "1" -> {
                        system = "GPS";
                        prefix = "G";
                    }
                    case "2" -> {
                        system = "GLONASS";
                        prefix = "R";
                    }
                    case "3" -> {
                        system = "Galileo";
                        prefix = "E";
                    }
                    case "4" -> {
                        system = "BeiDou";
                        prefix = "C";
                    }
                    case "5" -> {
                        system = "QZSS";
                        prefix = "J";
                    }
                    default -> {
                        return; // サポートしていないシステム
                    }
                }
            } else {
                // 通常のGPS, GLONASS等のGSAセンテンス
                system = getSatelliteSystem(parts[0]);
                prefix = getSystemPrefix(system);
            }

            // 3から14の間のPRNを確認
            for (int i = 3; i <= 14; i++) {
                // The last three fields hold PDOP, HDOP and VDOP (plus the system ID on $GN), so
                // they must not be read as PRNs.
                if (i >= parts.length - 3)
                    break; // 最後の3つのフィールドを除外

                String prnStr = parts[i];
                if (!prnStr.isEmpty()) {
                    try {
                        int prn = Integer.parseInt(prnStr);
                        // PRNを直接使用（オフセットなし）
                        String satId = String.format("%s%02d", prefix, prn);
                        usedSatellites.add(satId);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                }
            }

            // 使用衛星を更新
            if (!usedSatellites.isEmpty()) {
                skyPlotController.updateUsedSatellites(usedSatellites);
            }

        } catch (Exception e) {
            // 解析エラーは無視
        }
    }

    /**
     * 位置の精度（RMS）を計算・更新
     */
    private void updatePositionAccuracy(double x, double y, double h) {
        // サンプルを追加
        recentSamples.offer(new PositionSample(x, y, h));

        // 最新10個のサンプルのみ保持
        if (recentSamples.size() > 10) {
            recentSamples.poll();
        }

        // 最低3個のサンプルが必要
        if (recentSamples.size() >= 3) {
            calculateAndDisplayRms();
        }
    }

    /**
     * RMS計算と表示更新
     */
    private void calculateAndDisplayRms() {
        if (recentSamples.isEmpty())
            return;

        // 重心を計算
        double avgX = 0, avgY = 0, avgH = 0;
        for (PositionSample sample : recentSamples) {
            avgX += sample.x;
            avgY += sample.y;
            avgH += sample.h;
        }
        int n = recentSamples.size();
        avgX /= n;
        avgY /= n;
        avgH /= n;

        // 分散を計算
        double sumSqX = 0, sumSqY = 0, sumSqH = 0;
        for (PositionSample sample : recentSamples) {
            double dx = sample.x - avgX;
            double dy = sample.y - avgY;
            double dh = sample.h - avgH;
            sumSqX += dx * dx;
            sumSqY += dy * dy;
            sumSqH += dh * dh;
        }

        // RMS (標準偏差) を計算
        double horizontalRms = Math.sqrt((sumSqX + sumSqY) / n);
        double verticalRms = Math.sqrt(sumSqH / n);

        // GUI更新（JavaFXアプリケーションスレッドで実行）
        Platform.runLater(() -> {
            horizontalRmsLabel.setText(String.format("%.4f", horizontalRms));
            verticalRmsLabel.setText(String.format("%.4f", verticalRms));

            // 色分けで精度レベルを表示
            updateRmsColorCoding(horizontalRms, verticalRms);
        });
    }

    /**
     * RMS値に応じて色分け表示
     */
    private void updateRmsColorCoding(double hRms, double vRms) {
        // 水平精度の色分け
        if (hRms <= 0.02) {
            horizontalRmsLabel.setStyle("-fx-text-fill: green; -fx-font-weight: bold;");
        } else if (hRms <= 0.05) {
            horizontalRmsLabel.setStyle("-fx-text-fill: orange; -fx-font-weight: bold;");
        } else {
            horizontalRmsLabel.setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
        }

        // 垂直精度の色分け
        if (vRms <= 0.03) {
            verticalRmsLabel.setStyle("-fx-text-fill: green; -fx-font-weight: bold;");
        } else if (vRms <= 0.08) {
            verticalRmsLabel.setStyle("-fx-text-fill: orange; -fx-font-weight: bold;");
        } else {
            verticalRmsLabel.setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
        }
    }

    /**
     * Sky Plotウィンドウを開く
     */
    @FXML
    private void onShowSkyPlotButtonClick() {
        // すでに開いている場合は前面に
        if (skyPlotStage != null && skyPlotStage.isShowing()) {
            skyPlotStage.toFront();
            return;
        }

        try {
            // FXMLLoaderを使用してFXMLを明示的にロード
            FXMLLoader loader = new FXMLLoader(getClass().getResource("skyplot-window.fxml"));
            VBox root = loader.load();
            skyPlotController = loader.getController();
            // The sky plot needs this controller to call back into. parseGsaSentence feeds it
            // through skyPlotController.
            skyPlotController.setMainController(this); // 相互参照を設定

            // 新しいウィンドウを作成
            skyPlotStage = new Stage();
            skyPlotStage.setTitle("Sky Plot");

            // Sceneを作成
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("styles.css").toExternalForm());

            // ウィンドウの背景色を明示的に設定
            root.setStyle("-fx-background-color: white;");

            // ラベルのスタイルを強制的に設定
            Platform.runLater(() -> {
                root.lookupAll(".label").forEach(node -> {
                    if (node instanceof Label) {
                        ((Label) node).setStyle("-fx-text-fill: black; -fx-font-weight: bold; -fx-font-size: 13px;");
                    }
                });

                // テキストのスタイルも設定
                root.lookupAll(".text").forEach(node -> {
                    if (node instanceof Text) {
                        ((Text) node).setStyle("-fx-fill: black; -fx-font-weight: bold;");
                    }
                });
            });

            skyPlotStage.setScene(scene);

            // ウィンドウのサイズを設定
            skyPlotStage.setResizable(true);
            skyPlotStage.setMinWidth(800);
            skyPlotStage.setMinHeight(900);

            // ウィンドウを閉じたときの処理
            skyPlotStage.setOnCloseRequest(event -> {
                // SkyPlotControllerのクリーンアップ
                if (skyPlotController != null) {
                    skyPlotController.cleanup();
                }
                skyPlotStage = null;
                skyPlotController = null;
            });

            skyPlotStage.show();

        } catch (IOException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "エラー", "Sky Plotウィンドウの表示に失敗しました。\n" + e.getMessage());
        }
    }

    /**
     * 精度データをリセットする
     */
    private void resetAccuracyData() {
        // Clears the RMS window so old positions do not mix with new ones, and resets the labels
        // on the JavaFX thread.
        recentSamples.clear();
        Platform.runLater(() -> {
            pdopLabel.setText("N/A");
            hdopLabel.setText("N/A");
            vdopLabel.setText("N/A");
            horizontalRmsLabel.setText("N/A");
            verticalRmsLabel.setText("N/A");
        });
    }

    private static class PositionSample {
        double x, y, h;
        /**
         * Set when the sample is created and not read by the RMS calculation.
         */
        long timestamp;

        public PositionSample(double x, double y, double h) {
            this.x = x;
            this.y = y;
            this.h = h;
            this.timestamp = System.currentTimeMillis();
        }
    }

    @FXML
    protected void onDownloadParametersButtonClick() {
        // 現在のステージを取得
        Stage stage = (Stage) connectButton.getScene().getWindow();

        // ParameterDownloaderのインスタンスを作成
        ParameterDownloader downloader = new ParameterDownloader();

        // 手動ダウンロードを実行
        downloader.manualDownload(stage, () -> {
            // ダウンロード完了後の処理
            try {
                ParameterManager.loadParameters();
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("再読み込み完了");
                    alert.setHeaderText("パラメータファイルを再読み込みしました");
                    alert.setContentText("geoid.txt と semidyna.txt を正常に読み込みました。");
                    alert.showAndWait();
                });
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("エラー");
                    alert.setHeaderText("パラメータファイルの読み込みに失敗しました");
                    alert.setContentText(e.getMessage());
                    alert.showAndWait();
                });
            }
        });
    }

    // 通常の情報メッセージ用
    private void showInfo(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("情報");
        alert.setHeaderText(null); // ヘッダーを非表示にしてダイアログを簡潔に
        alert.setContentText(message);
        alert.showAndWait();
    }

    // 警告メッセージ用
    private void showWarning(String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("警告");
        alert.setHeaderText(null); // ヘッダーを非表示にしてダイアログを簡潔に
        alert.setContentText(message);
        alert.showAndWait();
    }

    // エラーメッセージ用
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("エラー");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
