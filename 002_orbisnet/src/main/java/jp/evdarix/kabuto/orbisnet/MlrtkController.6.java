package jp.evdarix.kabuto.orbisnet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Duration;

public class MlrtkController implements Initializable {

    @FXML private Button startLogButton;
    @FXML public Canvas backgroundCanvas;
    @FXML public Canvas trajectoryCanvas;
    @FXML public Canvas overlayCanvas;

    // UI Elements
    @FXML private Label welcomeText;
    @FXML private Button connectButton;
    @FXML private Button disconnectButton;
    @FXML private Label bluetoothStatusLabel;
    @FXML private ComboBox<String> comPortComboBox;
    @FXML private Button loadPortsButton;
    @FXML private ComboBox<NtripConfig> ntripInfoComboBox;
    @FXML private Button loadNtripServersButton;
    @FXML private TextField ntripUrlInput;
    @FXML private TextField ntripPortInput;
    @FXML private TextField ntripMountPointInput;
    @FXML private TextField ntripUsernameInput;
    @FXML private TextField ntripPasswordInput;
    @FXML private Button saveNtripButton;
    @FXML private Button connectNtripButton;
    @FXML private Label ntripStatusLabel; 

    @FXML private TextField correctionCxField;
    @FXML private TextField correctionCyField;
    @FXML private TextField correctionChField;

    @FXML private Pane graphicPane;   // FXMLのfx:id="graphicPane"と一致させる

    @FXML private javafx.scene.image.ImageView welcomeImageView;

    
    private double scaleX = 1.0;
    private double scaleY = 1.0;
    private double offsetX = 0.0; // Y座標の原点に対応するPaneX
    private double offsetY = 0.0; // X座標の原点に対応するPaneY

    private double localDx = 0.0; 
    private double localDy = 0.0; 
    private double localDh = 0.0; 
    public static int selectedKei;

    // Bluetooth Service
    private BluetoothSerialService bluetoothService;
    private XY2BL xy2blConverter; // 座標変換クラスの参照を保持

    // 描画範囲の定義
    private double plotMinX;
    private double plotMaxX;
    private double plotMinY;
    private double plotMaxY;

    // 参照網データ
    private List<ReferencePoint> referencePoints = new ArrayList<>();

    private final List<Node> referencePointGraphics = new ArrayList<>();

    private double currentX = 0.0;
    private double currentY = 0.0;

    private Text xAxisLabel = null;
    private Text yAxisLabel = null;

    private final Preferences prefs = Preferences.userNodeForPackage(MlrtkController.class);

    @FXML
    private SplitPane mainSplitPane;

    private GraphicsContext bgGc;

    private boolean shouldDrawCurrentPoint = false;

    private boolean isNmeaDataAvailable = false;

    // 軌跡記録中フラグ
    private boolean isTrajectoryRecording = false;


/**
 * 全てのキャンバスを再描画するメイン関数。
 */
private void redraw() {
    // 記録中は背景と軌跡をクリアし、Overlayのみを描画
    if (isTrajectoryRecording) {
        backgroundCanvas.getGraphicsContext2D().clearRect(0, 0, backgroundCanvas.getWidth(), backgroundCanvas.getHeight());
        trajectoryCanvas.getGraphicsContext2D().clearRect(0, 0, trajectoryCanvas.getWidth(), trajectoryCanvas.getHeight());
    }
    // 参照網がある場合のみ、背景と軌跡をクリアして再描画
    else if (!referencePoints.isEmpty()) {
        // ===== 背景キャンバスの再描画 =====
        backgroundCanvas.getGraphicsContext2D().clearRect(0, 0, backgroundCanvas.getWidth(), backgroundCanvas.getHeight());
        drawBackground(backgroundCanvas.getGraphicsContext2D());

        // ===== 軌跡キャンバスの再描画 =====
        trajectoryCanvas.getGraphicsContext2D().clearRect(0, 0, trajectoryCanvas.getWidth(), trajectoryCanvas.getHeight());
        drawTrajectoryAndReference(trajectoryCanvas.getGraphicsContext2D());
    }

    // ===== オーバーレイキャンバスの再描画 (常に現在データを描画) =====
    overlayCanvas.getGraphicsContext2D().clearRect(0, 0, overlayCanvas.getWidth(), overlayCanvas.getHeight());
    drawOverlay(overlayCanvas.getGraphicsContext2D());
}

