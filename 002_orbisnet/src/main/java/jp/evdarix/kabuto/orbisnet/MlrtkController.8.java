package jp.evdarix.kabuto.orbisnet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

public class MlrtkController implements Initializable {
	// JavaFXコンポーネント（入力系）
	@FXML
	private TextField xCoordField;
	@FXML
	private TextField yCoordField;
	@FXML
	private TextField hCoordField;

	@FXML
	private ComboBox<String> coordinateSystemComboBox; // 座標系コンボボックス

	private SkyPlotController skyPlotController = null; // 衛星の位置

	@FXML
	public Canvas trajectoryCanvas;

	// Bluetooth接続関連のUI要素
	@FXML
	private Button connectButton;
	@FXML
	private Button disconnectButton;
	@FXML
	private Label bluetoothStatusLabel;
	@FXML
	private ComboBox<String> comPortComboBox; // COMポート選択用
	@FXML
	private Button loadPortsButton; // ポートを再読み込みするためのボタン

	// NTRIP接続関連のUI要素
	@FXML
	private ComboBox<NtripConfig> ntripInfoComboBox;
	@FXML
	private TextField ntripUrlInput;
	@FXML
	private TextField ntripPortInput;
	@FXML
	private TextField ntripMountPointInput;
	@FXML
	private TextField ntripUsernameInput;
	@FXML
	private TextField ntripPasswordInput;
	@FXML
	private Button connectNtripButton;
	@FXML
	private Button disconnectNtripButton;
	@FXML
	private Label ntripStatusLabel;

	// NMEAデータ表示用ラベル
	@FXML
	private Label fixQualityLabel; // "Fix Quality: Fix"などを表示

	@FXML
	private TextField antennaHeightField; // アンテナ高入力用フィールド

	@FXML
	private Label currentFixQualityDisplayLabel;

	@FXML
	private TextField correctionCxField;
	@FXML
	private TextField correctionCyField;
	@FXML
	private TextField correctionChField;
	@FXML
	private Pane graphicPane;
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
	public static int selectedKei;
	public static double antennaHeight;

	// サービスインスタンス
	private BluetoothSerialService bluetoothService;
	private NtripClient ntripClient;
	private BL2XY bl2xyConverter; // BL2XY変換クラス

	// 座標関連の変数
	private double currentLatitude = 0.0; // GGAの緯度 (十進度)
	private double currentLongitude = 0.0; // GGAの経度 (十進度)
	private double currentEllipsoidHeight = 0.0; // GGAの楕円体高 (アンテナ高が加味される前)
	private int currentFixQuality = 0; // GGAから取得したFix Quality

	// 座標リスト
	private List<ReferencePoint> referencePoints = new ArrayList<>();

	// 軌跡表示用変数
	private double currentX = 0.0;
	private double currentY = 0.0;

	private GraphicsContext trajGc;

	// 座標系を保存・読み込むための Preferences API
	private final Preferences prefs = Preferences.userNodeForPackage(MlrtkController.class);

	private DualLogger dualLogger;

	private static class GgaData {
		private final double latitude;
		private final double longitude;
		private final double ellipsoidHeight; // 楕円体高
		private final int fixQuality;
		private final String rawSentence; // 元のGGA文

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

