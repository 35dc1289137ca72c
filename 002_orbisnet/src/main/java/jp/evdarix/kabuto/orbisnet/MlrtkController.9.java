package jp.evdarix.kabuto.orbisnet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class MlrtkController implements Initializable {

    @FXML
    private TextField registrationNumberField;
    @FXML
    private TextField xCoordField;
    @FXML
    private TextField yCoordField;
    @FXML
    private TextField hCoordField;
    @FXML
    private Label measuredRegNoLabel;
    @FXML
    private Label measuredXLabel;
    @FXML
    private Label measuredYLabel;
    @FXML
    private Label measuredHLabel;
    @FXML
    private Label measuredCoordSystemLabel;
    @FXML
    private ComboBox<String> coordinateSystemComboBox;
    
    @FXML
    private Label pdopLabel;
    @FXML
    private Label hdopLabel;
    @FXML
    private Label vdopLabel;
    
    @FXML
    private Button startLogButton;
    @FXML
    private Button stopLogButton;
    
    private ObservationLogger observationLogger;
    private double currentPdop = 0;
    private double currentHdop = 0;
    private double currentVdop = 0;

    @FXML
    private Label welcomeText;
    @FXML
    private Button connectButton; 
    @FXML
    private Button disconnectButton;
    @FXML
    private Label bluetoothStatusLabel;
    @FXML
    private ComboBox<String> comPortComboBox;
    @FXML
    private Button loadPortsButton; 
    @FXML
    private ComboBox<NtripConfig> ntripInfoComboBox;
    @FXML
    private Button loadNtripServersButton;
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
    private Button saveNtripButton;
    @FXML
    private Button connectNtripButton;
    @FXML
    private Button disconnectNtripButton;
    @FXML
    private Label ntripStatusLabel;
    @FXML
    private Label fixQualityLabel;
    @FXML
    private Button saveCoordinateButton;

    private FileOutputStream ubxOutputStream;
    private boolean isUbxLogging = false;
    private SiteManager siteManager;
    private String currentSite = "NO.1";
    private Path currentUbxFilePath;

    private BluetoothSerialService bluetoothService;
    private NtripClient ntripClient;

    private final Preferences prefs = Preferences.userNodeForPackage(MlrtkController.class);

    @FXML
    private void onLoadPortsButtonClick(ActionEvent event) { 
        String[] portNames = bluetoothService.getAvailableComPorts();
        ObservableList<String> ports = FXCollections.observableArrayList(portNames);
        comPortComboBox.setItems(ports);
        
        // COMポートが見つかったら、最初のポートを自動的に選択する
        if (!ports.isEmpty()) {
            // Selecting the first port also configures the service, so Connect works without the
            // user picking a port.
            comPortComboBox.getSelectionModel().selectFirst();
            // 最初のポートが選択されたら、そのポート名でサービスを設定し、接続ボタンを有効化
            bluetoothService.setComPortName(comPortComboBox.getSelectionModel().getSelectedItem());
            connectButton.setDisable(false);
        } else {
            connectButton.setDisable(true);
            bluetoothStatusLabel.setText("Bluetooth Status: No COM Ports Found");
        }
    }

    @FXML
    protected void onConnectButtonClick() {
        String selectedPortName = comPortComboBox.getSelectionModel().getSelectedItem();
        connectToPort(selectedPortName);
    }
    
    @FXML
    protected void onDisconnectButtonClick() {
        welcomeText.setText("Disconnecting from Device..."); 
        
        // A running log is stopped and NTRIP is disconnected on the FX thread first, so neither is
        // still writing when the serial port closes.
        if (bluetoothService.isLogging()) {
            onStopLogButtonClick(); 
        }
        if (ntripClient.isNtripConnected()) {
            onDisconnectNtripButtonClick();
        }
        
        // disconnect may block, so it runs on a worker thread. Every control change is posted back
        // with runLater.
        new Thread(() -> {
            bluetoothService.disconnect();
            Platform.runLater(() -> {
                bluetoothStatusLabel.setText("Status: Disconnected");
                connectButton.setDisable(false);
                disconnectButton.setDisable(true);
                loadPortsButton.setDisable(false);
                comPortComboBox.setDisable(false);
                startLogButton.setDisable(true);
                stopLogButton.setDisable(true);
                welcomeText.setText("Disconnected from Device.");
                fixQualityLabel.setText("Fix Quality: Unknown");
                
                // NTRIP and other UI elements
                connectNtripButton.setDisable(true);
                disconnectNtripButton.setDisable(true);
                saveNtripButton.setDisable(true);
                
                ntripInfoComboBox.setDisable(true);
                ntripUrlInput.setDisable(true);
                ntripPortInput.setDisable(true);
                ntripMountPointInput.setDisable(true);
                ntripUsernameInput.setDisable(true);
                ntripPasswordInput.setDisable(true);

                // NTRIP controls stay disabled after a disconnect. The code shown never re-enables
                // them in this handler.
                loadNtripServersButton.setDisable(true);
            });
        }).start();
    }

    @FXML
    private void onLoadNtripServersButtonClick() {
        try {
            List<NtripConfig> configs = NtripConfigManager.loadConfigs();
            ObservableList<NtripConfig> observableConfigs = FXCollections.observableArrayList(configs);
            ntripInfoComboBox.setItems(observableConfigs);
            
            // The previously used config is chosen by name from preferences. If no config has that
            // name, the first entry is selected instead.
            if (!observableConfigs.isEmpty()) {
                // Set previously selected or first config
                String lastNtrip = prefs.get("last_ntrip_config", null);
                if (lastNtrip != null) {
                    Optional<NtripConfig> match = configs.stream()
                        .filter(c -> lastNtrip.equals(c.getName()))
                        .findFirst();
                    if (match.isPresent()) {
                        ntripInfoComboBox.getSelectionModel().select(match.get());
                    } else {
                        ntripInfoComboBox.getSelectionModel().selectFirst();
                    }
                } else {
                    ntripInfoComboBox.getSelectionModel().selectFirst();
                }
                
                NtripConfig selectedConfig = ntripInfoComboBox.getSelectionModel().getSelectedItem();
                if (selectedConfig != null) {
                    ntripUrlInput.setText(selectedConfig.getUrl());
                    ntripPortInput.setText(String.valueOf(selectedConfig.getPort()));
                    ntripMountPointInput.setText(selectedConfig.getMountPoint());
                    ntripUsernameInput.setText(selectedConfig.getUsername());
                    ntripPasswordInput.setText(selectedConfig.getPassword());
                    
                    // 画面から初期設定をNtripClientに反映
                    ntripClient.setNtripConfig(selectedConfig);
                    
                    // The NTRIP connect button is enabled only while the serial device is
                    // connected. Loading configs alone does not enable it.
                    if (bluetoothService.isConnected()) {
                        connectNtripButton.setDisable(false);
                    }
                }
                
            } else {
                ntripStatusLabel.setText("NTRIP Status: No configurations found.");
                connectNtripButton.setDisable(true);
            }
            
        } catch (IOException e) {
            ntripStatusLabel.setText("NTRIP Status: Error loading configs: " + e.getMessage());
            System.err.println("Error loading NTRIP configurations: " + e.getMessage());
        }
    }
    
    @FXML
    private void onSaveNtripButtonClick() {
        try {
            String url = ntripUrlInput.getText();
            // A non-numeric port throws before anything is loaded or saved, so no config file is
            // changed.
            int port = Integer.parseInt(ntripPortInput.getText());
            String mountPoint = ntripMountPointInput.getText();
            String username = ntripUsernameInput.getText();
            String password = ntripPasswordInput.getText();
            
            // Name the config after the Mount Point, or a timestamp if it is empty
            String name = (mountPoint != null && !mountPoint.isEmpty()) ? mountPoint : "Config-" + System.currentTimeMillis();
            
            NtripConfig newConfig = new NtripConfig(name, url, port, mountPoint, username, password);
            
            // Load existing, find/replace, and save
            List<NtripConfig> configs = NtripConfigManager.loadConfigs();
            
            // Check for existing config with the same name
            Optional<NtripConfig> existingConfig = configs.stream()
                .filter(c -> c.getName().equals(newConfig.getName()))
                .findFirst();
            
            // Configs are matched by name only, so saving with an existing mount point overwrites
            // that entry's URL, port and credentials.
            if (existingConfig.isPresent()) {
                int idx = configs.indexOf(existingConfig.get());
                configs.set(idx, newConfig); // Replace existing
            } else {
                configs.add(newConfig); // Add new
            }
            
            NtripConfigManager.saveConfigs(configs);
            
            // Reload combobox display
            onLoadNtripServersButtonClick();
            
            // Re-select the saved/updated config
            ntripInfoComboBox.getSelectionModel().select(newConfig); 
            
            ntripStatusLabel.setText("NTRIP Config saved.");
            
        } catch (NumberFormatException e) {
            ntripStatusLabel.setText("NTRIP Status: Invalid Port number.");
        } catch (IOException e) {
            ntripStatusLabel.setText("NTRIP Status: Error saving config: " + e.getMessage());
        }
    }
    
    @FXML
    private void onConnectNtripButtonClick() {
        if (bluetoothService.isConnected()) {
                ntripClient.connect(); // NtripClientの接続メソッドを呼び出す
                
                NtripConfig selectedConfig = ntripInfoComboBox.getSelectionModel().getSelectedItem();
                if (selectedConfig != null) {
                    // The name is remembered as soon as connect is called, before knowing whether
                    // the connection succeeds.
                    prefs.put("last_ntrip_config", selectedConfig.getName());
                }
            } else {
                ntripStatusLabel.setText("NTRIP Status: Bluetooth not connected!");
                System.err.println("NTRIP Error: Cannot connect to NTRIP, Bluetooth is not connected.");
            }
    }
    
    @FXML
    private void onDisconnectNtripButtonClick() {
        ntripClient.disconnect(); // NtripClientの切断メソッドを呼び出す
    }
    
    // ====== 座標測定機能のメソッド ======
    
    @FXML
    private void onSaveCoordinateButtonClick() {
        String regNumber = registrationNumberField.getText().trim();
        
        if (regNumber.isEmpty()) {
            showWarning("登録番号を入力してください");
            return;
        }
        
        try {
            // 保存先フォルダを取得
            Path siteFolder = siteManager.getSiteFolder(currentSite);
            
            // 保存するファイル名を決定
            String fileName = regNumber + ".ubx";
            // The file is named after the registration number as typed, so characters that are
            // invalid in file names make opening the stream fail with an IOException.
            currentUbxFilePath = siteFolder.resolve(fileName);
            
            // 既存ファイルの確認
            if (Files.exists(currentUbxFilePath)) {
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                confirm.setTitle("ファイル上書き確認");
                confirm.setContentText(String.format(
                    "現場「%s」にファイル「%s」が既に存在します。\n上書きしますか？",
                    currentSite, fileName));
                
                Optional<ButtonType> result = confirm.showAndWait();
                // Closing the dialog without choosing gives an empty result, which is treated the
                // same as Cancel: the existing file is left untouched.
                if (result.isEmpty() || result.get() != ButtonType.OK) {
                    return;
                }
            }
            
            // UBXファイル用の出力ストリームを開く
            ubxOutputStream = new FileOutputStream(currentUbxFilePath.toFile());
            isUbxLogging = true;

            // 観測ダイアログをロードして表示
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/jp/evdarix/kabuto/orbisnet/observation-dialog.fxml"));
            Parent root = loader.load();
            
            ObservationDialogController dialogController = loader.getController();
            dialogController.setSiteInfo(currentSite, siteManager);
            dialogController.setMainController(this, regNumber);
            
            // ダイアログウィンドウを作成
            Stage dialogStage = new Stage();
            dialogStage.setTitle("観測中 - " + currentSite + " / " + regNumber);
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            dialogStage.setScene(new Scene(root));
            
            // stopUbxLogging runs however the dialog is closed, so the stream opened above is
            // always released when the window hides.
            dialogStage.setOnHidden(event -> {
                stopUbxLogging();
            });
            
            dialogStage.showAndWait();
            
        } catch (IOException e) {
            showError("観測の開始に失敗しました: " + e.getMessage());
            e.printStackTrace();
            if (isUbxLogging) {
                stopUbxLogging(); 
            }
        }
    }
    
    /**
     * "N/A", null and unparsable text all map to 0.0, so a 0 cannot be told apart from a missing
     * value.
     */
    private double parseDopValue(String text) {
        if (text == null || text.equals("N/A")) return 0.0;
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
    
    /**
     * Uses the same mapping as parseDopValue: missing or bad text becomes 0.0.
     */
    private double parseRmsValue(String text) {
        if (text == null || text.equals("N/A")) return 0.0;
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
    
    private void openObservationDialog(String registrationNumber) {
        try {
            // This is a relative resource path, resolved against this class's package, unlike the
            // absolute path used in onSaveCoordinateButtonClick.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("observation-dialog.fxml"));
            VBox dialogRoot = loader.load();
            
            ObservationDialogController dialogController = loader.getController();
            dialogController.setMainController(this, registrationNumber);
            
            Stage dialogStage = new Stage();
            dialogStage.setTitle("観測 - " + registrationNumber);
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            dialogStage.initOwner(saveCoordinateButton.getScene().getWindow());
            
            Scene scene = new Scene(dialogRoot);
            scene.getStylesheets().add(getClass().getResource("styles.css").toExternalForm());
            dialogStage.setScene(scene);
            dialogStage.setResizable(true);
            dialogStage.setMinWidth(600);
            dialogStage.setMinHeight(900);
            
            dialogStage.showAndWait();
            
        } catch (IOException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "エラー", 
                "観測ダイアログの表示に失敗しました。\n" + e.getMessage());
        }
    }
    
    public void saveObservationResult(String regNumber, double x, double y, double h, 
                                          int sampleCount, int observationTime, 
                                          double hRms, double vRms) {
        
        // Without a valid license nothing is written and the registration number does not advance.
        // The alert goes through runLater because this method may be called from outside the FX
        // thread.
        if (!isLicenseValid()) {
            Platform.runLater(() -> showAlert(Alert.AlertType.WARNING, "ライセンス未認証", 
                "観測結果の保存にはライセンス認証が必要です。"));
            return;
        }
        
        String selectedCoordinateSystem = coordinateSystemComboBox.getValue();
        if (selectedCoordinateSystem == null || selectedCoordinateSystem.isEmpty()) {
            selectedCoordinateSystem = "不明";
        }
        
        try {
            // The DOP values stored here are the last ones passed to updateDopValues, not values
            // taken at the time of this observation. Both stay 0 until the first update arrives.
            ObservationLogger.ObservationData data = new ObservationLogger.ObservationData(
                regNumber, x, y, h,
                currentPdop, currentHdop, currentVdop,
                hRms, vRms, 
                sampleCount, observationTime, 
                selectedCoordinateSystem);
            
            observationLogger.saveObservation(data);
            
            // This reads the selection again instead of reusing selectedCoordinateSystem, so the
            // labels and the dialog show null rather than "不明" when nothing is chosen.
            String finalSelectedCoordinateSystem;
            if (coordinateSystemComboBox != null) {
                finalSelectedCoordinateSystem = coordinateSystemComboBox.getSelectionModel().getSelectedItem();
            } else {
                finalSelectedCoordinateSystem = "N/A";
            }
            
            Platform.runLater(() -> {
                if (measuredRegNoLabel != null) measuredRegNoLabel.setText(regNumber);
                if (measuredXLabel != null) measuredXLabel.setText(String.format("%.3f", x));
                if (measuredYLabel != null) measuredYLabel.setText(String.format("%.3f", y));
                if (measuredHLabel != null) measuredHLabel.setText(String.format("%.3f", h));
                if (measuredCoordSystemLabel != null) measuredCoordSystemLabel.setText(finalSelectedCoordinateSystem);
                
                if (xCoordField != null) xCoordField.setText(String.format("%.3f", x));
                if (yCoordField != null) yCoordField.setText(String.format("%.3f", y));
                if (hCoordField != null) hCoordField.setText(String.format("%.3f", h));
            });
            
            // This runs only after saveObservation returns without throwing, so a failed save
            // leaves the same registration number in the field.
            updateNextRegistrationNumber(regNumber);
            
            Platform.runLater(() -> {
                // The count is read when the runnable executes on the FX thread, so it includes
                // this saved observation.
                int totalCount = observationLogger.getObservationCount();
                showAlert(Alert.AlertType.INFORMATION, "保存完了", 
                    "観測結果を保存しました。\n\n" +
                    "測点名: " + regNumber + "\n" +
                    "サンプル数: " + sampleCount + "\n" +
                    "観測時間: " + observationTime + "秒\n" +
                    "座標系: " + finalSelectedCoordinateSystem + "\n" + 
                    "水平RMS: " + String.format("%.3f", hRms) + "\n" +
                    "鉛直RMS: " + String.format("%.3f", vRms) + "\n\n" +
                    "総観測点数: " + totalCount + "点");
            });
            
        } catch (Exception e) {
            e.printStackTrace();
            Platform.runLater(() -> {
                showAlert(Alert.AlertType.ERROR, "エラー", 
                    "予期しないエラーが発生しました。\n\n" + e.getMessage());
            });
        }
    }
    
    private void updateNextRegistrationNumber(String currentRegNumber) {
        // Split off a trailing number (optionally preceded by '-') and increment it
        Pattern pattern = Pattern.compile("^(.*?)-?(\\d+)$");
        Matcher matcher = pattern.matcher(currentRegNumber);
        String prefix = "";
        int nextNumber = 1;
        
        if (matcher.matches()) {
            prefix = matcher.group(1);
            nextNumber = Integer.parseInt(matcher.group(2)) + 1;
        } else {
            // With no trailing digits the whole text is kept as the prefix and numbering starts at
            // 2, so "BM" becomes "BM-2".
            prefix = currentRegNumber;
            nextNumber = 2;
        }
        
        String nextRegNo = prefix.isEmpty() ? String.valueOf(nextNumber) : prefix + "-" + nextNumber;
        
        final String finalRegNo = nextRegNo;
        Platform.runLater(() -> {
            if (registrationNumberField != null) {
                registrationNumberField.setText(finalRegNo);
            }
        });
        
        // The next number is stored under "lastRegistrationNumber" even though the field itself is
        // set later on the FX thread.
        if (prefs != null) {
            prefs.put("lastRegistrationNumber", finalRegNo);
        }
    }
    
    /**
     * This may be called from a non-FX thread. The fields are written directly, and only the label
     * updates are posted with runLater.
     */
    public void updateDopValues(double pdop, double hdop, double vdop) {
        this.currentPdop = pdop;
        this.currentHdop = hdop;
        this.currentVdop = vdop;
        
        Platform.runLater(() -> {
            if (pdopLabel != null) pdopLabel.setText(String.format("%.2f", pdop));
            if (hdopLabel != null) hdopLabel.setText(String.format("%.2f", hdop));
            if (vdopLabel != null) vdopLabel.setText(String.format("%.2f", vdop));
        });
    }
    
    /**
     * 観測結果エクスポートボタンクリックハンドラー
     * 保存された観測データをCSVファイルとしてエクスポート
     */
    @FXML
    private void onExportObservationsButtonClick() {
        if (!isLicenseValid()) { 
            showAlert(Alert.AlertType.WARNING, "ライセンス未認証", 
                "エクスポート機能にはライセンス認証が必要です。");
            return;
        }
        
        try {
            // CSVファイルパスを取得
            String csvPath = observationLogger.getCsvFilePath();
            File csvFile = new File(csvPath);
            
            // A missing CSV means nothing has been logged yet, so no save dialog is shown.
            if (!csvFile.exists()) {
                showAlert(Alert.AlertType.WARNING, "データなし", 
                    "エクスポートする観測データがありません。");
                return;
            }
            
            // ファイル保存ダイアログを表示
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("観測結果をエクスポート");
            fileChooser.setInitialFileName("observations_" + 
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".csv");
            fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSVファイル", "*.csv"));
            
            File destFile = fileChooser.showSaveDialog(null);
            
            if (destFile != null) {
                // ファイルをコピー
                Files.copy(csvFile.toPath(), destFile.toPath(), 
                    StandardCopyOption.REPLACE_EXISTING);
                
                showAlert(Alert.AlertType.INFORMATION, "エクスポート完了", 
                    "観測結果をエクスポートしました。\n\n" + destFile.getAbsolutePath());
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "エクスポートエラー", 
                "エクスポートに失敗しました。\n\n" + e.getMessage());
        }
    }

    public double[] getCurrentCoordinates() {
        try {
            String xText = xCoordField.getText();
            String yText = yCoordField.getText();
            String hText = hCoordField.getText();
            
            // Returns null when any field is empty or shows "N/A". Callers must check for null
            // before using the array of {x, y, h}.
            if (xText.isEmpty() || yText.isEmpty() || hText.isEmpty() ||
                xText.equals("N/A") || yText.equals("N/A") || hText.equals("N/A")) {
                return null;
            }
            
            double x = Double.parseDouble(xText);
            double y = Double.parseDouble(yText);
            double h = Double.parseDouble(hText);
            
            return new double[]{x, y, h};
            
        } catch (NumberFormatException e) {
            System.err.println("座標の解析エラー: " + e.getMessage());
            return null;
        }
    }
}
