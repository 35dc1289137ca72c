package jp.evdarix.kabuto.orbisnet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class MlrtkController implements Initializable {

    // ============================================
    // 衛星可視化パネルコンポーネント
    // ============================================
    @FXML private Pane graphicPane;
    @FXML private ImageView welcomeImageView;


    // ダッシュボード要素
    @FXML private VBox satelliteDashboard;
    @FXML private ProgressBar gpsProgressBar;
    @FXML private ProgressBar glonassProgressBar;
    @FXML private ProgressBar galileoProgressBar;
    @FXML private ProgressBar qzssProgressBar;
    @FXML private Label gpsCountLabel;
    @FXML private Label glonassCountLabel;
    @FXML private Label galileoCountLabel;
    @FXML private Label qzssCountLabel;
    @FXML private Label totalSatelliteLabel;

    // 品質情報ラベル
    @FXML private Label dashboardFixStatusLabel;
    @FXML private Label dashboardHdopLabel;
    @FXML private Label dashboardVdopLabel;
    @FXML private Label dashboardHRmsLabel;

    // 位置情報ラベル
    @FXML private Label dashboardLatLabel;
    @FXML private Label dashboardLonLabel;
    @FXML private Label dashboardAltLabel;

    // ============================================
    // 現場管理タブ用コンポーネント
    // ============================================
    
    // 現場選択ボタン
    @FXML private Button btnSite1;
    @FXML private Button btnSite2;
    @FXML private Button btnSite3;
    @FXML private Label lblCurrentSite;
    
    // 現場管理と選択中の現場名
    private SiteManager siteManager;
    private String currentSite = "NO.1";

    // ============================================
    // 内部状態管理変数
    // ============================================
    // 衛星数カウント
    private int gpsCount = 0;
    private int glonassCount = 0;
    private int galileoCount = 0;
    private int qzssCount = 0;
    
    // データ管理タブ用コンポーネント
    @FXML private Label currentSiteLabel;
    @FXML private Label totalInfoLabel;
    @FXML private Label selectedCountLabel;
    @FXML private TableView<DataManagementController.FileItem> fileTableView;
    @FXML private TableColumn<DataManagementController.FileItem, String> fileNameColumn;
    @FXML private TableColumn<DataManagementController.FileItem, String> fileSizeColumn;
    @FXML private TableColumn<DataManagementController.FileItem, String> fileTypeColumn;
    @FXML private TableColumn<DataManagementController.FileItem, String> lastModifiedColumn;
    @FXML private Button shareButton;
    @FXML private Button emailButton;
    @FXML private Button deleteButton;
    @FXML private Button selectAllButton;
    @FXML private Button deselectAllButton;
    @FXML private Label siteInfoLabel;
    
    private ObservableList<DataManagementController.FileItem> fileList;
    private String selectedSite = null;  // 選択された現場

    // 全ファイルタブ用コンポーネント
    @FXML private Label totalInfoLabel2;
    @FXML private Label selectedCountLabel2;
    @FXML private TableView<DataManagementController.FileItem> fileTableView2;
    @FXML private Button shareButton2;
    @FXML private Button emailButton2;
    @FXML private Button deleteButton2;
    @FXML private Button selectAllButton2;
    @FXML private Button deselectAllButton2;

    private ObservableList<DataManagementController.FileItem> fileList2;

    /**
     * 選択された現場のファイル一覧を読み込む
     */
    private void loadSiteFiles(String siteName) {
        selectedSite = siteName;  // 選択された現場を保存
        fileList.clear();
        
        try {
            // 現場のファイル一覧を取得
            List<Path> files = siteManager.getFilesInSite(siteName);
            
            // ObservableList<FileItem>に変換
            for (Path file : files) {
                // UbxFileにラップされたFileItemを作成
                UbxFile ubxFile = new UbxFile(file);
                DataManagementController.FileItem item = new DataManagementController.FileItem(ubxFile);
                
                // Each item's selection listener keeps the footer counts and button states in step
                // when a single checkbox is toggled, not only on select-all.
                item.selectedProperty().addListener((obs, oldVal, newVal) -> {
                    // 個別チェックボックスがクリックされたらラベル更新
                    updateDataManagementInfo();
                });
                
                fileList.add(item);
            }
            
            // UIスレッドで表示を更新
            Platform.runLater(() -> {
                currentSiteLabel.setText("現場: " + siteName);
                updateDataManagementInfo();
                
                // siteInfoLabelに保存先フォルダを表示
                if (siteInfoLabel != null) {
                    try {
                        Path siteFolder = siteManager.getSiteFolder(siteName);
                        siteInfoLabel.setText("保存先: " + siteFolder.toString());
                    } catch (Exception e) {
                        siteInfoLabel.setText("");
                    }
                }
                
                // 各列のセル値ファクトリを設定
                fileNameColumn.setCellValueFactory(cellData -> {
                    String fileName = cellData.getValue().getFileName();
                    return new SimpleStringProperty(fileName);
                });
                
                fileSizeColumn.setCellValueFactory(cellData -> {
                    String size = cellData.getValue().getFormattedSize();
                    return new SimpleStringProperty(size);
                });
                
                fileTypeColumn.setCellValueFactory(cellData -> {
                    String type = cellData.getValue().getFileType();
                    return new SimpleStringProperty(type);
                });
                
                lastModifiedColumn.setCellValueFactory(cellData -> {
                    String date = cellData.getValue().getFormattedDate();
                    return new SimpleStringProperty(date);
                });
                
                // テーブルビューを強制的に再描画
                fileTableView.refresh();
            });
            
        } catch (IOException e) {
            System.err.println("エラー: ファイル読み込み失敗");
            e.printStackTrace();
            showError("ファイル一覧の取得に失敗しました: " + e.getMessage());
        }
    }

    /**
     * データ管理タブのフッター情報を更新
     */
    private void updateDataManagementInfo() {
        // 合計ファイル数とサイズを計算
        int totalFiles = fileList.size();
        long totalSize = fileList.stream()
            .mapToLong(item -> item.getUbxFile().getFileSize())
            .sum();
        
        // サイズを人間が読みやすい形式に変換
        String sizeStr;
        if (totalSize < 1024) {
            sizeStr = totalSize + " B";
        } else if (totalSize < 1024 * 1024) {
            sizeStr = String.format("%.1f KB", totalSize / 1024.0);
        } else {
            sizeStr = String.format("%.1f MB", totalSize / (1024.0 * 1024.0));
        }
        
        // 合計ラベルを更新
        totalInfoLabel.setText(String.format("合計: %d ファイル (%s)", totalFiles, sizeStr));
        
        // 選択ファイル数を計算
        long selectedCount = fileList.stream()
            .filter(DataManagementController.FileItem::isSelected)
            .count();
        
        // 選択ラベルを更新
        selectedCountLabel.setText(String.format("選択: %d ファイル", selectedCount));
        
        // ボタンの有効/無効を設定
        boolean hasSelection = selectedCount > 0;
        // Select-all stays enabled even with nothing listed; the other buttons need at least one
        // checked item.
        selectAllButton.setDisable(false);  // 全選択は常に有効
        deselectAllButton.setDisable(!hasSelection);
        shareButton.setDisable(!hasSelection);
        emailButton.setDisable(!hasSelection);
        deleteButton.setDisable(!hasSelection);
    }

    /**
     * 全選択ボタン（fileTableView）
     */
    @FXML
    private void handleSelectAll() {
        fileList.forEach(item -> item.setSelected(true));
        fileTableView.refresh();
        updateDataManagementInfo();
    }

    // ============================================
    // 全ファイルタブ: 情報表示・更新
    // ============================================


    /**
     * 全ファイル情報表示を更新
     */
    private void updateAllFilesInfo() {
        // 合計ファイル数とサイズを計算
        int totalFiles = fileList2.size();
        long totalSize = fileList2.stream()
            .mapToLong(item -> item.getUbxFile().getFileSize())
            .sum();
        
        // サイズを人間が読みやすい形式に変換
        String sizeStr;
        if (totalSize < 1024) {
            sizeStr = totalSize + " B";
        } else if (totalSize < 1024 * 1024) {
            sizeStr = String.format("%.1f KB", totalSize / 1024.0);
        } else {
            sizeStr = String.format("%.1f MB", totalSize / (1024.0 * 1024.0));
        }
        
        // 合計ラベルを更新
        totalInfoLabel2.setText(String.format("合計: %d ファイル (%s)", totalFiles, sizeStr));
        
        // 選択ファイル数を計算
        long selectedCount = fileList2.stream()
            .filter(DataManagementController.FileItem::isSelected)
            .count();
        
        // 選択ラベルを更新
        selectedCountLabel2.setText(String.format("選択: %d ファイル", selectedCount));
        
        // ボタンの有効/無効を設定
        boolean hasSelection = selectedCount > 0;
        selectAllButton2.setDisable(false);  // 全選択は常に有効
        deselectAllButton2.setDisable(!hasSelection);
        shareButton2.setDisable(!hasSelection);
        emailButton2.setDisable(!hasSelection);
        deleteButton2.setDisable(!hasSelection);
    }

    @FXML
    private void handleSelectAll2() {
        fileList2.forEach(item -> item.setSelected(true));
        fileTableView2.refresh();
        updateAllFilesInfo();
    }

    @FXML
    private void handleDeselectAll2() {
        fileList2.forEach(item -> item.setSelected(false));
        fileTableView2.refresh();
        updateAllFilesInfo();
    }

    @FXML
    private void handleRefresh2() {
        loadAllFiles();
        showInfo("ファイル一覧を更新しました");
    }

    @FXML
    private void handleShare2() {
        List<DataManagementController.FileItem> selectedFiles = fileList2.stream()
            .filter(DataManagementController.FileItem::isSelected)
            .toList();
        
        if (selectedFiles.isEmpty()) {
            showWarning("ファイルが選択されていません");
            return;
        }
        
        // One file opens a save dialog so it can be renamed; several go to a chosen folder under
        // their own names.
        if (selectedFiles.size() == 1) {
            // 1件の場合: ファイル保存ダイアログ
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("ファイルを保存");
            fileChooser.setInitialFileName(selectedFiles.get(0).getFileName());
            
            // A cancelled dialog returns null and nothing is copied.
            File targetFile = fileChooser.showSaveDialog(shareButton2.getScene().getWindow());
            if (targetFile != null) {
                try {
                    Files.copy(selectedFiles.get(0).getFilePath(), targetFile.toPath(), 
                        StandardCopyOption.REPLACE_EXISTING);
                    showInfo("ファイルをコピーしました\n保存先: " + targetFile.getAbsolutePath());
                } catch (IOException e) {
                    showError("ファイルのコピーに失敗しました: " + e.getMessage());
                }
            }
        } else {
            // 複数件の場合: ディレクトリ選択ダイアログ
            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle("保存先フォルダを選択");
            
            File targetDir = dirChooser.showDialog(shareButton2.getScene().getWindow());
            if (targetDir != null) {
                int successCount = 0;
                int failCount = 0;
                
                // Files with the same name in the selection overwrite each other in the target
                // folder because of REPLACE_EXISTING. Each failure is counted and the loop
                // continues, so one bad file does not stop the rest.
                for (DataManagementController.FileItem item : selectedFiles) {
                    try {
                        Path targetPath = targetDir.toPath().resolve(item.getFileName());
                        Files.copy(item.getFilePath(), targetPath, 
                            StandardCopyOption.REPLACE_EXISTING);
                        successCount++;
                    } catch (IOException e) {
                        failCount++;
                    }
                }
                
                showInfo(String.format("%d 件のファイルをコピーしました\n失敗: %d 件\n保存先: %s",
                    successCount, failCount, targetDir.getAbsolutePath()));
            }
        }
    }

    @FXML
    private void handleEmailSend2() {
        List<DataManagementController.FileItem> selectedFiles = fileList2.stream()
            .filter(DataManagementController.FileItem::isSelected)
            .toList();
        
        if (selectedFiles.isEmpty()) {
            showWarning("ファイルが選択されていません");
            return;
        }
        
        // Paths are joined one per line. Only the paths are put on the clipboard; no mail is sent
        // from here.
        String filePathsText = selectedFiles.stream()
            .map(item -> item.getFilePath().toString())
            .collect(Collectors.joining("\n"));
        
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(filePathsText);
        clipboard.setContent(content);
        
        showInfo("ファイルパスをクリップボードにコピーしました。\n\n" +
            "選択されたファイル:\n" +
            selectedFiles.stream()
                .map(item -> "・" + item.getFileName())
                .collect(Collectors.joining("\n")) +
            "\n\nメールクライアントを開いて、\nファイルを手動で添付してください。");
    }

    @FXML
    private void handleDelete2() {
        List<DataManagementController.FileItem> selectedFiles = fileList2.stream()
            .filter(DataManagementController.FileItem::isSelected)
            .toList();
        
        if (selectedFiles.isEmpty()) {
            showWarning("ファイルが選択されていません");
            return;
        }
        
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("削除確認");
        confirm.setContentText(String.format(
            "%d 件のファイルを削除しますか？\nこの操作は取り消せません。", selectedFiles.size()));
        
        Optional<ButtonType> result = confirm.showAndWait();
        // Anything other than OK, including closing the dialog, deletes nothing.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            int successCount = 0;
            
            for (DataManagementController.FileItem item : selectedFiles) {
                try {
                    // An item leaves the list only after its file is really deleted, so failed
                    // deletions stay visible and selected. The loop walks the separate
                    // selectedFiles list, so removing from fileList2 does not disturb it.
                    Files.delete(item.getFilePath());
                    fileList2.remove(item);
                    successCount++;
                } catch (IOException e) {
                    System.err.println("削除失敗: " + item.getFileName());
                }
            }
            
            fileTableView2.refresh();
            updateAllFilesInfo();
            showInfo(String.format("%d 件のファイルを削除しました", successCount));
        }
    }

    // ============================================
    // FileItemWrapper クラス
    // ============================================

    /**
     * ファイルパスから属性を読み取って表示するFileItem
     */
    private class FileItemWrapper extends DataManagementController.FileItem {
        private final Path filePath;
        private final String fileName;
        private final long fileSize;
        private final LocalDateTime modifiedDate;

        public FileItemWrapper(Path filePath) {
            // The parent gets null, so every accessor the table uses is overridden here to read
            // this object's own fields.
            super(null);
            this.filePath = filePath;
            this.fileName = filePath.getFileName().toString();
            
            // ファイル属性を読み取り
            long size = 0;
            LocalDateTime modified = LocalDateTime.now();
            
            try {
                BasicFileAttributes attr = Files.readAttributes(filePath, BasicFileAttributes.class);
                size = attr.size();
                modified = LocalDateTime.ofInstant(
                    attr.lastModifiedTime().toInstant(),
                    ZoneId.systemDefault()
                );
            } catch (IOException e) {
                System.err.println("ファイル属性取得エラー: " + fileName);
            }
            
            this.fileSize = size;
            this.modifiedDate = modified;
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public String getFormattedSize() {
            if (fileSize < 1024) {
                return fileSize + " B";
            } else if (fileSize < 1024 * 1024) {
                return String.format("%.1f KB", fileSize / 1024.0);
            } else {
                return String.format("%.1f MB", fileSize / (1024.0 * 1024.0));
            }
        }

        @Override
        public String getFileType() {
            // 拡張子を取得
            String ext = "";
            int dotIndex = fileName.lastIndexOf('.');
            // An extension counts only if the dot is neither first nor last, so ".bashrc" and
            // "data." give an empty extension, and the default case shows just "ファイル".
            if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
                ext = fileName.substring(dotIndex + 1).toUpperCase();
            }
            
            switch (ext) {
                case "UBX": return "UBXファイル";
                case "LOG": return "NMEAログ";
                case "CSV": return "CSVファイル";
                case "SIMA": return "SIMAファイル";
                default: return ext + "ファイル";
            }
        }

        @Override
        public String getFormattedDate() {
            return modifiedDate.format(
                DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")
            );
        }

        @Override
        public Path getFilePath() {
            return filePath;
        }

        @Override
        public UbxFile getUbxFile() {
            // A new UbxFile is built on every call, not cached.
            return new UbxFile(filePath);
        }
    }

    /**
     * 現場選択タブ
     */
    @FXML
    private void handleSite1() {
        selectSite("NO.1");
    }

    @FXML
    private void handleSite2() {
        selectSite("NO.2");
    }

    @FXML
    private void handleSite3() {
        selectSite("NO.3");
    }

    /**
     * 現場を選択
     */
    private void selectSite(String siteName) {
        currentSite = siteName;
        updateCurrentSiteDisplay();
        
        // ボタンの状態を更新
        btnSite1.getStyleClass().remove("selected");
        btnSite2.getStyleClass().remove("selected");
        btnSite3.getStyleClass().remove("selected");
        
        switch (siteName) {
            case "NO.1":
                btnSite1.getStyleClass().add("selected");
                break;
            case "NO.2":
                btnSite2.getStyleClass().add("selected");
                break;
            case "NO.3":
                btnSite3.getStyleClass().add("selected");
                break;
        }
    }

    /**
     * 選択中の現場表示を更新
     */
    private void updateCurrentSiteDisplay() {
        if (lblCurrentSite != null) {
            lblCurrentSite.setText("選択中: " + currentSite);
        }
    }

    /**
     * 現在選択されている現場を取得
     */
    public String getCurrentSite() {
        return currentSite;
    }

    /**
     * SiteManagerを取得
     */
    public SiteManager getSiteManager() {
        return siteManager;
    }

    // ============================================
    // 観測開始ダイアログ
    // ============================================
    @FXML
    private void handleStartObservation() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/observation-dialog.fxml"));
            Parent root = loader.load();
            
            ObservationDialogController dialogController = 
                loader.getController();
            
            // 現場情報を渡す
            dialogController.setSiteInfo(currentSite, siteManager);
            
            Stage dialogStage = new Stage();
            dialogStage.setTitle("観測設定");
            // Application-modal and shown with showAndWait, so the main window is blocked until
            // the dialog closes and the current site cannot change while the dialog is open.
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            dialogStage.setScene(new Scene(root));
            dialogStage.showAndWait();
            
        } catch (IOException e) {
            showError("観測ダイアログを開けませんでした: " + e.getMessage());
        }
    }

    /**
     * 衛星ダッシュボードを表示し、他のパネルを隠す
     */
    private void initializeSatelliteDashboard() {
        satelliteDashboard.setVisible(true);
        satelliteDashboard.setManaged(true);
        
        if (graphicPane != null) {
            graphicPane.setVisible(false);
            graphicPane.setManaged(false);
        }
        
        if (welcomeImageView != null) {
            welcomeImageView.setVisible(false);
            welcomeImageView.setManaged(false);
        }
    }

    /**
     * Runs on the FX thread, so callers may invoke it from any thread; a system code other than
     * GP, GL, GA or QZ changes no bar but still refreshes the total from the stored counts.
     * Matching is case-insensitive because the code is upper-cased first.
     */
    public void updateSatelliteCount(String system, int count) {
        Platform.runLater(() -> {
            switch (system.toUpperCase()) {
                case "GP":
                    gpsCount = count;
                    // The bar fraction is count over a fixed 32, so 16 satellites gives 0.5; a
                    // count above 32 gives more than 1.0, which the bar shows as full while the
                    // label still reads the raw number, e.g. "35/32".
                    gpsProgressBar.setProgress((double) count / 32.0);
                    gpsCountLabel.setText(count + "/32");
                    break;
                case "GL":
                    glonassCount = count;
                    glonassProgressBar.setProgress((double) count / 24.0);
                    glonassCountLabel.setText(count + "/24");
                    break;
                case "GA":
                    galileoCount = count;
                    galileoProgressBar.setProgress((double) count / 24.0);
                    galileoCountLabel.setText(count + "/24");
                    break;
                case "QZ":
                    qzssCount = count;
                    qzssProgressBar.setProgress((double) count / 7.0);
                    qzssCountLabel.setText(count + "/7");
                    break;
            }
            
            // 合計衛星数を更新
            int total = gpsCount + glonassCount + galileoCount + qzssCount;
            totalSatelliteLabel.setText(total + " 衛星");
            updateDashboardTimestamp();
        });
    }

    /**
     * Runs on the FX thread. The colour is picked by substring: any status containing "RTK" or
     * "Fixed" is green, checked before "Float", so a text holding both "RTK" and "Float" shows
     * green.
     */
    public void updateDashboardQuality(String fixStatus, double hdop, double vdop, double hRms) {
        Platform.runLater(() -> {
            // FIX状態を更新
            dashboardFixStatusLabel.setText(fixStatus);
            if (fixStatus.contains("RTK") || fixStatus.contains("Fixed")) {
                dashboardFixStatusLabel.setStyle("-fx-text-fill: #10b981; -fx-background-color: #d1fae5;");
            } else if (fixStatus.contains("Float")) {
                dashboardFixStatusLabel.setStyle("-fx-text-fill: #f59e0b; -fx-background-color: #fef3c7;");
            } else {
                dashboardFixStatusLabel.setStyle("-fx-text-fill: #6b7280; -fx-background-color: #f3f4f6;");
            }
            
            // 精度情報を更新
            dashboardHdopLabel.setText(String.format("%.2f", hdop));
            dashboardVdopLabel.setText(String.format("%.2f", vdop));
            // HDOP and VDOP show two decimals and the horizontal RMS three, e.g. 0.0123 becomes
            // "0.012 m".
            dashboardHRmsLabel.setText(String.format("%.3f m", hRms));
            updateDashboardTimestamp();
        });
    }

    /**
     * Runs on the FX thread; latitude and longitude are turned into degree-minute-second text,
     * with the boolean telling convertToDMS which axis it has.
     */
    public void updateDashboardPosition(double lat, double lon, double alt) {
        Platform.runLater(() -> {
            // 座標を度分秒形式に変換
            String latStr = convertToDMS(lat, true);
            String lonStr = convertToDMS(lon, false);
            
            dashboardLatLabel.setText(latStr);
            dashboardLonLabel.setText(lonStr);
            dashboardAltLabel.setText(String.format("%.2f m", alt));
            updateDashboardTimestamp();
        });
    }

}