    private void drawTrajectoryAndReference(GraphicsContext gc) {
        if (referencePoints == null || referencePoints.isEmpty()) return;

        gc.setFont(Font.font("Arial", 10));
        for (ReferencePoint rp : referencePoints) {
            // Easting (y) becomes the horizontal pixel and negated northing (-x) becomes the
            // vertical one. This matches the min/max handling in autoAdjustPlotRange.
            double px = transformY(rp.y);
            double py = transformX(-rp.x);

            // 参照点マーカー (青)
            gc.setFill(Color.BLUE);
            double pointSize = 8;
            gc.fillOval(px - pointSize / 2, py - pointSize / 2, pointSize, pointSize); 

            // 参照点ラベル
            gc.setFill(Color.BLACK);
            gc.fillText(rp.no, px + pointSize / 2 + 5, py + pointSize / 2); 
        }
    }
    /**
     * 地図背景描画 (グリッド) + 動的な半透明円
     */
    private void drawBackground(GraphicsContext gc) {
        double w = gc.getCanvas().getWidth();
        double h = gc.getCanvas().getHeight();
        gc.clearRect(0, 0, w, h);

        // --- 1. グリッド線の動的な間隔設定とスケール ---
        double gridMeterSpacing; // グリッド線の間隔（メートル単位）

        // The grid spacing follows the zoom. For example, scaleX 1.0 gives 10 m lines (10 px
        // apart), and scaleX 0.05 gives 100 m lines (5 px apart).
        if (scaleX > 2.0) { // 2px/m より大きい (ズームイン)
            gridMeterSpacing = 5.0; // 5m間隔
        } else if (scaleX > 0.5) { // 0.5px/m より大きい
            gridMeterSpacing = 10.0;
        } else if (scaleX > 0.1) { // 0.1px/m より大きい
            gridMeterSpacing = 50.0;
        } else { // スケールが小さい (ズームアウト)
            gridMeterSpacing = 100.0;
        }

        // --- 2. グリッド線の描画 (動的な間隔で実行) ---
        gc.setStroke(Color.LIGHTGRAY);
        gc.setLineWidth(1.0);

        // X方向 (Y座標 / width) の縦線 (東西方向)
        double startY = Math.floor(-offsetX / scaleX / gridMeterSpacing) * gridMeterSpacing;
        
        // 描画範囲外の線を回避しつつ、表示されるピクセル幅から必要な線を求める
        for (double y = startY; ; y += gridMeterSpacing) {
            double px = transformY(y); 
            
            // Lines are kept up to two grid spacings past either edge, so partially visible lines
            // are still drawn.
            if (px > w + 2 * gridMeterSpacing * scaleX) {
                break;
            }
            if (px >= 0 - 2 * gridMeterSpacing * scaleX) {
                gc.strokeLine(px, 0, px, h); 
            }
        }
        
        // Y方向 (X座標 / height) の横線 (南北方向)
        double startX = Math.floor(-offsetY / scaleY / gridMeterSpacing) * gridMeterSpacing;
        
        // This has the same structure as the vertical-line loop, but in scaleY and offsetY. It
        // also relies only on the break to end.
        for (double x = startX; ; x += gridMeterSpacing) {
            double py = transformX(x); 
            
            if (py > h + 2 * gridMeterSpacing * scaleY) {
                break;
            }
            if (py >= 0 - 2 * gridMeterSpacing * scaleY) {
                gc.strokeLine(0, py, w, py); 
            }
        }
        
        // --- 3. 動的な半透明円の描画 (記録中のみ、現在地中心) ---
        if (isTrajectoryRecording && isNmeaDataAvailable) {
            double centerX = transformY(currentY); // 現在地のピクセル座標
            double centerY = transformX(-currentX);
            
            gc.setStroke(Color.web("#808080", 0.7)); 
            gc.setLineWidth(1.0);

            // Rings are drawn every 5 mm of radius. At scaleX 10 that is 0.05 px per ring, so
            // reaching the 1.5 cutoff on a 900 px wide canvas (600 px) takes about 12,000
            // strokeOval calls.
            double radiusMeterStep = 0.005; // 5mm間隔
            // This bound alone can be very large when zoomed out. For example, width 800 at scaleX
            // 0.1 gives 4000 m, or 800,000 steps, so the pixel break below is what normally stops
            // the loop.
            double maxRadiusMeters = gc.getCanvas().getWidth() / scaleX / 2.0; // 画面幅の半分を最大半径とする

            for (double r_m = radiusMeterStep; r_m < maxRadiusMeters; r_m += radiusMeterStep) {
                double r_px = r_m * scaleX;
                double x = centerX - r_px;
                double y = centerY - r_px;
                double diameter = 2 * r_px;

                gc.strokeOval(x, y, diameter, diameter);
                // 最大円が画面外になったら終了
                if (r_px > Math.max(gc.getCanvas().getWidth(), gc.getCanvas().getHeight()) / 1.5) break; 
            }
        }
    }