	/**
	 * Parses a $GPGGA or $GNGGA sentence into decimal degrees, ellipsoid height and fix quality.
	 * It returns null for a blank sentence, one with fewer than 14 fields, another message type,
	 * or a non-numeric field. Empty fields become 0 instead of failing.
	 */
	private GgaData parseGgaSentence(String nmeaSentence) {
		if (nmeaSentence == null || nmeaSentence.trim().isEmpty()) {
			return null;
		}

		// チェックサムを除去 (例: *65)
		String cleanSentence = nmeaSentence.trim();
		// The part from '*' onward is the checksum. It is cut off so the last field parses as a
		// plain number.
		int checksumStartIndex = cleanSentence.indexOf('*');
		if (checksumStartIndex != -1) {
			cleanSentence = cleanSentence.substring(0, checksumStartIndex);
		}

		// ここで$GNGGAなど、先頭の部分をsplitする
		String[] parts = cleanSentence.split(",", -1);

		for (int i = 0; i < Math.min(parts.length, 5); i++) {
		}

		if (parts.length > 5) {
		}

		for (int i = Math.max(0, parts.length - 5); i < parts.length; i++) {
		}

		// Index 11 (geoid separation) is the highest index read. Requiring 14 fields rejects
		// truncated sentences before any indexing.
		if (parts.length < 14) {
			System.err.println(
					"ERROR: Incomplete GGA sentence (parts length < 14) in MlrtkController: " + nmeaSentence + " (parsed parts length: " + parts.length + ")");
			return null;
		}

		// $GNGGAの最初のフィールドをチェック
		String messageType = parts[0];
		if (!messageType.equals("$GPGGA") && !messageType.equals("$GNGGA")) {
			return null;
		}

		try {
			double latitude = parts[2].isEmpty() ? 0.0 : parseLatitude(parts[2], parts[3]);
			double longitude = parts[4].isEmpty() ? 0.0 : parseLongitude(parts[4], parts[5]);
			int fixQuality = parts[6].isEmpty() ? 0 : Integer.parseInt(parts[6]);
			double antennaAltitude = parts[9].isEmpty() ? 0.0 : Double.parseDouble(parts[9]);
			double geoidalSeparation = parts[11].isEmpty() ? 0.0 : Double.parseDouble(parts[11]);

			// U-blox F9PのGGAは、現在の高度が楕円体高からジオイド高を引いたものだとします。
			// したがって、楕円体高 = 提供された高度 + ジオイド高
			double ellipsoidHeight = antennaAltitude + geoidalSeparation;

			return new GgaData(latitude, longitude, ellipsoidHeight, fixQuality, nmeaSentence);

		} catch (NumberFormatException e) {
			System.err.println("ERROR: NumberFormatException while parsing numeric field in GGA sentence: " + nmeaSentence + " - " + e.getMessage());
			return null;
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err.println(
					"ERROR: ArrayIndexOutOfBoundsException while parsing GGA in MlrtkController: " + nmeaSentence + " - " + e.getMessage());
			return null;
		}
	}

	/**
	 * $GPGSVメッセージを解析して衛星情報を更新する HUD表示用の衛星情報を抽出するメソッド
	 */
	private void parseGsvSentence(String gsvSentence) {
		if (skyPlotController == null) {
		}

		try {
			// カンマで分割
			String[] parts = gsvSentence.split(",");

			// 最低限必要なフィールド数をチェック
			if (parts.length < 4) {
				return;
			}

			// 衛星システムを特定
			String system = getSatelliteSystem(parts[0]);

			// 可視衛星数
			int totalSatellites = Integer.parseInt(parts[3]);

			// システムごとの衛星数を更新
			String systemPrefix = getSystemPrefix(system);
			updateSatelliteCount(systemPrefix, totalSatellites);

			// 各衛星の情報を解析
			for (int i = 0; i < 4; i++) {
				// Each satellite takes four fields starting at index 4: PRN, elevation, azimuth
				// and SNR. This gives blocks at 4–7, 8–11, 12–15 and 16–19.
				int baseIndex = 4 + (i * 4);

				// 衛星情報が完全に含まれているか確認
				if (baseIndex + 3 >= parts.length) {
					break;
				}

				try {
					String prnStr = parts[baseIndex];
					String elevStr = parts[baseIndex + 1];
					String azimStr = parts[baseIndex + 2];
					// In the last block, the SNR field carries the checksum after '*'.
					String snrStr = parts[baseIndex + 3].split("\\*")[0]; // チェックサムを除去

					// 空の値をスキップ
					if (prnStr.isEmpty())
						continue;

					int prn = Integer.parseInt(prnStr);
					double elevation = elevStr.isEmpty() ? 0.0 : Double.parseDouble(elevStr);
					double azimuth = azimStr.isEmpty() ? 0.0 : Double.parseDouble(azimStr);
					double snr = snrStr.isEmpty() ? 0.0 : Double.parseDouble(snrStr);

					// The PRN is zero-padded, so GPS PRN 5 gives "GP05". IDs from different
					// systems cannot collide when they share a PRN.
					String satId = getSystemPrefix(system) + String.format("%02d", prn); // 一意のIDを生成

					skyPlotController.updateSatellite(satId, // id
							prn, // prn
							azimuth, // azimuth
							elevation, // elevation
							snr, // snr
							system, // system
							false // selected
					);
				} catch (NumberFormatException e) {
				}
			}

		} catch (Exception e) {
		}
	}

