package jp.evdarix.kabuto.orbisnet;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * NMEA/RTCMデータを受信してグラフ表示するコントローラ
 */
public class MlrtkController implements Initializable {
    
    @FXML
    private TextField licenseKeyField;
    
    @FXML
    private Button validateLicenseButton;
    
    @FXML
    private Button clearLicenseButton;  // FXMLのfx:idと一致させる
    
    @FXML
    private Label licenseStatusLabel;
    
    @FXML
    private Label licenseExpiryLabel;
    
    @FXML
    private Label licenseTypeLabel;
    
    @FXML
    private HBox expiryBox;  // 有効期限ボックス全体
    
    @FXML
    private HBox typeBox;
    
    private LicenseManager licenseManager;
    

	@FXML
	private TextField xCoordField;
	
	@FXML
	private TextField yCoordField;
	
	// RTCM解析用
	private RtcmMessageParser rtcmParser = new RtcmMessageParser();
	private Rtcm1005Parser.StationPosition baseStationPosition = null;
	// 基地局情報表示用ラベル
	@FXML
	private Label baseStationXLabel;
	@FXML
	private Label baseStationYLabel;
	@FXML
	private Label baseStationHLabel;
	@FXML
	private Label baseStationDistanceLabel;
	
	private String message;
	public static int selectedKei; // 平面直角座標系番号
    private BL2XY bl2xyConverter;
	private double currentX = 0.0;
	private double currentY = 0.0;

    // trajectory履歴を保持するリスト
    private List<ReferencePoint> trajectoryPoints = new ArrayList<>();

    // 初期の鉛直基準値 H
    private double initialHeight;
    private double verticalScaleX = 20.0; // X軸のスケール (秒 -> ピクセル)
    private double verticalOffsetX = 50.0; // X軸の原点オフセット (左端からの余白)
    private double verticalScaleY = 500.0; // Y軸のスケール (メートル -> ピクセル)
    
    // スクロールの基準となる開始時刻
    private long startTime = 0;
    
    
    //ファイルへのキャプチャーの準備
    private DualLogger dualLogger;
    // UBXデータのパケット境界を正確に判定するためのバッファ
    private final ByteArrayOutputStream ubxBuffer = new ByteArrayOutputStream();

    // NMEAデータの行末（CRLF）を正確に判定するためのバッファ
    private final StringBuilder nmeaBuffer = new StringBuilder();

    // ステートマシン: 現在UBXメッセージの途中にいるかどうか
    private boolean inUbxMessage = false;

    // ステートマシン: UBXメッセージ全体の予想される長さ（ヘッダ+ペイロード+チェックサムのバイト数）
    private int expectedLength = 0;
    