    /**
     * 軌跡描画用（現状は塗り色の設定のみ）
     */
    private void drawTrajectory(GraphicsContext gc) {
        gc.setFill(Color.BLUE);
    }

    /**
     * 最新の座標に赤い点を描画
     */
    private void drawOverlay(GraphicsContext gc) {
        double w = gc.getCanvas().getWidth();
        double h = gc.getCanvas().getHeight();
        // The overlay holds only the current-position dot. Clearing here means each call shows a
        // single point and leaves no trail.
        gc.clearRect(0, 0, w, h);

        if (isNmeaDataAvailable) {
            // Negating currentX matches the reference-point mapping, so the dot lands in the same
            // frame as the blue markers.
            double px = transformY(currentY); // 右手系
            double py = transformX(-currentX);
            
            gc.setFill(Color.RED);
            double pointSize = 10;
            gc.fillOval(px - pointSize / 2, py - pointSize / 2, pointSize, pointSize);
        }
    }
    public void setupImage() {
    // 初期画像を設定
    try {
        java.net.URL imageUrl = getClass().getResource("welcome_message.png");
        if (imageUrl != null) {
            javafx.scene.image.Image welcomeImage = new javafx.scene.image.Image(
                imageUrl.toExternalForm()
            );
            welcomeImageView = new javafx.scene.image.ImageView(welcomeImage);
            welcomeImageView.setFitWidth(300);
            welcomeImageView.setFitHeight(200);
            welcomeImageView.setPreserveRatio(true);
            // graphicPaneの中央に配置
            welcomeImageView.setLayoutX((graphicPane.getWidth() - welcomeImageView.getFitWidth()) / 2);
            welcomeImageView.setLayoutY((graphicPane.getHeight() - welcomeImageView.getFitHeight()) / 2);
            graphicPane.getChildren().add(welcomeImageView);
        } else {
            System.err.println("画像が見つかりません: /welcome_message.png");
        }
    } catch (Exception e) {
        e.printStackTrace();
        }
    }

    public SplitPane getMainSplitPane() {
        return mainSplitPane;
    }

    private void connectToPort(String portName) {
        if (portName != null && !portName.isEmpty()) {
            bluetoothService.setComPortName(portName);
            // Connecting blocks, so it runs on a worker thread. All control changes are posted
            // back with Platform.runLater. The preference write and startLogging, however, run on
            // this worker thread.
            new Thread(() -> {
                boolean connected = bluetoothService.connect();
                if (connected) {
                    // 接続成功時に毎回ポート名を保存する

                    prefs.put("last_com_port", portName);  // 接続に成功した直後に保存！
                    boolean logEnabled = prefs.getBoolean("logEnabled", false);
                    if (logEnabled) {
                        startLogging();
                    }
                    Platform.runLater(() -> {
                        bluetoothStatusLabel.setText("Status: Connected to " + portName);
                        connectButton.setDisable(true);
                        disconnectButton.setDisable(false);
                        loadPortsButton.setDisable(true);
                        comPortComboBox.setDisable(true);
                        welcomeText.setText("Connected to Device on " + portName);
                        connectNtripButton.setDisable(false);
                        saveNtripButton.setDisable(false);
                        ntripInfoComboBox.setDisable(false);
                        ntripUrlInput.setDisable(false);
                        ntripPortInput.setDisable(false);
                        ntripMountPointInput.setDisable(false);
                        ntripUsernameInput.setDisable(false);
                        ntripPasswordInput.setDisable(false);
                        loadNtripServersButton.setDisable(false);
                        if (ntripInfoComboBox.getSelectionModel().getSelectedItem() != null) {
                            connectNtripButton.setDisable(false);
                        }
                    });
                } else {
                    Platform.runLater(() -> {
                        bluetoothStatusLabel.setText("Status: Failed to connect to " + portName + ".");
                        connectButton.setDisable(false);
                        disconnectButton.setDisable(true);
                        loadPortsButton.setDisable(false);
                        comPortComboBox.setDisable(false);
                        // On failure the log button is disabled. The NTRIP controls are left in
                        // whatever state they had before.
                        startLogButton.setDisable(true);
                    });
                }
            }).start();
        } else {
            // A null or empty port name never starts a thread and only updates the prompt text.
            Platform.runLater(() -> welcomeText.setText("Please select a COM port first."));
        }
    }