	private String getSatelliteSystem(String header) {
		// A $GN talker is mapped to GPS, so its satellites share GPS IDs and counts.
		if (header.startsWith("$GP"))
			return "GPS";
		else if (header.startsWith("$GL"))
			return "GLONASS";
		else if (header.startsWith("$GA"))
			return "Galileo";
		else if (header.startsWith("$GB"))
			return "BeiDou";
		else if (header.startsWith("$GQ"))
			return "QZSS";
		else if (header.startsWith("$GN"))
			return "GPS"; // デフォルトとしてGPSを返す
		return "Unknown";
	}

	private String getSystemPrefix(String system) {
		switch (system) {
		case "GPS":
			return "GP";
		case "GLONASS":
			return "GL";
		case "Galileo":
			return "GA";
		case "BeiDou":
			return "GB";
		case "QZSS":
			return "QZ";
		default:
			return "X";
		}
	}

	/*
	 * NMEA緯度文字列を十進度に変換するヘルパーメソッド 例: "4916.45", "N" -> 49.27416666666667
	 *
	 * @param latStr 緯度文字列
	 *
	 * @param ns "N" (北) または "S" (南)
	 *
	 * @return 十進度の緯度
	 */
	private double parseLatitude(String latStr, String ns) {
		if (latStr.isEmpty()) {
			return 0.0;
		}

		int dotIndex = latStr.indexOf(".");
		if (dotIndex == -1 || dotIndex < 2) { // . がない、または . が不正な位置にある場合
			System.err.println("Latitude parse error: Invalid format - " + latStr);
			return 0.0;
		}

		// Degrees are every digit before the last two integer digits, and the rest is minutes. For
		// example, "3539.1234" gives 35 + 39.1234/60 = 35.652057.
		double degrees = Double.parseDouble(latStr.substring(0, dotIndex - 2));
		double minutes = Double.parseDouble(latStr.substring(dotIndex - 2));
		double latitude = degrees + minutes / 60.0;

		// Any hemisphere other than "N", including an empty one, gives a negative value.
		return ns.equals("N") ? latitude : -latitude;
	}

	/*
	 * NMEA経度文字列を十進度に変換するヘルパーメソッド 例: "01302.88", "E" -> 13.048
	 *
	 * @param lonStr 経度文字列
	 *
	 * @param ew "E" (東) または "W" (西)
	 *
	 * @return 十進度の経度
	 */
	private double parseLongitude(String lonStr, String ew) {
		if (lonStr.isEmpty()) {
			return 0.0;
		}

		int dotIndex = lonStr.indexOf(".");
		// Longitude degrees may have three digits, so at least three digits must come before the
		// dot. The split is still two digits before the dot. For example, "13945.6000" gives 139 +
		// 45.6/60 = 139.76.
		if (dotIndex == -1 || dotIndex < 3) { // . がない、または . が不正な位置にある場合
			System.err.println("Longitude parse error: Invalid format - " + lonStr);
			return 0.0;
		}

		double degrees = Double.parseDouble(lonStr.substring(0, dotIndex - 2));
		double minutes = Double.parseDouble(lonStr.substring(dotIndex - 2));
		double longitude = degrees + minutes / 60.0;

		// Any hemisphere other than "E" gives a negative value.
		return ew.equals("E") ? longitude : -longitude;
	}

	/*
	 * COMポート選択ComboBoxと再読み込みボタンの初期設定を行います。
	 */
	private void setupComPortSelection() {
		loadPortsButton.setOnAction(this::onLoadPortsButtonClick);

		comPortComboBox.setOnAction(event -> {
			String selectedPort = comPortComboBox.getSelectionModel().getSelectedItem();
			if (selectedPort != null) {
				bluetoothService.setComPortName(selectedPort);
				connectButton.setDisable(false);
			} else {
				connectButton.setDisable(true);
			}
		});
	}

	private void setupBluetoothListeners() {
		// Status callbacks may arrive off the FX thread, so all control changes are posted with
		// runLater.
		bluetoothService.setOnStatusChange(status -> Platform.runLater(() -> {
			bluetoothStatusLabel.setText("Bluetooth Status: " + status);
			if ("Connected".equals(status)) {
				connectButton.setDisable(true);
				disconnectButton.setDisable(false);
				connectNtripButton.setDisable(false);
				NtripConfig selectedConfig = ntripInfoComboBox.getSelectionModel().getSelectedItem();
				if (selectedConfig != null) {
					ntripClient.setNtripConfig(selectedConfig);
					// Posting the fire() again lets this status update finish first. Connecting
					// Bluetooth then starts NTRIP for the selected profile.
					Platform.runLater(() -> connectNtripButton.fire());
				}
			} else {
				connectButton.setDisable(false);
				disconnectButton.setDisable(true);
				connectNtripButton.setDisable(true);
				disconnectNtripButton.setDisable(true);
			}
		}));
	}

