package jp.evdarix.kabuto.orbisnet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.FileChooser;

public class MlrtkController implements Initializable {
 // ==========================================
    // FXMLコンポーネント
    // ==========================================
    
    // テキスト入力フィールド
    @FXML private TextField xCoordField;
    @FXML private TextField yCoordField;
    
    // 描画エリア
    @FXML public Canvas backgroundCanvas;
    @FXML public Canvas trajectoryCanvas;
    @FXML public Canvas trackingCanvas;
    @FXML public Canvas overlayCanvas;
    @FXML public Canvas verticalCanvas; // イメージプロット用
    
    // コントロール類
    @FXML private CheckBox convertTermCheckbox;
    @FXML private Label nearestLabel;
    
    @FXML private Button saveCoordinateButton;
    @FXML private Label currentLatLabel;
    @FXML private Label currentLonLabel;
    @FXML private Label currentEllipsoidHLabel;
    @FXML private Label currentFixQualityDisplayLabel;
    @FXML private Label rawNmeaLabel;
    
    @FXML private TextField correctionCxField;
    @FXML private TextField correctionCyField;
    @FXML private TextField correctionChField;
    
    @FXML private Pane graphicPane;
    @FXML private ImageView welcomeImageView;
    
    // ==========================================
    // 状態管理フラグ
    // ==========================================
    
    private boolean trajectoryMode = false;
    
	@FXML private VBox satelliteDashboard;
	@FXML private Label lblCurrentSite;
    
    // UBXログ出力用
    private FileOutputStream ubxOutputStream;
    private boolean isUbxLogging = false;
    private SiteManager siteManager;
    private String currentSite = "NO.1"; // デフォルト
   
    
    // ==========================================
    // 座標変換・データ関連
    // ==========================================
    
    private double scaleX = 1.0;
    private double scaleY = 1.0;
    private double offsetX = 0.0;
    private double offsetY = 0.0;
    
    private double localDx = 0.0;
    private double localDy = 0.0;
    private double localDh = 0.0;
    
    public static double bhdd;
    public static double lldd;
    public static double geoidval;
    public static double JGD2011H;
    public static int selectedKei;
    public static double antennaHeight;
    
    private int kon2gen = 0; // 0:世界測地系, 1:日本測地系
    
    private Circle previousPoint = null;
    
 // BL2XY, XY2BL のインスタンス
    private BL2XY bl2xyConverter;
    private XY2BL xy2blConverter;
    
    private double currentLatitude = 0.0;
    private double currentLongitude = 0.0;
    private double currentEllipsoidHeight = 0.0;
    private int currentFixQuality = 0;

    // グラフ描画範囲
    private double plotMinX, plotMaxX, plotMinY, plotMaxY;

    // 基準点リストとその描画ノード
    private List<ReferencePoint> referencePoints = new ArrayList<>();
    private final List<Node> referencePointGraphics = new ArrayList<>();
    private double currentX = 0.0; // 現在のX座標（プロット用）
    private double currentY = 0.0; // 現在のY座標（プロット用）

    // 軌跡プロット用の最後のポインター座標
    private GraphicsContext trajGc;
    private double lastX, lastY;

    private final Preferences prefs = Preferences.userNodeForPackage(MlrtkController.class);

    private GraphicsContext overlayGc;

    // 現在位置を描画するかどうかのフラグ
    private boolean shouldDrawCurrentPoint = false;

    // NMEAデータが利用可能であることを示すフラグ
    private boolean isNmeaDataAvailable = false;

    // 軌跡記録用リスト
    private List<ReferencePoint> trajectoryPoints = new ArrayList<>(); // ReferencePointクラスを軌跡点としても流用
    private boolean isTrajectoryRecording = false;
	
	private boolean isVerticalTracking = false; // 垂直追従モード用

    
    private DualLogger dualLogger; //ロガー

