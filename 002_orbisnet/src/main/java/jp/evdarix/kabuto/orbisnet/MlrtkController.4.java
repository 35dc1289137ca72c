package jp.evdarix.kabuto.orbisnet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public class MlrtkController implements Initializable {

    @FXML
    private TextField licenseKeyField;
    @FXML
    private Button validateLicenseButton;
    @FXML
    private Button verifyLicenseButton;
    @FXML
    private Button clearLicenseButton;
    @FXML
    private Button copyDeviceIdButton;
    @FXML
    private Label licenseStatusLabel;
    @FXML
    private Label deviceIdLabel;
    private LicenseManager licenseManager;
    private String message;

    @FXML
    private Pane graphicPane;
    @FXML
    private ImageView welcomeImageView;

    // 衛星ダッシュボード用コンポーネント（FXMLで定義）
    @FXML
    private VBox satelliteDashboard;

    @FXML
    private Label dashboardUpdateTimeLabel;

    @FXML
    private Label totalInfoLabel;
    @FXML
    private Label selectedCountLabel;
    @FXML
    private TableView<DataManagementController.FileItem> fileTableView;
    @FXML
    private TableColumn<DataManagementController.FileItem, Boolean> checkColumn;
    @FXML
    private TableColumn<DataManagementController.FileItem, String> fileNameColumn;
    @FXML
    private TableColumn<DataManagementController.FileItem, String> fileSizeColumn;
    @FXML
    private TableColumn<DataManagementController.FileItem, String> fileTypeColumn;
    @FXML
    private TableColumn<DataManagementController.FileItem, String> lastModifiedColumn;
    @FXML
    private Button shareButton;
    @FXML
    private Button emailButton;
    @FXML
    private Button deleteButton;
    @FXML
    private Button deselectAllButton;
    private ObservableList<DataManagementController.FileItem> fileList;
    private String selectedSite = null;
    private final ObservableList<FileItem> fileItems = FXCollections.observableArrayList();
    public static final String OBSERVATIONS_FOLDER = MlrtkController.appDataDir + File.separator + "Observations";
    public static final String DOCUMENTS_FOLDER = MlrtkController.appDataDir + File.separator + "Documents";

    // ========== 度分秒（DMS）変換ヘルパーメソッド ==========

    /**
     * 十進度（ddd.dddddd°）を度分秒（DMS）形式に変換
     *
     * @param decimal 十進度の値
     * @param isLatitude 緯度の場合true、経度の場合false
     * @return 度分秒形式の文字列（例: "35°40'12.34"N"）
     */
    private String convertToDMS(double decimal, boolean isLatitude) {
        // 符号から方向を判定
        String direction;
        if (isLatitude) {
            // Zero and -0.0 both count as non-negative here, so the equator gets "N" and the prime
            // meridian gets "E".
            direction = (decimal >= 0) ? "N" : "S";
        } else {
            direction = (decimal >= 0) ? "E" : "W";
        }

        // 絶対値で計算
        decimal = Math.abs(decimal);

        // 度
        int degrees = (int) decimal;

        // 分
        double minutesDecimal = (decimal - degrees) * 60;
        // Truncating to int is safe here because decimal is already non-negative. For example,
        // 35.67 gives 35 degrees and 40.2 minutes, so minutes = 40 and seconds = 12.0, which
        // prints "35°40'12.00"N".
        int minutes = (int) minutesDecimal;

        // 秒
        double seconds = (minutesDecimal - minutes) * 60;

        // 書式: 度°分'秒"方向 (例: 35°40'12.34"N)
        return String.format("%d°%02d'%05.2f\"%s", degrees, minutes, seconds, direction);
    }

    // ========== 衛星情報ダッシュボード管理メソッド==========

    /**
     * 位置情報更新時のタイムスタンプ更新
     */
    private void updateDashboardTimestamp() {
        // LocalTime.now() uses the default time zone, and the pattern shows a 24-hour clock with
        // seconds.
        LocalTime now = LocalTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        dashboardUpdateTimeLabel.setText(now.format(formatter));
    }

    /**
     * 衛星ダッシュボード表示ボタン
     */
    @FXML
    private void onShowDashboardButtonClick() {
        // 既存の表示をすべて非表示
        graphicPane.setVisible(false);
        // setManaged(false) together with setVisible(false) also removes the node from layout, so
        // the dashboard can take its space.
        graphicPane.setManaged(false);

        welcomeImageView.setVisible(false);
        welcomeImageView.setManaged(false);

        // 衛星ダッシュボードを表示
        satelliteDashboard.setVisible(true);
        satelliteDashboard.setManaged(true);
    }

    // ========== ファイル管理メソッド==========
    /**
     * ファイル管理ビューの初期化
     */
    private void initializeFileManagement() {
        if (fileTableView != null) {
            setupFileTableView();
            loadFileList();

            // マウスクリックで選択状態を更新
            fileTableView.setOnMouseClicked(event -> {
                // runLater waits until the current mouse event has finished, so the count is read
                // after the click has changed the selection.
                Platform.runLater(() -> updateFileSelectionStatus());
            });
        }
    }

    /**
     * 観測ロガーの簡単テスト
     */
    private void testObservationLogger() {
        // This builds a fixed sample record and saves it through the normal logger path.
        ObservationLogger testLogger = new ObservationLogger();

        ObservationLogger.ObservationData testData = new ObservationLogger.ObservationData(
                "TEST_POINT",
                100.0,
                200.0,
                50.0,
                1.0,
                0.8,
                0.9,
                0.01,
                0.02,
                1,
                0.0,
                "テスト座標系"
        );

        testLogger.saveObservation(testData);
    }

    /**
     * 候補となるフォルダを順に確認
     */
    private void debugFilePaths() {
        checkFolder("ユーザーDocuments", System.getProperty("user.home") + "/Documents");
        checkFolder("プロジェクトDocuments", "Documents");
        checkFolder("実行ディレクトリDocuments", System.getProperty("user.dir") + "/Documents");
        checkFolder("Observations", OBSERVATIONS_FOLDER);
    }

    private void checkFolder(String label, String path) {
        File folder = new File(path);

        // The statistics are gathered only for an existing directory. A missing path is skipped
        // without any output.
        if (folder.exists() && folder.isDirectory()) {
            // .log .ubx .rtcmファイルの統計
            File[] logFiles = folder.listFiles((dir, name) -> {
                String lower = name.toLowerCase();
                return lower.endsWith(".log") || lower.endsWith(".ubx") || lower.endsWith(".rtcm");
            });

            // .csvファイルの統計
            File[] csvFiles = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".csv"));

            // .simaファイルの統計
            File[] simaFiles = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".sima"));

            // .rtcmファイルの統計（専用）
            folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".rtcm"));

            // The null checks cover listFiles failing on an unreadable folder, which counts as
            // zero files.
            int logCount = (logFiles != null) ? logFiles.length : 0;
            int csvCount = (csvFiles != null) ? csvFiles.length : 0;
            int simaCount = (simaFiles != null) ? simaFiles.length : 0;

        }
    }

    /**
     * テーブルビューの列設定（選択列を追加）
     */
    private void setupFileTableView() {
        // 選択列の設定
        checkColumn.setCellValueFactory(cellData -> cellData.getValue().selectedProperty());
        checkColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkColumn));
        checkColumn.setEditable(true);

        // ファイル名列
        fileNameColumn.setCellValueFactory(new PropertyValueFactory<>("fileName"));

        // ファイルサイズ列
        fileSizeColumn.setCellValueFactory(new PropertyValueFactory<>("fileSize"));

        // ファイルタイプ列
        fileTypeColumn.setCellValueFactory(new PropertyValueFactory<>("fileType"));

        // 最終更新列
        lastModifiedColumn.setCellValueFactory(new PropertyValueFactory<>("lastModified"));

        // テーブルを編集可能に
        fileTableView.setEditable(true);

        // リストを設定
        fileTableView.setItems(fileList);
    }

    /**
     * ファイル一覧の読み込み（.log/.ubx/.rtcm と .csv/.sima ファイルが対象、新しい順にソート）
     */
    private void loadFileList() {
        // The list is cleared before it is rebuilt, so calling this method again does not add
        // duplicate rows.
        fileItems.clear();

        List<FileItem> items = new ArrayList<>();

        // .log/.ubx/.rtcmファイルを読み込む（Documentsフォルダ）
        File docsDir = new File(DOCUMENTS_FOLDER);

        // If a folder is missing or is not a directory, it is skipped. An empty or absent folder
        // leaves the list empty, and no error is shown.
        if (docsDir.exists() && docsDir.isDirectory()) {

            File[] files = docsDir.listFiles((dir, name) -> {
                String lower = name.toLowerCase();
                return lower.endsWith(".log") || lower.endsWith(".ubx") || lower.endsWith(".rtcm");
            });

            // listFiles returns null on an I/O error or when the path is not a directory, so null
            // is treated the same as no files.
            if (files != null) {
                for (File file : files) {
                    FileItem item = new FileItem(file);
                    items.add(item);

                    // 選択状態の変更を監視
                    item.selectedProperty().addListener((obs, oldVal, newVal) -> {
                        // Each item gets its own listener, so ticking a checkbox in the table
                        // updates the count and the button states straight away.
                        updateFileSelectionStatus();
                    });
                }
            }
        }

        // .csvまたは.simaファイルのみフィルタリング
        File obsDir = new File(OBSERVATIONS_FOLDER);

        if (obsDir.exists() && obsDir.isDirectory()) {

            File[] files = obsDir.listFiles((dir, name) -> {
                String lower = name.toLowerCase();
                return lower.endsWith(".csv") || lower.endsWith(".sima");
            });

            if (files != null) {
                for (File file : files) {
                    FileItem item = new FileItem(file);
                    items.add(item);

                    // 選択状態の変更を監視
                    item.selectedProperty().addListener((obs, oldVal, newVal) -> {
                        updateFileSelectionStatus();
                    });
                }
            }
        }

        // 新しい順にソート（lastModifiedの降順）
        items.sort(Comparator.comparingLong((FileItem f) -> f.getFile().lastModified()).reversed());

        // ObservableListに追加
        fileItems.addAll(items);
        updateFileTotalInfo();
        updateFileSelectionStatus();
    }

    /**
     * 合計情報の更新
     */
    private void updateFileTotalInfo() {
        // These label and button guards let the methods run when the FXML has no file panel,
        // because the injected fields stay null then.
        if (totalInfoLabel == null) {
            return;
        }

        int totalFiles = fileItems.size();
        long totalSize = fileItems.stream()
                .mapToLong(FileItem::getFileSizeBytes)
                .sum();

        String sizeStr;
        // Totals under 1 MiB show in KB and larger ones in MB. For example, 512000 bytes shows as
        // "500.00 KB", 1048575 bytes as "1024.00 KB", and 3145728 bytes as "3.00 MB". An empty
        // list shows "0.00 KB".
        if (totalSize < 1024 * 1024) {
            sizeStr = String.format("%.2f KB", totalSize / 1024.0);
        } else {
            sizeStr = String.format("%.2f MB", totalSize / (1024.0 * 1024.0));
        }

        totalInfoLabel.setText(String.format("合計: %d ファイル (%s)", totalFiles, sizeStr));
    }

    /**
     * 選択状態の更新
     */
    private void updateFileSelectionStatus() {
        if (selectedCountLabel == null) {
            return;
        }

        long selectedCount = fileItems.stream().filter(FileItem::isSelected).count();
        selectedCountLabel.setText(String.format("選択: %d ファイル", selectedCount));

        // ボタンの有効/無効を更新
        updateFileButtonStates();
    }

    /**
     * ボタンの有効/無効状態を更新
     */
    private void updateFileButtonStates() {
        if (shareButton == null) {
            return;
        }

        long selectedCount = fileItems.stream().filter(FileItem::isSelected).count();
        // All four action buttons share one rule: they are enabled only when at least one file is
        // selected.
        boolean hasSelection = selectedCount > 0;

        shareButton.setDisable(!hasSelection);
        emailButton.setDisable(!hasSelection);
        deleteButton.setDisable(!hasSelection);
        deselectAllButton.setDisable(!hasSelection);
    }

    /**
     * 選択されたファイルのリストを取得
     */
    private List<File> getSelectedFiles() {
        return fileItems.stream()
                .filter(FileItem::isSelected)
                .map(FileItem::getFile)
                .collect(Collectors.toList());
    }

    /**
     * すべて選択解除ボタン
     */
    @FXML
    private void handleDeselectAll() {
        fileList.forEach(item -> item.setSelected(false));
        fileTableView.refresh();
        updateDataManagementInfo();
    }

    /**
     * リフレッシュボタン
     */
    @FXML
    private void handleRefresh() {
        if (selectedSite != null) {
            setupFolderTreeView();
            loadSiteFiles(selectedSite);
            showInfo("ファイル一覧を更新しました");
        }
    }

    /**
     * 共有ボタン（選択ファイルを保存先へコピー）
     */
    @FXML
    private void handleShare() {
        // Selection here is read from fileList, which is the list the table shows, not from
        // fileItems.
        List<DataManagementController.FileItem> selectedFiles = fileList.stream()
                .filter(DataManagementController.FileItem::isSelected)
                .toList();

        if (selectedFiles.isEmpty()) {
            showWarning("ファイルが選択されていません");
            return;
        }

        // 選択ファイル数に応じて処理を分岐
        if (selectedFiles.size() == 1) {
            // 1つのファイル:名前をつけて保存ダイアログ
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("ファイルを保存");
            fileChooser.setInitialFileName(selectedFiles.get(0).getFileName());
            fileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("UBXファイル", "*.ubx")
            );

            // showSaveDialog returns null if the user cancels, and in that case nothing is copied.
            File targetFile = fileChooser.showSaveDialog(shareButton.getScene().getWindow());

            if (targetFile != null) {
                try {
                    // REPLACE_EXISTING overwrites the chosen target. The platform save dialog
                    // normally asks the user to confirm an overwrite first.
                    java.nio.file.Files.copy(
                            selectedFiles.get(0).getFilePath(),
                            targetFile.toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING
                    );

                    showInfo("ファイルをコピーしました\n保存先: " + targetFile.getAbsolutePath());

                } catch (IOException e) {
                    showError("ファイルのコピーに失敗しました: " + e.getMessage());
                }
            }
        } else {
            // 複数ファイル:フォルダ選択ダイアログ

            javafx.stage.DirectoryChooser dirChooser = new javafx.stage.DirectoryChooser();
            dirChooser.setTitle("保存先フォルダを選択");

            // A null result means the folder dialog was cancelled, and then nothing is copied and
            // no summary appears.
            File targetDir = dirChooser.showDialog(shareButton.getScene().getWindow());

            if (targetDir != null) {
                int successCount = 0;
                int failCount = 0;

                for (DataManagementController.FileItem item : selectedFiles) {
                    try {
                        // The target is resolved by file name alone. Two selected files with the
                        // same name from different folders therefore land on one path, and with
                        // REPLACE_EXISTING the later copy wins.
                        Path targetPath = targetDir.toPath().resolve(item.getFileName());

                        java.nio.file.Files.copy(
                                item.getFilePath(),
                                targetPath,
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING
                        );

                        successCount++;

                    } catch (IOException e) {
                        // If one copy fails, the loop still goes on. Failures are counted and
                        // reported together in the summary instead of stopping the batch.
                        failCount++;
                        System.err.println("コピー失敗: " + item.getFileName());
                    }
                }

                showInfo(String.format(
                        "%d 件のファイルをコピーしました\n失敗: %d 件\n保存先: %s",
                        successCount, failCount, targetDir.getAbsolutePath()
                ));
            }
        }
    }

    /**
     * メール送信ボタン
     * クリップボードにファイルパスをコピーし、ユーザーがメールクライアントで添付する
     */
    @FXML
    private void handleEmailSend() {
        List<DataManagementController.FileItem> selectedFiles = fileList.stream()
                .filter(DataManagementController.FileItem::isSelected)
                .toList();

        if (selectedFiles.isEmpty()) {
            showWarning("ファイルが選択されていません");
            return;
        }

        // ファイルパスをクリップボードにコピー
        String filePathsText = selectedFiles.stream()
                .map(item -> item.getFilePath().toString())
                .collect(Collectors.joining("\n"));

        javafx.scene.input.Clipboard clipboard = javafx.scene.input.Clipboard.getSystemClipboard();
        javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
        content.putString(filePathsText);
        clipboard.setContent(content);

        showInfo("ファイルパスをクリップボードにコピーしました。\n\n"
                + "選択されたファイル:\n"
                + selectedFiles.stream()
                        .map(item -> "・" + item.getFileName())
                        .collect(Collectors.joining("\n"))
                + "\n\nメールクライアントを開いて、\nファイルを手動で添付してください。"
        );
    }

    /**
     * 削除ボタン
     */
    @FXML
    private void handleDelete() {

        List<DataManagementController.FileItem> selectedFiles = fileList.stream()
                .filter(DataManagementController.FileItem::isSelected)
                .toList();

        if (selectedFiles.isEmpty()) {
            showWarning("ファイルが選択されていません");
            return;
        }

        // 確認ダイアログ
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("削除確認");
        confirm.setContentText(String.format(
                "%d 件のファイルを削除しますか？\nこの操作は取り消せません。",
                selectedFiles.size()
        ));

        Optional<ButtonType> result = confirm.showAndWait();

        // Deletion runs only when OK is pressed. Closing the dialog or pressing cancel leaves the
        // result empty or not OK, so no file is touched.
        if (result.isPresent() && result.get() == ButtonType.OK) {

            int successCount = 0;

            for (DataManagementController.FileItem item : selectedFiles) {

                try {
                    // Files.delete throws if the file is already gone or cannot be removed. That
                    // is logged per file and the loop goes on, so successCount can be smaller than
                    // the number selected.
                    java.nio.file.Files.delete(item.getFilePath());
                    successCount++;
                } catch (IOException e) {
                    System.err.println("  → 失敗: " + e.getMessage());
                    e.printStackTrace();
                }

            }

            // リストから削除
            fileList.removeAll(selectedFiles);

            // テーブルを更新
            fileTableView.refresh();

            // サイトフォルダ一覧を更新
            setupFolderTreeView();

            // 情報を更新
            updateDataManagementInfo();

            // The message reports only the deletions that actually succeeded.
            showInfo(String.format("%d 件のファイルを削除しました", successCount));
        }

        System.out.println("=== handleDelete 完了 ===\n");
    }

    private void initializeLicense() {

        // Any exception during license setup is caught and logged, so the rest of the controller
        // still initializes without the license features.
        try {
            // ライセンスマネージャーを初期化
            licenseManager = new LicenseManager();

            // デバイスIDを表示
            if (deviceIdLabel != null) {
                // The device ID is shown as soon as the manager is built, so a user can copy it
                // before activating.
                deviceIdLabel.setText(licenseManager.getDeviceId());
            }

            // バリデートボタンのイベントハンドラー
            if (validateLicenseButton != null) {
                validateLicenseButton.setOnAction(e -> activateLicense());
            }

            // 照合ボタン
            if (verifyLicenseButton != null) {
                verifyLicenseButton.setOnAction(e -> verifyLicense());
            }

            // クリアボタン
            if (clearLicenseButton != null) {
                clearLicenseButton.setOnAction(e -> clearLicense());
            }

            // デバイスIDコピーボタン
            if (copyDeviceIdButton != null) {
                copyDeviceIdButton.setOnAction(e -> copyDeviceId());
            }

            // 初回ステータス確認
            updateLicenseStatus();

        } catch (Exception e) {
            System.err.println("ライセンス機能の初期化エラー: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void activateLicense() {
        // trim() removes surrounding whitespace, so a key made only of spaces is rejected as empty
        // below.
        String licenseKey = licenseKeyField.getText().trim();

        // バリデーション
        if (licenseKey.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "警告", "ライセンスキーを入力してください");
            return;
        }

        // UI を無効化(バリデーション中)
        validateLicenseButton.setDisable(true);
        if (verifyLicenseButton != null) {
            verifyLicenseButton.setDisable(true);
        }
        licenseKeyField.setDisable(true);
        licenseStatusLabel.setText("アクティベート中...");
        licenseStatusLabel.setStyle("-fx-text-fill: #FF9800; -fx-font-weight: bold;");

        // バックグラウンドでアクティベート
        Task<LicenseManager.LicenseResult> task = new Task<>() {
            @Override
            protected LicenseManager.LicenseResult call() {
                return licenseManager.activateLicense(licenseKey);
            }
        };

        task.setOnSucceeded(event -> {
            // Both outcome handlers re-enable the same controls. Without this, a result or an
            // error would leave the license panel locked.
            validateLicenseButton.setDisable(false);
            if (verifyLicenseButton != null) {
                verifyLicenseButton.setDisable(false);
            }
            licenseKeyField.setDisable(false);

            LicenseManager.LicenseResult result = task.getValue();

            // The status is refreshed from the manager only on success. On failure the label is
            // set directly to the unverified state.
            if (result.success) {
                showAlert(Alert.AlertType.INFORMATION, "✅ アクティベート完了",
                        result.message + "\n\nライセンス種別: " + result.getLicenseTypeName()
                        + "\n有効期限: " + result.getExpiryDateString());
                updateLicenseStatus();
            } else {
                showAlert(Alert.AlertType.ERROR, "アクティベート失敗", result.message);
                licenseStatusLabel.setText("ライセンス未認証");
                licenseStatusLabel.setStyle("-fx-text-fill: #f44336; -fx-font-weight: bold;");
            }
        });

        task.setOnFailed(event -> {
            validateLicenseButton.setDisable(false);
            if (verifyLicenseButton != null) {
                verifyLicenseButton.setDisable(false);
            }
            licenseKeyField.setDisable(false);

            Throwable exception = task.getException();
            showAlert(Alert.AlertType.ERROR, "エラー",
                    "通信エラーが発生しました\n\n" + (exception != null ? exception.getMessage() : "不明なエラー"));
            licenseStatusLabel.setText("ライセンス未認証");
            licenseStatusLabel.setStyle("-fx-text-fill: #f44336; -fx-font-weight: bold;");
        });

        // A plain thread is used, so it is not a daemon. A slow request can keep the JVM running
        // after the window closes until the request returns.
        new Thread(task).start();
    }

    private void verifyLicense() {
        if (verifyLicenseButton != null) {
            verifyLicenseButton.setDisable(true);
        }
        licenseStatusLabel.setText("検証中...");
        licenseStatusLabel.setStyle("-fx-text-fill: #FF9800; -fx-font-weight: bold;");

        Task<LicenseManager.LicenseResult> task = new Task<>() {
            @Override
            protected LicenseManager.LicenseResult call() {
                return licenseManager.verifyLicense();
            }
        };

        task.setOnSucceeded(event -> {
            if (verifyLicenseButton != null) {
                verifyLicenseButton.setDisable(false);
            }

            LicenseManager.LicenseResult result = task.getValue();
            showAlert(Alert.AlertType.INFORMATION, "検証結果", result.message);
            updateLicenseStatus();
        });

        task.setOnFailed(event -> {
            if (verifyLicenseButton != null) {
                verifyLicenseButton.setDisable(false);
            }

            Throwable exception = task.getException();
            showAlert(Alert.AlertType.ERROR, "検証エラー",
                    exception != null ? exception.getMessage() : "不明なエラー");
            // Even after an error the status is re-read, so the label does not stay stuck on
            // "検証中...".
            updateLicenseStatus();
        });

        new Thread(task).start();
    }
}