    private void autoConnect(String portName) {
        // 接続処理のみを関数化
        connectToPort(portName); // この中で保存されるのでここでは保存不要
    }

    /**
     * 選択中のNTRIP設定をリストとJSONファイルから削除する
     */
    @FXML
    protected void onDeleteNtripButtonClick() {
        NtripConfig selectedConfig = ntripInfoComboBox.getSelectionModel().getSelectedItem();
        
        if (selectedConfig == null) {
            ntripStatusLabel.setText("削除する設定を選択してください。");
            return;
        }

        try {
            // 1. JSONファイルパスを取得
            Path configPath = Paths.get(System.getProperty("user.home"), "Documents", "ntrip_configs.json");
            if (!Files.exists(configPath)) {
                ntripStatusLabel.setText("設定ファイルが見つかりません。");
                return;
            }

            // 2. JSONファイルを読み込む
            ObjectMapper mapper = new ObjectMapper();
            List<Map<String, String>> configs = new ArrayList<>();
            
            // An existing but empty file is treated as an empty list, so the removal below finds
            // no match.
            if (Files.size(configPath) > 0) {
                configs = mapper.readValue(configPath.toFile(), new TypeReference<List<Map<String, String>>>() {});
            }

            // 3. 選択されたオブジェクトに一致する設定をリストから削除 (認証情報は比較しない)
            boolean removed = configs.removeIf(config -> 
                selectedConfig.getName().equals(config.get("name")) &&
                selectedConfig.getUrl().equals(config.get("url")) &&
                String.valueOf(selectedConfig.getPort()).equals(config.get("port")) &&
                selectedConfig.getMountPoint().equals(config.get("mountPoint"))
            );
            
            // The file is rewritten and the combo entry removed only when something matched. This
            // keeps the list and the file in step.
            if (removed) {
                // 4. JSONファイルを更新する
                mapper.writerWithDefaultPrettyPrinter().writeValue(configPath.toFile(), configs);
                
                // 5. コンボボックスのリストからもオブジェクトを削除
                ntripInfoComboBox.getItems().remove(selectedConfig);
                ntripInfoComboBox.getSelectionModel().clearSelection();
                
                ntripStatusLabel.setText("設定「" + selectedConfig + "」を削除しました。");
            } else {
                ntripStatusLabel.setText("選択された設定が見つかりませんでした。");
            }

        } catch (Exception e) {
            e.printStackTrace();
            ntripStatusLabel.setText("削除中にエラーが発生しました: " + e.getMessage());
        }
    }
    /**
     * X, Y, Hのテキストフィールドから値を読み取り、localDx, localDy, localDhに保持する
     */
    private void readCorrectionFromFields() {
        try {
            // String型からdouble型に変換
            this.localDx = Double.parseDouble(correctionCxField.getText());
            this.localDy = Double.parseDouble(correctionCyField.getText());
            this.localDh = Double.parseDouble(correctionChField.getText());
        } catch (NumberFormatException e) {
            // 数値以外の文字が入力された場合は無視する
        }
    }
    /**
     * 「地図表示」ボタンが押されたときに呼び出される
     */
    @FXML
    private void onShowMapButtonClick() {
        graphicPane.setVisible(true);
        graphicPane.setManaged(true);
        try {
            // The server is started once on fixed port 8080. Later clicks only push the current
            // points, converter and selectedKei to it.
            if (!SimpleHttpServer.isStarted()) {
                SimpleHttpServer.start(8080, referencePoints, xy2blConverter, selectedKei);
            } else {
                SimpleHttpServer.setReferencePoints(referencePoints, xy2blConverter, selectedKei);
            }
            // The browser is opened even when the server was already running. Any failure here is
            // only logged to stderr.
            java.awt.Desktop.getDesktop().browse(new java.net.URI("http://localhost:8080/map.html"));
        } catch (Exception e) {
            System.err.println("地図表示時エラー: " + e.getMessage());
        }
    }
    /**
     * 参照網の表示を準備し、graphicPaneに描画する
     */
    private void updateReferencePointDisplay() {
        if (welcomeImageView != null) {
            welcomeImageView.setVisible(false); // 画像を非表示に
        }
        double width = backgroundCanvas.getWidth();
        double height = backgroundCanvas.getHeight();

        // Before layout the canvas has no size. The method re-queues itself on the FX thread until
        // both sides are positive, and each retry runs only after the current event finishes.
        if (width <= 0 || height <= 0) {
            Platform.runLater(this::updateReferencePointDisplay); // サイズが0の場合は待つ
            return;
        }

        bgGc.clearRect(0, 0, width, height);

        if (referencePoints == null || referencePoints.isEmpty()) {
            // 参照網がない場合のデフォルトのプロット範囲
            plotMinX = -100; plotMaxX = 100; plotMinY = -100; plotMaxY = 100;
            scaleY = width / (plotMaxY - plotMinY);
            scaleX = height / (plotMaxX - plotMinX);
        } else {
            autoAdjustPlotRange(referencePoints);
        }

        drawGridLines(bgGc);
        drawReferencePoints(bgGc);
        
        // The axis labels are created and added only once. Their positions are not updated on
        // later calls, even if the canvas size changes.
        if (xAxisLabel == null && yAxisLabel == null) {
            xAxisLabel = new Text("Y →");
            xAxisLabel.setLayoutX(width - 40);
            xAxisLabel.setLayoutY(height - 10);
            xAxisLabel.setFill(Color.DARKGRAY);
            xAxisLabel.setStyle("-fx-font-size: 12px;");

            yAxisLabel = new Text("↑ X");
            yAxisLabel.setLayoutX(10);
            yAxisLabel.setLayoutY(20);
            yAxisLabel.setFill(Color.DARKGRAY);
            yAxisLabel.setStyle("-fx-font-size: 12px;");

            graphicPane.getChildren().addAll(xAxisLabel, yAxisLabel);
        }
        // This flag is set only after a full draw. The early return above never reaches it.
        shouldDrawCurrentPoint = true;
    }