    // UBXメッセージ受信のタイムアウト用
    private long ubxStartTime = 0;
    
    
    /**
     * 確認のうえライセンスをクリアする
     */
    private void clearLicense() {
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("確認");
        confirmAlert.setHeaderText("ライセンスをクリアしますか?");
        confirmAlert.setContentText("この操作は取り消せません。\n再度アクティベートが必要になります。");
        
        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // ライセンスクリア実行
                licenseManager.clearLicense();
                
                // UIを更新
                updateLicenseStatus();
                
                showAlert(Alert.AlertType.INFORMATION, "完了", "ライセンスをクリアしました");
            }
        });
    }
    
    /**
     * デバイスIDをクリップボードにコピー
     */
    private void copyDeviceId() {
        // クリップボードにコピー
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(licenseManager.getDeviceId());
        clipboard.setContent(content);
        
        showAlert(Alert.AlertType.INFORMATION, "コピー完了", 
            "デバイスIDをクリップボードにコピーしました");
    }
    

    
    /**
     * ライセンス状態を更新
     */
    private void updateLicenseStatus() {
        if (licenseManager.isLicenseStored()) {
            // ライセンスが存在する場合、ストレージから直接表示
            String licenseKey = licenseManager.getStoredLicenseKey();
            licenseKeyField.setText(licenseKey);
            licenseKeyField.setDisable(true);
            
            // バックグラウンドで検証
            Task<LicenseManager.LicenseResult> task = new Task<LicenseManager.LicenseResult>() {
                @Override
                protected LicenseManager.LicenseResult call() {
                    return licenseManager.verifyLicense();
                }
            };
            
            task.setOnSucceeded(event -> {
                LicenseManager.LicenseResult result = task.getValue();
                if (result.success) {
                    licenseStatusLabel.setText("ライセンス認証済み");
                    licenseStatusLabel.setStyle("-fx-text-fill: #4CAF50; -fx-font-weight: bold;");
                    
                    // 有効期限表示
                    if (licenseExpiryLabel != null && expiryBox != null) {
                        licenseExpiryLabel.setText(result.getExpiryDateString());
                        expiryBox.setVisible(true);
                        expiryBox.setManaged(true);
                    }
                    
                    // ライセンス種別表示
                    if (licenseTypeLabel != null && typeBox != null) {
                        licenseTypeLabel.setText(result.getLicenseTypeName());
                        typeBox.setVisible(true);
                        typeBox.setManaged(true);
                    }
                    
                    // ボタン表示制御
                    if (validateLicenseButton != null) validateLicenseButton.setVisible(false);
                    if (clearLicenseButton != null) clearLicenseButton.setVisible(true);
                    
                } else {
                    licenseStatusLabel.setText(result.message);
                    licenseStatusLabel.setStyle("-fx-text-fill: #f44336; -fx-font-weight: bold;");
                    
                    // 有効期限・種別表示を非表示
                    if (expiryBox != null) {
                        expiryBox.setVisible(false);
                        expiryBox.setManaged(false);
                    }
                    if (typeBox != null) {
                        typeBox.setVisible(false);
                        typeBox.setManaged(false);
                    }
                    
                    if (validateLicenseButton != null) validateLicenseButton.setVisible(true);
                    if (clearLicenseButton != null) clearLicenseButton.setVisible(false);
                }
            });
            
            new Thread(task).start();
            
        } else {
            licenseStatusLabel.setText("ライセンス未認証");
            licenseStatusLabel.setStyle("-fx-text-fill: #f44336; -fx-font-weight: bold;");
            
            // 有効期限・種別表示を非表示
            if (expiryBox != null) {
                expiryBox.setVisible(false);
                expiryBox.setManaged(false);
            }
            if (typeBox != null) {
                typeBox.setVisible(false);
                typeBox.setManaged(false);
            }
            
            licenseKeyField.setDisable(false);
            licenseKeyField.clear();
            
            if (validateLicenseButton != null) validateLicenseButton.setVisible(true);
            if (clearLicenseButton != null) clearLicenseButton.setVisible(false);
        }
    }
    
    /**
     * ★ライセンスが有効かチェック
     */
    public boolean isLicenseValid() {
        if (!licenseManager.isLicenseStored()) {
            return false;
        }
        
        // 同期で検証
        LicenseManager.LicenseResult result = licenseManager.verifyLicense();
        return result.success;
    }
    
    /**
     * アラート表示
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Platform.runLater(() -> {
            Alert alert = new Alert(type);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }
    
    
    /**
     * 受信したバイト列をUBXとNMEAに振り分けて処理
     */
    public void processReceivedBytes(byte[] receivedBytes) {
        // This runs once per chunk, and reading inUbxMessage here shows whether the chunk
        // continues a frame from the previous call. The UBX and NMEA state lives in fields, so
        // frames and sentences can span calls.
        System.out.println("★受信バイト数: " + receivedBytes.length + ", inUbxMessage: " + inUbxMessage);
        
        for (int i = 0; i < receivedBytes.length; i++) {
            final byte b = receivedBytes[i];
            final int ub = b & 0xFF;

            if (inUbxMessage) {
                // --- UBXメッセージの途中の場合の処理 ---

                // タイムアウト検出（UBX開始から1秒を超えたらリセット）
                if (System.currentTimeMillis() - ubxStartTime > 1000) {
                    System.err.println("★UBX: タイムアウト。リセットします。");
                    inUbxMessage = false; expectedLength = 0; ubxBuffer.reset();
                    // Decrementing i makes the loop see the same byte again with inUbxMessage now
                    // false, so a byte that arrives after a stalled UBX frame can still start a
                    // new frame or go to the NMEA path instead of being lost.
                    i--; // 現在のbを再処理するためにループカウンタを戻す
                    continue;
                }

                ubxBuffer.write(b);

                // 6バイト目まで受信したらExpected Lengthをセット
                if (ubxBuffer.size() == 6) {
                    final byte[] header = ubxBuffer.toByteArray();
                    // The UBX length field is little-endian in bytes 4 and 5. For example, header
                    // bytes 0x10 0x00 give a payload of 16, so expectedLength becomes 6 + 16 + 2 =
                    // 24.
                    final int payloadLength = (header[4] & 0xFF) | ((header[5] & 0xFF) << 8);
                    expectedLength = 6 + payloadLength + 2; // ヘッダ6 + ペイロード + チェックサム2

                    // 異常な長さなら破棄してリセット
                    if (expectedLength > 10000 || expectedLength < 8) {
                        System.err.println("★UBX: 異常な長さ検出 " + expectedLength + "。リセットします。");
                        inUbxMessage = false; expectedLength = 0; ubxBuffer.reset();
                        // The continue skips the completion check, because expectedLength is now 0
                        // and the buffer is empty.
                        continue;
                    }
                }

                // 全体の長さに達したら処理へ
                if (expectedLength > 0 && ubxBuffer.size() >= expectedLength) {
                    final byte[] completeMessage = ubxBuffer.toByteArray();

                    if (UbxChecksum.isValid(completeMessage)) {
                        if (dualLogger != null && dualLogger.isLogging()) {
                            dualLogger.logUbx(completeMessage);
                        }
                    } else {
                        System.err.println("★UBX Checksum Error!");
                    }

                    // 状態をリセット
                    inUbxMessage = false;
                    expectedLength = 0;
                    ubxBuffer.reset();
                }

            } else {
                // --- UBXメッセージの途中ではない場合：UBXの開始判定 ---
                if (b == (byte)0xB5) {
                    // A frame start is recognized only when 0xB5 and 0x62 arrive in the same
                    // chunk. If 0xB5 is the last byte of a chunk, it is dropped, and the following
                    // 0x62 then goes through the NMEA path.
                    if (i + 1 < receivedBytes.length && receivedBytes[i + 1] == (byte)0x62) {
                        // UBXの開始を検出
                        inUbxMessage = true;
                        ubxBuffer.reset();
                        ubxBuffer.write(0xB5); ubxBuffer.write(0x62);
                        ubxStartTime = System.currentTimeMillis();
                        // Skipping the 0x62 keeps it from being handled a second time as a single
                        // byte. Both sync bytes are already in ubxBuffer, so the size reaches 6
                        // after four more bytes.
                        i++; // 次のバイトもヘッダなので処理済みとする
                    }
                } else {
                    // UBXでないなら、NMEAとして処理
                    processAsNmea(b);
                }
            }
        }
    }
 /**
     * NMEAバイト解析（文字種フィルタリング付き）
     */
 private void processAsNmea(byte b) {
     final int ub = b & 0xFF;

     // 非ASCII文字やNMEAに不要な制御文字は即座に破棄
     if (ub >= 0x80) {
         nmeaBuffer.setLength(0);
         return;
     }
     if (ub < 0x20 && ub != 0x0A && ub != 0x0D) {
         nmeaBuffer.setLength(0);
         return;
     }

     final char c = (char) ub;

     // NMEAの開始を示す'$'を受信
     if (c == '$') {
         // A new '$' always restarts the buffer, which drops an unterminated sentence that came
         // before it.
         if (nmeaBuffer.length() > 0) {
             nmeaBuffer.setLength(0);
         }
         nmeaBuffer.append(c);
         return;
     }

     // '$'が来る前の文字はすべて無視
     if (nmeaBuffer.length() == 0) {
         return;
     }

     // 改行コードを受信したら、文のパースを実行
     if (c == '\n') {
         // Sentences end only on LF. CR is skipped, so both CRLF and bare LF endings work.
         processSentence();
         return;
     }
     if (c == '\r') {
         return; // '\r'は無視
     }

     // 文字種フィルタリング
     if (!isAllowedNmeaChar(c)) {
         nmeaBuffer.setLength(0);
         return;
     }

     // バッファにバイトを追加
     nmeaBuffer.append(c);

     // バッファオーバー防止
     if (nmeaBuffer.length() > 120) {
         nmeaBuffer.setLength(0);
     }
 }
 
 private int sentenceCount = 0;  // デバッグ用カウンタ
 private String lastProcessedSentence = "";  // 直前に処理した文
 private long lastProcessedTime = 0;  // 直前に処理した時刻

 /**
  * 完全なNMEA文を処理するメソッド
  */
 private void processSentence() {
     sentenceCount++;
     final String sentence = nmeaBuffer.toString().trim();
     
     // バッファリセット
     nmeaBuffer.setLength(0);

     // 基本検証
     if (sentence.length() < 15) return;
     if (!sentence.startsWith("$")) return;
     if (!sentence.contains("*")) return;
     if (!sentence.contains(",")) return;

     // The pattern requires two letters for the talker and three for the type, followed by exactly
     // two uppercase hex digits at the very end. Lowercase checksum digits are therefore rejected
     // here even though parseInt would accept them.
     if (!sentence.matches("^\\$[A-Z]{2}[A-Z]{3},.+\\*[0-9A-F]{2}$")) return;

     if (!isValidNmeaChecksum(sentence)) return;

     // 【デバッグ】二重処理検出ログ
     final long currentTime = System.currentTimeMillis();
     final long timeDiff = currentTime - lastProcessedTime;
     
     // A sentence identical to the previous one within 100 ms is treated as a duplicate delivery
     // and is neither logged nor parsed. A repeat after a longer gap is processed normally.
     if (sentence.equals(lastProcessedSentence)) {
         System.err.println("★二重検出 #" + sentenceCount + ": " + 
                          sentence.substring(0, Math.min(30, sentence.length())) + "...");
         System.err.println("  時間差: " + timeDiff + "ms");
         System.err.println("  スレッド: " + Thread.currentThread().getName());
         
         // 短時間の重複はスキップ（100ms以内）
         if (timeDiff < 100) {
             System.err.println("  → スキップします");
             return;  // スキップ
         } else {
             System.err.println("  → 時間差が大きいので記録します");
         }
     }
     
     // 処理済みとして記録
     lastProcessedSentence = sentence;
     lastProcessedTime = currentTime;

     // ロギング
     if (dualLogger != null && dualLogger.isLogging()) {
         dualLogger.logNmea(sentence + "\n");
     }

     // パースして表示
     parseAndUpdateUI(sentence);
 }

 /**
  * NMEA文字として許可される文字かチェック
  */
 private boolean isAllowedNmeaChar(char c) {
     // 許可される文字:
     // 'A'-'Z', 'a'-'z', '0'-'9', ',', '.', '-', '+', '*', '$'
     return (c >= 'A' && c <= 'Z') ||
            (c >= 'a' && c <= 'z') ||
            (c >= '0' && c <= '9') ||
            c == ',' || c == '.' || c == '-' || c == '+' || c == '*' || c == '$';
 }
 
 private boolean isValidNmeaChecksum(String sentence) {
     final int asterisk = sentence.indexOf('*');
     if (asterisk < 0 || sentence.length() < asterisk + 3) {
         return false;
     }

     // 1. チェックサム計算
     int cs = 0;
     // The XOR covers the characters between '$' and '*', excluding both. For example, "$A*" gives
     // cs = 'A' = 0x41.
     for (int i = 1; i < asterisk; i++) {
         cs ^= sentence.charAt(i);
     }

     // 2. 送付されたチェックサムを16進数文字列から直接パース
     try {
         // 例: "*08" のような文字列から "08" 部分を抽出
         final String checksumStr = sentence.substring(asterisk + 1);
         if (checksumStr.length() < 2) return false;
         
         // 16進数として解析
         final int sent = Integer.parseInt(checksumStr.substring(0, 2), 16);

         // 3. 比較
         return cs == sent;
     } catch (NumberFormatException e) {
         // "G" などの不正な文字が含まれていると、ここに来る
         return false;
     }
 }

    /**
     * NMEAメッセージをパースしてUIを更新。
     * @param sentence 完全なNMEA文
     */
    private void parseAndUpdateUI(String sentence) {
        try {
            // #--- 防御的プログラミング: インデックス範囲チェック ---
            if (sentence.length() < 6 || sentence.charAt(0) != '$') return;

            // Fixed positions fit only a two-letter talker ID, which the regex in processSentence
            // already guarantees.
            final String talkerId = sentence.substring(1, 3);
            final String sentenceType = sentence.substring(3, 6);
            
            // #--- 無効なTalkerIDの早期リターン ---
            if (!isValidTalkerId(talkerId)) return;

            switch (sentenceType) {
                case "GGA":
                    final GgaData ggaData = parseGgaSentence(sentence);
                    break;
                case "GSA":
                    parseGsaSentence(sentence);
                    break;
                case "GSV":
                    parseGsvSentence(sentence);
                    break;
                case "RMC":
                case "VTG":
                case "GLL":
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            System.err.println("NMEA解析エラー: " + e.getMessage());
        }
    }

 /**
  * 有効なTalkerIDかをチェック
  */
 private boolean isValidTalkerId(final String talkerId) {
     switch (talkerId) {
         case "GP": // GPS
         case "GN": // Multi-GNSS
         case "GA": // Galileo
         case "GL": // GLONASS
         case "GB":
         case "BD": // BeiDou
         case "GQ": // QZSS
             return true;
         default:
             return false;
     }
 }

 /**
     * RTCMデータを処理
     */
 private void processRtcmData(byte[] data, int length) {
     for (int i = 0; i < length; i++) {
         RtcmMessageParser.RtcmMessage message = rtcmParser.parseByte(data[i]);
         if (message != null) {
         	 // Both 1005 and 1006 go to the same parser. A position that parses as null leaves the
         	 // stored base station unchanged.
         	 if(message.messageType==(1005)||message.messageType==(1006)) {
		         // 1005/1006メッセージを解析
		         Rtcm1005Parser.StationPosition position = Rtcm1005Parser.parseMessage(message);
		         if (position != null) {
		         	this.baseStationPosition=position;
		             updateBaseStationDisplay(position);
		         }
         	 }
         }
     }
 }

 /**
     * 基地局情報表示を更新
     */
    private void updateBaseStationDisplay(Rtcm1005Parser.StationPosition position) {
        try {
            // ### 1. 基地局の経緯度を平面直角座標に変換 ###
            final int kei = selectedKei;
            // The zone number comes from the static selectedKei, which is shared by every
            // instance.
            final ProjCoordinate baseXY = convertToPlaneCoordinates(position.latitude, position.longitude, kei);

            // ### 2. 移動局の現在座標を取得 (距離計算のため) ###
            double currentX = 0.0;
            double currentY = 0.0;
            try {
                // UIの現在座標を取得 (読めなければ0のまま)
                 currentX = Double.parseDouble(xCoordField.getText());
                 currentY = Double.parseDouble(yCoordField.getText());
            } catch (NumberFormatException ignored) {}
            
            // ### 3. 2点間の距離を計算 (三平方の定理) ###
            double distance = Math.sqrt(Math.pow(currentX - baseXY.x, 2) + Math.pow(currentY - baseXY.y, 2));
            
            // ### 4. UIに値を表示 (Platform.runLaterで実行) ###
            Platform.runLater(() -> {
                // --- X座標表示 ---
                if (baseStationXLabel != null) {
                    baseStationXLabel.setText(String.format("%.3f", baseXY.x));
                }
                // --- Y座標表示 ---
                if (baseStationYLabel != null) {
                    baseStationYLabel.setText(String.format("%.3f", baseXY.y));
                }
                // --- 楕円体高表示 ---
                if (baseStationHLabel != null) {
                     baseStationHLabel.setText(String.format("%.3f", position.height));
                }
                // --- 距離表示 ---
                if (baseStationDistanceLabel != null) {
                    baseStationDistanceLabel.setText(String.format("基地局までの距離: %.3f m", distance));
                }
                
            });
            
            // ### 5. SimpleHttpServerへ基地局位置を設定 ###
            if(SimpleHttpServer.isStarted()) {
                SimpleHttpServer.setBaseStation(position);
            }

        } catch (Exception e) {
            System.err.println("基地局情報表示エラー: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
 public static class ProjCoordinate {
   public double x;
   public double y;
 }

/**
 * 座標系を表す文字列から系番号を取り出すメソッド
 * @param coordSystemStr 座標系を表す文字列
 * @return 系番号 (取り出せない場合は2)
*/
 private int parseCoordinateSystem(String coordSystemStr) {
     if (coordSystemStr == null) return 2;
     
     // 数字のみを抽出（"平面直角座標系 第1系" → "1"）
     String numStr = coordSystemStr.replaceAll("[^0-9]", "");
     
     try {
         return Integer.parseInt(numStr);
     } catch (NumberFormatException e) {
         return 2;  // デフォルト
     }
 }
 /**
  * 経緯度を平面直角座標系に変換するヘルパーメソッド
  * 系番号は selectedKei を使用する
  * @param lat 緯度 (度)
  * @param lon 経度 (度)
  * @param kei 系番号
  * @return 変換後のXY座標
  */
 private ProjCoordinate convertToPlaneCoordinates(double lat, double lon, int kei) {
     // BL2XYの出力をそのまま使う
     bl2xyConverter.Keiido2xy(lat, lon, selectedKei);
     
     final double x = bl2xyConverter.x;
     final double y = bl2xyConverter.y;
     
     ProjCoordinate coord = new ProjCoordinate();
     coord.x = x;
     coord.y = y;
     return coord;
 }
 
/**
 * 鉛直一定値追従グラフを描画するメソッド
 */
private void drawVerticalTracking(GraphicsContext gc) {
    final double w = gc.getCanvas().getWidth();
    final double h = gc.getCanvas().getHeight();
    final double centerY = h / 2.0;
    
    // 画面をクリア (白で塗りつぶし)
    gc.clearRect(0, 0, w, h);
    gc.setFill(Color.WHITE);
    gc.fillRect(0, 0, w, h);
 // =======================================================
    // ★★★ 固定目盛りの描画処理 ★★★
    // =======================================================
    final double TIME_TICK_INTERVAL_SECONDS = 10.0; // ★ 10秒ごとにグリッド線を描画
    gc.setStroke(Color.LIGHTGRAY); 
    gc.setLineWidth(0.5);
    gc.setFill(Color.BLACK); // ラベルは黒で
    gc.setFont(Font.font(10)); 
    
    // --- X軸: 時間目盛り (垂直線) ---
    // t=0, t=10, t=20 ... のX座標を計算して線を引く
    for (double t = 0.0; ; t += TIME_TICK_INTERVAL_SECONDS) {
        final double tx = t * verticalScaleX + verticalOffsetX;
        
        // X座標が右余白を超えたら終了
        if (tx > w - verticalOffsetX) break;
        
        // 目盛り線を描画 (Y軸方向)
        gc.strokeLine(tx, 0, tx, h); 
        
        // 目盛りラベルを描画 (時間) - X軸に沿って表示
        gc.fillText(String.format("%d s", (int)t), tx - 10, centerY + 15); 
    }

// --- Y軸: 鉛直座標目盛り (水平線) ---
    
 // 1メートルごとの目盛り間隔を設定
    final double metersPerTick = 1.0; // 1メートル
    
    // 画面中心より上側の目盛り (Y < centerY: +1m, +2m, +3m...)
    for (double height = metersPerTick; ; height += metersPerTick) {
        // Y座標は画面中心から上へ（値が減る方向）
        final double ty = centerY - height * verticalScaleY;
        
        // Y座標が上端を超えたら終了
        if (ty < 0) break;
        
        // ★デバッグ表示 (上側)
        System.err.printf("DEBUG-Y-UP: DRAW Height=%.1f, TY=%.1f\n", height, ty);
        
        // 目盛り線を描画 (X軸と並行)
        gc.strokeLine(0, ty, w, ty);
        
        // 目盛りラベルを描画（プラス側）
        String heightLabel = String.format("+%.1f m", height); 
        gc.fillText(heightLabel, verticalOffsetX + 5, ty + 5); 
    }
    
    // 画面中心より下側の目盛り (Y > centerY: -1m, -2m, -3m...)
    for (double height = metersPerTick; ; height += metersPerTick) {
        // Y座標は画面中心から下へ（値が増える方向）
        final double ty = centerY + height * verticalScaleY;
        
        // Y座標が下端を超えたら終了
        if (ty > h) {
            System.err.printf("DEBUG-Y-DOWN: BREAK at Height=%.1f (ty=%.1f)\n", height, ty);
            break;
        }
        
        // ★デバッグ表示 (下側)
        System.err.printf("DEBUG-Y-DOWN: DRAW Height=%.1f, TY=%.1f\n", height, ty);
        
        // 目盛り線を描画 (X軸と並行)
        gc.strokeLine(0, ty, w, ty);
        
        // 目盛りラベルを描画（マイナス側を表示）
        String heightLabel = String.format("-%.1f m", height); 
        gc.fillText(heightLabel, verticalOffsetX + 5, ty + 5); 
    }
    
 // 左余白線を黒で描画
    gc.setStroke(Color.BLACK);
    gc.setLineWidth(1.0);
    gc.strokeLine(verticalOffsetX, 0, verticalOffsetX, h); // 左余白線
    // =======================================================
    // ★★★ 固定目盛り (X軸・Y軸) の描画完了 ★★★
    // =======================================================

    // データがない場合は描画を終了 (枠線は既に描かれている)
    if (trajectoryPoints.isEmpty()) {
        return;
    }
    
    // --- 1. 時間軸(X軸)の設定 ---
    final int RECORD_INTERVAL_SECONDS = 3; // 例: 3秒
    final double DOT_SIZE = 4.0; // 点の直径
    
 // --- 2. 枠線と中心線の描画 ---
    gc.setStroke(Color.BLACK); 
    gc.setLineWidth(1.0);
    
    // 左余白線（原点のライン）を黒で描画
    gc.strokeLine(verticalOffsetX, 0, verticalOffsetX, h); 
    
    // 右端の基準線を黒で描画 (画面の右端から余白分手前)
    final double rightMarginX = w - verticalOffsetX;
    gc.strokeLine(rightMarginX, 0, rightMarginX, h);
    
    // 鉛直中心線を黒で描画
    gc.strokeLine(0, centerY, w, centerY); // ★ X軸方向の線は全幅で描画
    
    // --- 3. データプロットループ ---
    // 最初のデータの高さを基準とする
    final double initialHeight = trajectoryPoints.get(0).h;
    
    for (int i = 0; i < trajectoryPoints.size(); i++) {
        final ReferencePoint p = trajectoryPoints.get(i);
        
        // --- X座標の計算 ---
        final long timeDifferenceMillis = p.timestamp - startTime;
        final double timeSeconds = timeDifferenceMillis / 1000.0;
        final double px = timeSeconds * verticalScaleX + verticalOffsetX;
        
        // --- Y座標の計算 ---
        final double relativeHeight = p.h - initialHeight;
        final double py = centerY - relativeHeight * verticalScaleY;
        
        // --- 色の決定 ---
        final int fixType = p.getFixType();
        
        final Color dotColor;
        // Fix type 1 is green, 3 is orange, and everything else is red.
        if (fixType == 1) {
            dotColor = Color.LIMEGREEN; 
        } else if (fixType == 3) {
            dotColor = Color.ORANGE; 
        } else {
            dotColor = Color.RED;
        }
        
    // X座標が画面の右端(rightMarginX)を超えないようにクランプ
        final double maxXPlot = w - verticalOffsetX;
        // Late points pile up on the right margin line instead of scrolling off the screen.
        final double drawPx = Math.min(px, maxXPlot);
        
        // 描画処理
        if (drawPx >= verticalOffsetX - 2) {// 描画範囲内のみプロット
           // Y座標が上下マージンを超えないようにクランプ
        	gc.setFill(dotColor); 
        	// The Y position is clamped to 2 px from each edge, so out-of-range heights still show
        	// as dots along the border.
        	final double drawPy = Math.min(Math.max(py, 2), h - 2); 
        	gc.fillOval(drawPx - DOT_SIZE / 2, drawPy - DOT_SIZE / 2, DOT_SIZE, DOT_SIZE);
        	
        }
    }
}
}