	private void setupNtripClient() {
		ntripClient.setOnStatusUpdate(status -> Platform.runLater(() -> {
			ntripStatusLabel.setText("NTRIP Status: " + status);
			if (status.startsWith("NTRIP Connected")) {
				connectNtripButton.setDisable(true);
				disconnectNtripButton.setDisable(false);
			} else {
				// NTRIP connect stays enabled only while Bluetooth is connected, because
				// corrections have nowhere to go otherwise.
				connectNtripButton.setDisable(!bluetoothService.isConnected());
				disconnectNtripButton.setDisable(true);
			}
		}));

		// RTCM is forwarded to the receiver only while Bluetooth is connected. Logging is checked
		// separately, so it continues either way.
		ntripClient.setOnRtcmReceived(rtcmData -> {
			if (bluetoothService != null && bluetoothService.isConnected()) {
				try {
					bluetoothService.write(rtcmData);
				} catch (IOException e) {
					System.err.println("Bluetooth送信失敗: " + e.getMessage());
				}
			}

			// RTCMデータをDualLoggerに記録
			if (dualLogger != null && dualLogger.isLogging()) {
				dualLogger.logRtcm(rtcmData);
			}
		});
	}

	private void setupNtripListeners() {
		ntripInfoComboBox.setOnAction(event -> {
			NtripConfig selectedConfig = ntripInfoComboBox.getSelectionModel().getSelectedItem();
			if (selectedConfig != null) {
				ntripUrlInput.setText(selectedConfig.getUrl());
				ntripPortInput.setText(String.valueOf(selectedConfig.getPort()));
				ntripMountPointInput.setText(selectedConfig.getMountPoint());
				ntripUsernameInput.setText(selectedConfig.getUsername());
				ntripPasswordInput.setText(selectedConfig.getPassword());

				ntripClient.setNtripConfig(selectedConfig);

				// The connect button is enabled here only when Bluetooth is up. Otherwise it keeps
				// its current state.
				if (bluetoothService.isConnected()) {
					connectNtripButton.setDisable(false);
				}
			} else {
				connectNtripButton.setDisable(true);
			}
		});
	}

	/**
	 * Fix quality values 0–6 get a fixed label and background colour. Any other value shows as
	 * "Unknown (n)" on white.
	 */
	private void updateFixQualityLabel(int fixQuality) {
		String qualityText;
		String backgroundColor;
		switch (fixQuality) {
		case 0:
			qualityText = "Invalid";
			backgroundColor = "#FF6666";
			break;
		case 1:
			qualityText = "Single";
			backgroundColor = "#FFD700";
			break;
		case 2:
			qualityText = "DGPS";
			backgroundColor = "#0000FF";
			break;
		case 3:
			qualityText = "PPS";
			backgroundColor = "#D3D3D3";
			break;
		case 4:
			qualityText = "Fix";
			backgroundColor = "#228B22";
			break;
		case 5:
			qualityText = "Float";
			backgroundColor = "#FFA500";
			break;
		case 6:
			qualityText = "Estimated";
			backgroundColor = "#DA70D6";
			break;
		default:
			qualityText = "Unknown (" + fixQuality + ")";
			backgroundColor = "#FFFFFF";
			break;
		}

		fixQualityLabel.setText("Fix Quality: " + qualityText);
		fixQualityLabel.setTextFill(Color.BLACK);
		fixQualityLabel.setStyle("-fx-background-color: " + backgroundColor + ";");

		currentFixQualityDisplayLabel.setText(qualityText);
		currentFixQualityDisplayLabel.setTextFill(Color.BLACK);
		currentFixQualityDisplayLabel.setStyle("-fx-background-color: " + backgroundColor + ";");
	}