    /**
     * グラフの描画範囲（Plot Area）を、読み込んだ参照網の範囲に自動的に合わせ、
     * 描画のオフセットとスケールを調整する。
     * @param points 読み込んだ参照網のリスト
     */
    private void autoAdjustPlotRange(List<ReferencePoint> points) {
        // graphicPaneのサイズを取得
        double width = graphicPane.getWidth();
        double height = graphicPane.getHeight();

        // The fallback keeps the origin at the pane centre with 0.5 px/m. If the size is 0, the
        // offsets are 0 as well.
        if (points == null || points.isEmpty() || width <= 0 || height <= 0) {
            // 点がないか、グラフサイズが無効な場合はデフォルト値を適用
            scaleX = 0.5; 
            scaleY = 0.5; 
            offsetX = width / 2;
            offsetY = height / 2;
            return;
        }

        // The extremes start at the opposite limits so the first point always replaces them.
        // Northing is negated to match the screen orientation used for drawing.
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        // 参照網（ReferencePoint）のX, Y座標の最小値・最大値を見つける
        // 注: Y座標がグラフのX軸に対応し、X座標（をマイナス）がグラフのY軸に対応
        for (ReferencePoint pt : points) {
            // 右手系の描画方式に合わせて変数の役割を逆転させる
            minY = Math.min(minY, pt.y);
            maxY = Math.max(maxY, pt.y);
            
            minX = Math.min(minX, -pt.x);
            maxX = Math.max(maxX, -pt.x);
        }

        // マージン（データ範囲の両側に余白を持たせる割合）。片側 20%
        final double marginFactor = 0.2; 
        
        // 中心座標の計算
        double centerX = (minX + maxX) / 2.0;
        double centerY = (minY + maxY) / 2.0;

        // データが存在するXとYの範囲
        double rangeX = (maxX - minX) > 0 ? (maxX - minX) : 10.0; // 範囲がない場合は最低10m確保
        double rangeY = (maxY - minY) > 0 ? (maxY - minY) : 10.0;

        // マージンを適用した最終的な必要な幅と高さ
        double requiredWidth = rangeX * (1.0 + 2.0 * marginFactor);
        double requiredHeight = rangeY * (1.0 + 2.0 * marginFactor);
        
        // --- スケール（拡大率）の決定 ---
        
        // 水平方向のスケール（Pixel/Meter）
        double scaleXNew = width / requiredHeight;
        // 垂直方向のスケール（Pixel/Meter）
        double scaleYNew = height / requiredWidth;
        
        // スケールを小さい方(より全体を含む方)に合わせる
        double finalScale = Math.min(scaleXNew, scaleYNew);

        // 拡大しすぎないよう上限を設ける
        final double maxAllowedScale = 10.0;
        // The cap at 10 px/m stops a tight cluster of points from being blown up to fill the pane.
        if (finalScale > maxAllowedScale) {
            finalScale = maxAllowedScale;
        }
        
        // --- クラスフィールドの更新 ---

        // スケールを更新 (1:1の描画を維持)
        scaleX = finalScale;
        scaleY = finalScale;

        // オフセットを更新

        offsetX = (width / 2.0) - (centerY * scaleY);
        offsetY = (height / 2.0) - (centerX * scaleX);
        
    }