    @FXML
    private void onLoadReferenceFileButtonClick() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Reference Point File");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSVファイル", "*.csv"),
                new FileChooser.ExtensionFilter("テキストファイル", "*.txt"),
                new FileChooser.ExtensionFilter("すべてのファイル", "*.*")
        );
        File selectedFile = fileChooser.showOpenDialog(saveCoordinateButton.getScene().getWindow());
        if (selectedFile != null) {
            // The old points are cleared before the file is opened, so a read error leaves the
            // list empty, or holding only the rows parsed before the failure.
            referencePoints.clear();

            try (BufferedReader reader = new BufferedReader(new FileReader(selectedFile))) {
                String line;
                boolean isFirstLine = true;
                // The first line is skipped as a header. Rows with fewer than four comma-separated
                // fields are ignored, and a bad number in any field aborts the whole load through
                // the catch below.
                while ((line = reader.readLine()) != null) {
                    if (isFirstLine) {
                        isFirstLine = false;
                        continue;
                    }
                    String[] tokens = line.split(",");
                    if (tokens.length >= 4) {
                        String no = tokens[0].trim();
                        double x = Double.parseDouble(tokens[1].trim());
                        double y = Double.parseDouble(tokens[2].trim());
                        double h = Double.parseDouble(tokens[3].trim());

                        // XY2BLを使用して経緯度を計算（系番号は現在選択されている系を使用）
                        xy2blConverter.keidoKeisan(x, y, selectedKei);

                        referencePoints.add(new ReferencePoint(no, x, y, h));
                    }
                }

                autoAdjustPlotRange(referencePoints);
                updateReferencePointDisplay();
				
				 // 座標読み込みで画像を消す処理
				if (welcomeImageView != null) {
					welcomeImageView.setVisible(false);
				} else {
					System.err.println("画像がまだ作成されていません。");
				}

                // 他のONモードは解除してBASEモードに設定
                this.isTrajectoryRecording = false;
                this.isVerticalTracking = false;

                // グラフィック類の表示/非表示設定
                backgroundCanvas.setVisible(true);
                trajectoryCanvas.setVisible(true);
                overlayCanvas.setVisible(true);

                // 衛星ダッシュボードを非表示
                satelliteDashboard.setVisible(false);
                satelliteDashboard.setManaged(false); // 使用領域を開放

         // オーバーレイは常に表示状態を維持（点を表示させるため）
                overlayCanvas.setVisible(true);
                
                // Paneを「表示」状態にする
                graphicPane.setVisible(true); 
                graphicPane.setManaged(true); // レイアウトに参加させる

                // Canvasのレイヤー管理
                trackingCanvas.setVisible(false);
                verticalCanvas.setVisible(false);

                // Webサーバーに座標リストをセット
                if (SimpleHttpServer.isStarted()) {
                    SimpleHttpServer.setReferencePoints(referencePoints, xy2blConverter, selectedKei);
                }

            } catch (IOException | NumberFormatException e) {
                showErrorDialog("ファイル読み込みエラー", "ファイルを読み取る際にエラーが発生しました:\n" + e.getMessage());
            }
        }
    }

    private void updateTransformParameters() {
        // 現在位置を常に表示範囲の中心とする

        // 仮の表示範囲 (currentPosの前後10000000mに設定)
        double centerX = currentX;
        double centerY = currentY;
        double halfRange = 10000000;

        double minX = centerX - halfRange;
        double maxX = centerX + halfRange;
        double minY = centerY - halfRange;
        double maxY = centerY + halfRange;

        // スケール計算: 仮のCanvasサイズに表示範囲をフィットさせる
        scaleX = 800.0 / (maxX - minX); // 仮のCanvas幅 800px
        scaleY = 600.0 / (maxY - minY); // 仮のCanvas高さ 600px

        // 座標の原点補正 (直交座標からCanvas座標への変換)
        offsetX = -minX * scaleX;
        offsetY = -minY * scaleY;
    }

    private double calculateDistance(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    private void updateNearestReferenceLabel(double ggaX, double ggaY) {
        if (referencePoints == null || referencePoints.isEmpty()) {
            return; // データがない場合は何もしない
        }

        ReferencePoint nearest = null;
        // Ties keep the earlier point, because the comparison is strict.
        double minDistance = Double.MAX_VALUE;

        for (ReferencePoint rp : referencePoints) {
            double distance = calculateDistance(ggaX, ggaY, rp.x, rp.y);

            if (distance < minDistance) {
                minDistance = distance;
                nearest = rp;
            }
        }

        if (nearest != null) {
            String text = String.format("最も近い基準点: %s（距離: %.2f m）", nearest.no, minDistance);

            // ラベルをまだ作成していなければ作成して配置
            if (nearestLabel == null) {
                nearestLabel = new Label();
                // 固定位置にラベルを配置
                nearestLabel.setTextFill(Color.DARKGREEN);
                nearestLabel.setStyle("-fx-font-size: 14px;");
                nearestLabel.setLayoutX(50);
                nearestLabel.setLayoutY(10);
                graphicPane.getChildren().add(nearestLabel);
            }

            nearestLabel.setText(text);
        }
    }

    private void showErrorDialog(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    // ==================================================================
    // プロットロジック
    // ==================================================================

    private boolean hasValidFix() {
        return currentFixQuality >= 1; // 1 (Single/RTK Fixなど) 以上
    }

    // 座標変換とグラフ再描画
	private void fitToView() {
		// With no reference points the view falls back to an identity transform, one pixel per
		// unit with no offset, before redrawing.
		if (referencePoints.isEmpty()) {
			// 初期位置
			offsetX = 0;
			offsetY = 0;
			scaleX = 1.0;
			scaleY = 1.0;
			redraw(); // 再描画
			return;
		}

		// 1. 基準点リストからXY座標の最小値・最大値を取得
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

		for (ReferencePoint rp : referencePoints) {
			if (rp.x < minX)
				minX = rp.x;
			if (rp.x > maxX)
				maxX = rp.x;
			if (rp.y < minY)
				minY = rp.y;
			if (rp.y > maxY)
				maxY = rp.y;
		}

		// 2. 現在のPaneのサイズを取得
		double w = graphicPane.getWidth();
		double h = graphicPane.getHeight();
		double padding = 20.0; // 20ピクセルの余白

		// 3. 必要なスケールを計算
		double dataWidth = maxX - minX;
		double dataHeight = maxY - minY;

		// データの幅が0の場合（横線・縦線など、X座標またはY座標が一定の場合）の対策
		if (dataWidth < 10)
			dataWidth = 10; // 最低10mの視野を確保
		if (dataHeight < 10)
			dataHeight = 10;

		// Paneのサイズに対する倍率を計算 (余白を考慮)
		double pxPerMeterX = (w - padding * 2) / dataWidth;
		double pxPerMeterY = (h - padding * 2) / dataHeight;

		// 縦横比維持のため、XYで小さい方の倍率を採用
		double newScale = Math.min(pxPerMeterX, pxPerMeterY);

		// 大きすぎる場合のリミッター
		double maxAllowedScale = 2.0;
		// Because dataWidth and dataHeight were raised to at least 10 just above, the zero checks
		// never fire here; only a scale above 2.0 px per metre resets it to 0.5. For example, two
		// points 4 m apart on an 800 px pane give (800 - 40) / 10 = 76, which is capped down to
		// 0.5.
		if (dataWidth == 0 || dataHeight == 0 || newScale > maxAllowedScale)
			newScale = 0.5; // データが点だけの時は見やすい倍率に設定

		// 4. グローバル変数を更新
		this.scaleX = newScale;
		this.scaleY = newScale;

		// 5. 中心合わせ (データの中心が画面の中心に来るように)
		double centerX = (minX + maxX) / 2.0;
		double centerY = (minY + maxY) / 2.0;

		// 画面の中心座標からデータの中心座標を引く
		this.offsetX = (w / 2.0) - (centerY * newScale);
		this.offsetY = (h / 2.0) - (centerX * newScale);

		// 6. 再描画
		redraw();
	}

    public void plotPoint(double currentLat, double currentLon, int fixQuality, int coordinateSystemSelected) {
        Platform.runLater(() -> {
            currentLatLabel.setText(String.format("%.7f", currentLat));
            currentLonLabel.setText(String.format("%.7f", currentLon));
            currentFixQualityDisplayLabel.setText(getFixQualityString(fixQuality));
        });

        // 範囲外の緯度経度はプロットしない
        if (currentLat < -90 || currentLat > 90 || currentLon < -180 || currentLon > 180) {
            System.err.println("無効な緯度経度座標: Lat=" + currentLat + ", Lon=" + currentLon);
            return;
        }

        bl2xyConverter.Keiido2xy(currentLat, currentLon, selectedKei);
        double x = bl2xyConverter.x;
        double y = bl2xyConverter.y;
        // h is the ellipsoid height minus the geoid height and the antenna height, but it is not
        // passed on to the plotting calls below.
        double h = currentEllipsoidHeight - geoidval - antennaHeight;

        plotCustomPointFromLatLon(x, y, fixQuality);
        plotCurrentPointOnCanvas(x, y, fixQuality);
    }

    private String getFixQualityString(int fixQuality) {
        switch (fixQuality) {
            case 0:
                return "Invalid";
            case 1:
                return "Single";
            case 2:
                return "DGPS";
            case 3:
                return "PPS";
            case 4:
                return "Fix";
            case 5:
                return "Float";
            case 6:
                return "Estimated";
            default:
                return "Unknown";
        }
    }

    @FXML
    protected void onResetPlotButtonClick() {
        // リセットロジック
        previousPoint = null;
        // The base-station position is cleared, and the local corrections are zeroed both in
        // memory and in saved preferences so they stay cleared after a restart.
        baseLat = null;
        baseLon = null;
        xCoordField.setText("");
        yCoordField.setText("");
        
        currentLatLabel.setText("N/A");
        currentLonLabel.setText("N/A");
        currentFixQualityDisplayLabel.setText("N/A");
        
        localDx = 0.0;
        localDy = 0.0;
        localDh = 0.0;
        correctionCxField.setText("0.000");
        correctionCyField.setText("0.000");
        correctionChField.setText("0.000");
        prefs.putDouble("localDx", localDx);
        prefs.putDouble("localDy", localDy);
        prefs.putDouble("localDh", localDh);
    }

 // クラス変数：基準局の座標を記憶する
    private Double baseLat = null;
    private Double baseLon = null;
    private FileOutputStream rtcmFileOut; // RTCM保存用ストリーム
    
    private void plotCustomPointFromLatLon(double x, double y, int fixQuality) {
        if (trajectoryCanvas == null) return;

        double screenX = transformX(x);
        double screenY = transformY(y);
        Color lineColor = getColorByFixQuality(fixQuality);

        trajGc.setStroke(lineColor);
        trajGc.setLineWidth(2.0);

        // lastX and lastY start at 0.0, not NaN, so the first segment is drawn from the canvas
        // origin unless they are reset to NaN elsewhere.
        if (!Double.isNaN(lastX) && !Double.isNaN(lastY)) {
            trajGc.strokeLine(lastX, lastY, screenX, screenY);
        }

        trajGc.setFill(lineColor);
        trajGc.fillOval(screenX - 3, screenY - 3, 6, 6);

        lastX = screenX;
        lastY = screenY;
    }

    private static class GgaData {
        private final double latitude;
        private final double longitude;
        private final double ellipsoidHeight;
        private final int fixQuality;
        private final String rawSentence;

        public GgaData(double latitude, double longitude, double ellipsoidHeight, int fixQuality, String rawSentence) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.ellipsoidHeight = ellipsoidHeight;
            this.fixQuality = fixQuality;
            this.rawSentence = rawSentence;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getEllipsoidHeight() {
            return ellipsoidHeight;
        }

        public int getFixQuality() {
            return fixQuality;
        }

        public String getRawSentence() {
            return rawSentence;
        }
    }

    public void onNmeaDataReceived(String nmeaSentence) {
    	//デュアルロガー
        if (dualLogger != null && dualLogger.isLogging()) {
            dualLogger.logNmea(nmeaSentence);
        }
    	// ========== NMEA 解析と表示 ==========
    	if (nmeaSentence.startsWith("$GPGSA") || nmeaSentence.startsWith("$GNGSA")) {
    		parseGsaSentence(nmeaSentence);
    	}
    	
        if (nmeaSentence.startsWith("$GPGGA") || nmeaSentence.startsWith("$GNGGA")) {
            GgaData ggaData = parseGgaSentence(nmeaSentence);
            if (ggaData != null) {
                // This adds another listener to the checkbox on every GGA sentence that parses, so
                // the listener count grows with each fix received. Each listener only sets kon2gen
                // to 0 or 1.
                convertTermCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> {
                    if (newVal) {
                        // チェックON = 日本測地系
                        kon2gen = 1;
                    } else {
                        // チェックOFF = 世界測地系
                        kon2gen = 0;
                    }
                    });
                    
                            // All state updates and drawing for a fix run on the JavaFX
                            // application thread, because this method can be called from a serial
                            // or Bluetooth reader thread.
                            Platform.runLater(() -> {
        if (!isNmeaDataAvailable) {
            isNmeaDataAvailable = true;
        }
         
    this.currentLatitude = ggaData.getLatitude();
    this.currentLongitude = ggaData.getLongitude();
    this.currentEllipsoidHeight = ggaData.getEllipsoidHeight();
    this.currentFixQuality = ggaData.getFixQuality();

    // Label update (happens immediately for current FIX)
    currentLatLabel.setText(String.format("%.7f", ggaData.getLatitude()));
    currentLonLabel.setText(String.format("%.7f", ggaData.getLongitude()));
    currentEllipsoidHLabel.setText(String.format("%.3f", ggaData.getEllipsoidHeight()));
    rawNmeaLabel.setText(ggaData.getRawSentence());

    updateFixQualityLabel(this.currentFixQuality);
    
 // HTTPサーバーに位置情報を送信（更新）
    SimpleHttpServer.setCurrentPosition(
        this.currentLongitude,
        this.currentLatitude,
        this.currentFixQuality
    );
    
    updateCoordinatesDisplay();

    // BL2XYインスタンスを使用して計算結果を取得
    bl2xyConverter.Keiido2xy(bhdd, lldd, selectedKei);

    // 直交座標にローカル補正を加える
    currentX = bl2xyConverter.x + localDx;
    currentY = bl2xyConverter.y + localDy;
    
    // 軌跡記録中に座標をリストに追加
        if (isTrajectoryRecording) {
            // 最大記録点を制限 (90000点)
            final int MAX_POINTS = 90000;
            // Once 90000 points are stored, the oldest one is dropped before each add, giving a
            // rolling window. Removing index 0 from an ArrayList shifts every element, so each add
            // at the cap costs time proportional to the list size.
            if (trajectoryPoints.size() >= MAX_POINTS) {
                trajectoryPoints.remove(0);
            }
            // ReferencePointクラスを流用して現在の座標、Fix品質、タイムスタンプを記録
            trajectoryPoints.add(new ReferencePoint(currentX, currentY, JGD2011H, currentFixQuality, System.currentTimeMillis()));
        }
    
      updatePositionAccuracy(currentX, currentY, JGD2011H);

            // *** プロット範囲の更新 ***
            // 1. プロットが初期化されていない場合に現在位置を中心に範囲を設定
            if (Double.isNaN(plotMinX)) {
                plotMinX = currentX - 100; // 100m前後
                plotMaxX = currentX + 100;
                plotMinY = currentY - 100;
                plotMaxY = currentY + 100;
                updateReferencePointDisplay(); // 新しい範囲で基準点を再描画
                updateCurrentPoint(currentX, currentY); // 現在位置も描画
                shouldDrawCurrentPoint = true;
            }
          
            
            // 2. 座標取得ボタンの有効化
            if (currentFixQuality == 4 || currentFixQuality == 5) { // RTK FixまたはFloat
                saveCoordinateButton.setDisable(false); // 座標取得を有効化
            } else {
                saveCoordinateButton.setDisable(false); // RTK Fix以外でも値があれば有効化
            }
    
        	// 3. 現在位置の描画
        	if (trajectoryMode) {
        		// 軌跡追従モード：前回の点と現在の点を線で結ぶ
        		if (!Double.isNaN(lastX) && !Double.isNaN(lastY)) {
        			trajGc.setStroke(Color.ORANGE);
        			trajGc.setLineWidth(1.5);
        			// Pane X comes from the Y coordinate and pane Y from X, following the survey
        			// convention that X points north.
        			double currentPaneX = convertYToPane(currentY);
        			double currentPaneY = convertXToPane(currentX);      
        			double lastPaneX = convertYToPane(lastY);
        			double lastPaneY = convertXToPane(lastX);
        			trajGc.strokeLine(lastPaneX, lastPaneY, currentPaneX, currentPaneY);
        		}
        		lastX = currentX;
        		lastY = currentY;
        	} else if (shouldDrawCurrentPoint) {
        		updateCurrentPoint(currentX, currentY);
        	} else {
        		// その他のモードでも現在位置を更新（オーバーレイに表示）
        		updateCurrentPoint(currentX, currentY);
        	}
        	
        	 // ダッシュボードの数値も更新（緯度、経度、高さを渡す）
            updateDashboardPosition(bhdd, lldd, JGD2011H);
    });
} else {
    System.err.println("ERROR: parseGgaSentence returned null for: " + nmeaSentence);
    System.err.println("Incomplete GGA sentence received by BluetoothSerialService: " + nmeaSentence);
}
}

        // --- GSV (Satellite health) ---
        if (nmeaSentence.startsWith("$GPGSV") || nmeaSentence.startsWith("$GLGSV") ||
            nmeaSentence.startsWith("$GAGSV") || nmeaSentence.startsWith("$GBGSV") ||
            nmeaSentence.startsWith("$GQGSV") || nmeaSentence.startsWith("$GNGSV")) {
            parseGsvSentence(nmeaSentence);
        }
    }
    
    /**
     * UBXデータを受信して書き出す（byte[]用）
     */
    public void onUbxDataReceived(byte[] ubxData) {
    	//デュアルロガー
        if (dualLogger != null && dualLogger.isLogging()) {
            dualLogger.logUbx(ubxData);
        }
        if (isUbxLogging && ubxOutputStream != null) {
            writeUbxData(ubxData);
        }
    }

    /**
     * UBXデータを受信してロガーに渡す（byte[], offset, lengthバージョン）
     */
    public void onUbxDataReceived(byte[] buffer, int offset, int length) {
    	// This overload forwards the whole buffer and ignores offset and length, and it does not
    	// write to the UBX file stream.
    	if (dualLogger != null && dualLogger.isLogging()) {
    		dualLogger.logUbx(buffer);
    	}
    }

    private void saveRtcmToFile(byte[] data) {
        try {
            if (rtcmFileOut == null) {
                // 拠点名とファイル名で開始
                String currentSite = lblCurrentSite.getText().replace("選択中: ", "");
                Path siteDir = siteManager.getSiteFolder(currentSite);
                String time = new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date());
                File file = new File(siteDir.toFile(), "RTCM_" + time + ".rtcm");
                // The stream is opened once, in append mode, and then reused until
                // stopRtcmLogging. Because the file name has minute resolution, a restart within
                // the same minute appends to the same file.
                rtcmFileOut = new FileOutputStream(file, true); // 追記モード
                System.out.println("RTCM保存開始: " + file.getName());
            }
            rtcmFileOut.write(data);
            // Flushing after every chunk keeps data on disk if the app stops, at the cost of one
            // flush per write.
            rtcmFileOut.flush(); // 確実に書き込むためにフラッシュ
        } catch (IOException e) {
            System.err.println("RTCM保存エラー: " + e.getMessage());
        }
    }

    private void stopRtcmLogging() {
        if (rtcmFileOut != null) {
            try {
                rtcmFileOut.close();
                // The field is cleared only when close succeeds; if close throws, the old stream
                // stays set and later writes still go to it.
                rtcmFileOut = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @FXML
    private void onHideTrajectoryButtonClick() {
        // 軌跡表示を隠す
        trajectoryMode = false;
        trajectoryCanvas.setVisible(false);
        backgroundCanvas.setVisible(true);
        updateReferencePointDisplay();
        
        // A zero X or Y is treated as no position yet, so a point lying exactly on either axis is
        // not redrawn.
        if (currentX != 0 && currentY != 0) {
            plotCurrentPointOnCanvas(currentX, currentY, currentFixQuality);
        }
    }

    private void plotCurrentPointOnCanvas(double x, double y, int fixQuality) {
		double screenX = transformX(x);
		double screenY = transformY(y);

		// Fix品質に応じた色を取得
		Color color = getColorByFixQuality(fixQuality);

		// 1. トラッキングモード時の軌跡描画 (トラジェクトリCanvas)
		if (trajectoryMode) {
			trajGc.setStroke(color);
			trajGc.setLineWidth(1.0); // 線を細く
			if (!Double.isNaN(lastX) && !Double.isNaN(lastY)) {
				trajGc.strokeLine(lastX, lastY, screenX, screenY);
			}
			trajGc.setFill(color);
			trajGc.fillOval(screenX - 2, screenY - 2, 4, 4);
			lastX = screenX;
			lastY = screenY;
		}

		// 2. オーバーレイへの現在位置描画 (すべてのモードで常に実行)
		// オーバーレイの全消去
		overlayGc.clearRect(0, 0, overlayCanvas.getWidth(), overlayCanvas.getHeight());

		// 3. 色の設定は常に実行
		overlayGc.setFill(color);

		// 4. 描画モードに応じてオーバーレイに表示を切り替え
		if (trajectoryMode) {
			// トラッキングモード: 小さめの「点」を描画
			overlayGc.fillOval(screenX - 3, screenY - 3, 6, 6);
		} else if (!referencePointGraphics.isEmpty()) {
			// 基準点モード: 大きめの「点」を描画
			// 既存の現在位置インジケータを一度クリアして再描画
			overlayGc.clearRect(0, 0, overlayCanvas.getWidth(), overlayCanvas.getHeight());
			overlayGc.setFill(color);
			overlayGc.fillOval(screenX - 6, screenY - 6, 12, 12); // 12x12の点
		} else {
			// チェックモード: 視認性の高いアイコン (円) を描画 (12x12)
			overlayGc.fillOval(screenX - 6, screenY - 6, 12, 12);

			// 最寄りの基準点と距離計算
			updateNearestReferenceLabel(x, y);
		}
	}
    
    
}