	private void updateCoordinatesDisplay() {
		try {
			String heightText = antennaHeightField.getText();
			if (heightText != null && !heightText.trim().isEmpty()) {
				antennaHeight = Double.parseDouble(heightText.trim());
			} else {
				// An empty field falls back to the saved "antennaHeight" preference, defaulting to
				// "0.00". The field is then refilled on the FX thread.
				String savedHeight = prefs.get("antennaHeight", "0.00");
				antennaHeight = Double.parseDouble(savedHeight);
				Platform.runLater(() -> {
					antennaHeightField.setText(savedHeight);
				});
			}
		} catch (NumberFormatException e) {
			System.err.println("Invalid antenna height input. Using 0.0. Error: " + e.getMessage());
			antennaHeight = 0.0;
			Platform.runLater(() -> {
				antennaHeightField.setText("0.00");
			});
		}

		String selectedSystemStr = coordinateSystemComboBox.getSelectionModel().getSelectedItem();
		// 0 means no zone is selected. It stays 0 for "座標系未設定" or non-numeric text.
		selectedKei = 0;

		if (selectedSystemStr != null && !selectedSystemStr.equals("座標系未設定")) {
			try {
				selectedKei = Integer.parseInt(selectedSystemStr);
			} catch (NumberFormatException e) {
				System.err.println("Invalid coordinate system selected (not a number). Error: " + e.getMessage());
			}
		}

		// A latitude or longitude of exactly 0 is treated as "no position yet". Such positions are
		// not converted, and the fields are cleared.
		if (currentLatitude == 0.0 || currentLongitude == 0.0 || selectedKei == 0) {
			Platform.runLater(() -> {
				xCoordField.setText("");
				yCoordField.setText("");
				hCoordField.setText("");
			});
			return;
		}

		try {
			// bhdd, lldd and geoidval are read right after this call, so it must run before
			// Keiido2xy and the height step.
			onMessageReceived(currentLatitude, currentLongitude, currentEllipsoidHeight, selectedKei);
			bl2xyConverter.Keiido2xy(bhdd, lldd, selectedKei);
			double x = bl2xyConverter.x;
			double y = bl2xyConverter.y;
			// Height is the ellipsoid height minus the geoid height minus the antenna height. For
			// example, 66.700 − 36.700 − 1.500 = 28.500.
			double h = (currentEllipsoidHeight - geoidval) - antennaHeight;

			// The localization offsets are added after projection, so they shift plane coordinates
			// and not latitude or longitude.
			x += localDx;
			y += localDy;
			h += localDh;

			// These are the position the canvas redraw uses. They already include the localization
			// offsets.
			currentX = x;
			currentY = y;

			final double finalX = x;
			final double finalY = y;
			final double finalH = h;

			Platform.runLater(() -> {
				// -9999.0 from the converter marks a failed conversion and is shown as "N/A".
				if (finalX != -9999.0 && finalY != -9999.0) {
					xCoordField.setText(String.format("%.3f", finalX));
					yCoordField.setText(String.format("%.3f", finalY));
					hCoordField.setText(String.format("%.3f", finalH));

					updateNearestReferenceLabel(finalX, finalY);
					plotCurrentPointOnCanvas(finalX, finalY, currentFixQuality);
				} else {
					xCoordField.setText("N/A");
					yCoordField.setText("N/A");
					hCoordField.setText("N/A");
				}
			});
		} catch (Exception e) {
			System.err.println("Error in coordinate conversion: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private Color getColorByFixQuality(int fixQuality) {
		switch (fixQuality) {
		case 1:
			return Color.YELLOW; // Single
		case 2:
			return Color.BLUE; // DGPS
		case 4:
			return Color.LIMEGREEN; // Fix
		case 5:
			return Color.ORANGE; // Float
		default:
			return Color.WHITE; // Invalid / 不明
		}
	}

	private String getColorNameByFixQuality(int fixQuality) {
		switch (fixQuality) {
		case 1:
			return "yellow";
		case 2:
			return "blue";
		case 4:
			return "limegreen";
		case 5:
			return "orange";
		default:
			// Unlisted qualities, including 0, map to "red" here. This differs from the Color
			// method above.
			return "red";
		}
	}

	/*
	 * 参照点と現在位置をキャンバスに再描画します。
	 */
	private void drawCanvasView() {
		if (trajGc == null) {
			System.err.println("trajectoryCanvas が初期化されていません。描画をスキップします。");
			return;
		}

		double width = trajectoryCanvas.getWidth();
		double height = trajectoryCanvas.getHeight();

		trajGc.setFill(Color.WHITE);
		trajGc.fillRect(0, 0, width, height);

		drawGridLines(trajGc);

		// Reference points are drawn as 8‑pixel blue dots centred on the point, with the label 5
		// pixels up and to the right.
		for (ReferencePoint rp : referencePoints) {
			double x = transformX(rp.x);
			double y = transformY(rp.y);
			trajGc.setFill(Color.BLUE);
			trajGc.fillOval(x - 4, y - 4, 8, 8);
			trajGc.setFill(Color.BLACK);
			trajGc.fillText(rp.no, x + 5, y - 5);
		}

		plotCurrentPointOnCanvas(currentX, currentY, currentFixQuality);
		updateNearestReferenceLabel(currentX, currentY);

	}

	/**
	 * A coordinate's x uses the Y scale and offset, and its y uses the X ones, so plane axes are
	 * swapped on the canvas.
	 */
	private double transformX(double x) {
		return x * scaleY + offsetY;
	}

	private double transformY(double y) {
		return y * scaleX + offsetX;
	}

	private void drawGridLines(GraphicsContext gc) {
		// Grid extent comes from graphicPane, not from the canvas size.
		double width = graphicPane.getWidth();
		double height = graphicPane.getHeight();

		gc.setStroke(Color.LIGHTGRAY);
		gc.setLineWidth(0.5);

		int spacing = 50;
		// Lines are drawn every 50 pixels, starting at 50, so no line runs along the edges.
		for (int x = spacing; x < width; x += spacing) {
			gc.strokeLine(x, 0, x, height);
		}

		for (int y = spacing; y < height; y += spacing) {
			gc.strokeLine(0, y, width, y);
		}
	}

	@FXML
	private void onLocalizationButtonClick() {
		try {
			// The displayed text is parsed. A "N/A" or empty field throws here and shows the
			// alert.
			double currentX = Double.parseDouble(xCoordField.getText());
			double currentY = Double.parseDouble(yCoordField.getText());
			double currentH = Double.parseDouble(hCoordField.getText());

			TextField xField = new TextField(String.format("%.3f", currentX));
			TextField yField = new TextField(String.format("%.3f", currentY));
			TextField hField = new TextField(String.format("%.3f", currentH));

			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.add(new Label("X Coordinate:"), 0, 0);
			grid.add(xField, 1, 0);
			grid.add(new Label("Y Coordinate:"), 0, 1);
			grid.add(yField, 1, 1);
			grid.add(new Label("H (Elevation):"), 0, 2);
			grid.add(hField, 1, 2);

			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.setTitle("Localization - Manual Edit");
			dialog.getDialogPane().setContent(grid);
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

			dialog.showAndWait().ifPresent(response -> {
				if (response == ButtonType.OK) {
					try {
						double newX = Double.parseDouble(xField.getText());
						double newY = Double.parseDouble(yField.getText());
						double newH = Double.parseDouble(hField.getText());

						// Each offset is the typed value minus the displayed value. It replaces
						// the stored offset rather than adding to it.
						localDx = newX - currentX;
						localDy = newY - currentY;
						localDh = newH - currentH;

						correctionCxField.setText(String.format("%.3f", localDx));
						correctionCyField.setText(String.format("%.3f", localDy));
						correctionChField.setText(String.format("%.3f", localDh));

						// The offsets are saved under these keys so they persist between runs.
						prefs.putDouble("localDx", localDx);
						prefs.putDouble("localDy", localDy);
						prefs.putDouble("localDh", localDh);

						xCoordField.setText(String.format("%.3f", newX));
						yCoordField.setText(String.format("%.3f", newY));
						hCoordField.setText(String.format("%.3f", newH));
					} catch (NumberFormatException ex) {
						showAlert2("Invalid Input", "数値の形式が正しくありません。");
					}
				}
			});

		} catch (NumberFormatException e) {
			showAlert2("Invalid Current Coordinates", "現在の座標が無効です。");
		}
	}

	private void showAlert2(String title, String message) {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle(title);
		alert.setContentText(message);
		alert.showAndWait();
	}

	@FXML
	private void setupCoordinateSystemComboBox() {
		ObservableList<String> coordinateSystems = FXCollections.observableArrayList();
		// Zones are offered as the strings "1" to "19". updateCoordinatesDisplay parses them back
		// to an int.
		for (int i = 1; i <= 19; i++) {
			coordinateSystems.add(String.valueOf(i));
		}

		coordinateSystemComboBox.setItems(coordinateSystems);

		if (!coordinateSystems.isEmpty()) {
			// "1" is selected by default, so a fresh start converts in zone 1 until the user
			// changes it.
			coordinateSystemComboBox.getSelectionModel().selectFirst();
		}

		// Any zone change recomputes the displayed coordinates straight away.
		coordinateSystemComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
			updateCoordinatesDisplay();
		});
	}
}