    private double convertXToPane(double x) {
        // X座標
        double h = graphicPane.getHeight();
        // plotMaxX maps to 0 (top) and plotMinX maps to h (bottom). With the range -100 to 100 and
        // h 400, x = 0 gives 200.
        return (plotMaxX - x) * (h / (plotMaxX - plotMinX));
    }

    private double convertYToPane(double y) {
        // Y座標 (グラフのX軸) を横軸のペイン座標に変換
        double w = graphicPane.getWidth();
        // plotMinY maps to 0 (left) and plotMaxY maps to w. With the range -100 to 100 and w 600,
        // y = 50 gives 450.
        return (y - plotMinY) * (w / (plotMaxY - plotMinY));
    }

    /**
     * 参照点とラベルを描画する
     */
    private void drawReferencePoints(GraphicsContext gc) {
        if (referencePoints.isEmpty()) return;

        gc.setFill(Color.BLUE);
        gc.setStroke(Color.BLACK);
        
        for (ReferencePoint rp : referencePoints) {
            // --- 画面座標に変換 ---
            double px = transformY(rp.y); // NE座標のYがX軸に
            double py = transformX(rp.x); // NE座標のXがY軸に
            // -------------------------

            // 参照点マーカー
            gc.setFill(Color.BLUE);
            double pointSize = 8;
            gc.fillOval(px - pointSize / 2, py - pointSize / 2, pointSize, pointSize); 

            // 参照点ラベル
            gc.setFill(Color.BLACK);
            gc.setFont(new Font("Arial", 12));
            gc.fillText(rp.no, px + pointSize, py);
        }
    }

    /**
     * 現在地をGNSSレシーバーから取得したNE座標で更新する（描画は行わない）。
     * @param x GNSSレシーバーから取得したN座標 (m)
     * @param y GNSSレシーバーから取得したE座標 (m)
     */
    private void updateCurrentPoint(double x, double y) {
        // NE座標の更新
        currentX = x;
        currentY = y;
        // From here on the overlay and the recording rings draw the position. Nothing in this
        // method triggers a redraw.
        isNmeaDataAvailable = true;
    }

    /**
     * 参照点のグラフィックを graphicPane から取り除く
     */
    private void hideReferencePointsFromGraphicPane() {
        // Only nodes tracked in referencePointGraphics are removed. The axis labels and the
        // welcome image stay.
        graphicPane.getChildren().removeAll(referencePointGraphics); 
    }

    /**
     * graphicPaneのレイアウトが確定するのを待って、表示処理を呼び出す
     */
    private void waitForGraphicPaneSize() {
        // The pane size is polled every 100 ms with a fresh one-shot Timeline each time, until
        // both width and height are positive. The event handler runs on the FX thread.
        Timeline waitTimeline = new Timeline(new KeyFrame(Duration.millis(100), e->{
            double w = graphicPane.getWidth();
            double h = graphicPane.getHeight();
            if (w > 0 && h > 0) {
                updateReferencePointDisplay();
            } else {
                // サイズが確定していない場合は再度タイマーを仕込む
                waitForGraphicPaneSize();
            }
        }));
        waitTimeline.setCycleCount(1);
        waitTimeline.play();
    }
}
