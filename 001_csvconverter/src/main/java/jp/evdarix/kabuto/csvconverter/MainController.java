/*
 * JavaFX controller that turns a chosen CSV file into coordinate output through CsvConverter and
 * shows the rows in a table. Choosing a CSV enables Convert, which reads the antenna height, then
 * on a worker thread runs readCsv, calculateCoordinates and writeOutput to auto-save
 * "<base>_XYH.txt" beside the input. The results then reach the table on the FX thread through
 * Platform.runLater. The last records and height are kept so Save can write them again to a path
 * the user picks. A single ParameterManager is shared by the downloader, which loads geoid
 * parameters into it, and by every converter, which reads it, while updateGeoidStatus mirrors its
 * isGeoidLoaded flag.
 */
package jp.evdarix.kabuto.csvconverter;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * FXML コントローラ。
 *
 *   - CSV 選択と変換（変換結果は自動保存）
 *   - 保存場所選択ダイアログによる保存
 *   - geoid.txt ステータス表示
 */
public class MainController implements Initializable {

    // ── FXML バインディング ────────────────────────────────────────────
    @FXML private TextField  csvPathField;
    @FXML private TextField  antennaHeightField;
    @FXML private Label      statusLabel;
    @FXML private Label      geoidStatusLabel;
    @FXML private Button     convertButton;
    @FXML private Button     selectCsvButton;
    @FXML private Button     downloadParamsButton;
    @FXML private Button     saveTextButton;

    @FXML private TableView<CsvRecordRow>             resultTable;
    @FXML private TableColumn<CsvRecordRow, String>   colDatetime;
    @FXML private TableColumn<CsvRecordRow, String>   colFix;
    @FXML private TableColumn<CsvRecordRow, Integer>  colKei;
    @FXML private TableColumn<CsvRecordRow, String>   colX;
    @FXML private TableColumn<CsvRecordRow, String>   colY;
    @FXML private TableColumn<CsvRecordRow, String>   colH;
    @FXML private TableColumn<CsvRecordRow, String>   colGeoidH;
    @FXML private TableColumn<CsvRecordRow, String>   colLat;
    @FXML private TableColumn<CsvRecordRow, String>   colLon;
    @FXML private Label      recordCountLabel;

    // ── 内部状態 ───────────────────────────────────────────────────────
    private final ParameterManager    paramManager = new ParameterManager();
    /**
     * Built in initialize rather than at field creation, and given PARAM_DIR as the place where
     * parameter files are kept.
     */
    private       ParameterDownloader downloader;
    private       File                selectedCsvFile;

    // 変換済みデータ（保存ボタン用に保持）
    private List<CsvRecord> lastRecords      = null;
    /**
     * Stored together with lastRecords so that Save writes the same antenna height that the
     * conversion used.
     */
    private double          lastAntennaHeight = 0.0;

    // デフォルトのパラメータ保存ディレクトリ
    private static Path PARAM_DIR;
    static {
        // Picks a per-OS folder: on Windows it is LOCALAPPDATA, or the user's home if that
        // variable is unset, plus "CsvConverter"; on macOS it is under Library/Application
        // Support; elsewhere it is a hidden ".csvconverter" folder in home.
        final String os   = System.getProperty("os.name").toLowerCase();
        final String home = System.getProperty("user.home");
        if (os.contains("win")) {
            final String appData = System.getenv("LOCALAPPDATA");
            PARAM_DIR = Paths.get(appData != null ? appData : home, "CsvConverter");
        } else if (os.contains("mac")) {
            PARAM_DIR = Paths.get(home, "Library", "Application Support", "CsvConverter");
        } else {
            PARAM_DIR = Paths.get(home, ".csvconverter");
        }
    }

    // ── 初期化 ────────────────────────────────────────────────────────

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        downloader = new ParameterDownloader(PARAM_DIR);

        // Convert stays disabled until a CSV is chosen, and Save until a conversion succeeds.
        antennaHeightField.setText("0.000");
        convertButton.setDisable(true);
        saveTextButton.setDisable(true);

        // Shows the not-loaded state at once, because the asynchronous parameter load below only
        // refreshes the label when it finishes.
        updateGeoidStatus();

        // PropertyValueFactory finds each value on CsvRecordRow by property name, so these strings
        // must match that class's getters or properties, or the column shows empty.
        colDatetime.setCellValueFactory(new PropertyValueFactory<>("datetime"));
        colFix     .setCellValueFactory(new PropertyValueFactory<>("fix"));
        colKei     .setCellValueFactory(new PropertyValueFactory<>("kei"));
        colX       .setCellValueFactory(new PropertyValueFactory<>("x"));
        colY       .setCellValueFactory(new PropertyValueFactory<>("y"));
        colH       .setCellValueFactory(new PropertyValueFactory<>("h"));
        colGeoidH  .setCellValueFactory(new PropertyValueFactory<>("geoidH"));
        colLat     .setCellValueFactory(new PropertyValueFactory<>("lat"));
        colLon     .setCellValueFactory(new PropertyValueFactory<>("lon"));

        // パラメータを非同期ロード
        downloader.loadParamsAsync(paramManager, this::updateGeoidStatus);
    }

    // ── ボタンハンドラ ────────────────────────────────────────────────

    @FXML
    private void onSelectCsv() {
        FileChooser fc = new FileChooser();
        fc.setTitle("CSVファイルを選択");
        fc.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSV ファイル", "*.csv"));

        // The dialog is owned by the window that holds csvPathField, so it stays modal to the main
        // stage.
        final Stage  stage = (Stage) csvPathField.getScene().getWindow();
        final File   file  = fc.showOpenDialog(stage);

        // A null result means the dialog was cancelled, and the previous selection and button
        // state are kept.
        if (file != null) {
            selectedCsvFile = file;
            csvPathField.setText(file.getAbsolutePath());
            convertButton.setDisable(false);
            setStatus("CSVファイルを選択しました", "");
        }
    }

    @FXML
    private void onDownloadParams() {
        final Stage stage = (Stage) csvPathField.getScene().getWindow();
        // Once download and load finish, the callback refreshes the geoid label and reports
        // success.
        downloader.checkAndDownload(stage, paramManager, () -> {
            updateGeoidStatus();
            setStatus("パラメータファイルの読み込みが完了しました", "-fx-text-fill: #81c784;");
        });
    }

    @FXML
    private void onConvert() {
        if (selectedCsvFile == null) {
            showAlert("CSVファイルを選択してください");
            return;
        }

        // Blank input counts as 0.0 and "1.800" parses to 1.8, while "abc" shows an alert and
        // returns before any state changes.
        final double antennaHeight;
        try {
            final String txt = antennaHeightField.getText().trim();
            antennaHeight = txt.isEmpty() ? 0.0 : Double.parseDouble(txt);
        } catch (NumberFormatException e) {
            showAlert("アンテナ高は数値で入力してください（例: 1.800）");
            return;
        }

        // Both buttons are disabled and the table is cleared so a second conversion can't start
        // while this one runs.
        convertButton.setDisable(true);
        saveTextButton.setDisable(true);
        setStatus("⏳  変換中...", "-fx-text-fill: #ffb74d;");
        resultTable.getItems().clear();

        // 変換はバックグラウンドで行い、結果の反映は Platform.runLater() で UI スレッドへ渡す
        new Thread(() -> {
            try {
                final CsvConverter conv = new CsvConverter(paramManager);
                // The same list is filled with coordinates, written to disk, kept for Save and
                // shown in the table.
                final List<CsvRecord> records = conv.readCsv(selectedCsvFile);
                conv.calculateCoordinates(records, antennaHeight);

                // 自動保存パスの決定
                String base = selectedCsvFile.getName();
                // Strips a ".csv" ending in any letter case, so "Data.CSV" becomes "Data_XYH.txt",
                // but "a.txt" keeps its full name and becomes "a.txt_XYH.txt".
                if (base.toLowerCase().endsWith(".csv")) {
                    base = base.substring(0, base.length() - 4);
                }
                final File autoOut = new File(selectedCsvFile.getParent(), base + "_XYH.txt");
                // The geoid flag is read at write time, so the file reflects whether parameters
                // had loaded by then.
                conv.writeOutput(records, autoOut, antennaHeight, paramManager.isGeoidLoaded());

                // 保存ボタン用に保持
                lastRecords      = records;
                // Assigned on the worker thread before the UI update is queued, so Save can
                // already see these records when its button is re-enabled.
                lastAntennaHeight = antennaHeight;

                // Table, labels and dialogs are only touched here, on the FX application thread.
                Platform.runLater(() -> {
                    resultTable.getItems().clear();
                    for (final CsvRecord r : records) {
                        resultTable.getItems().add(new CsvRecordRow(r));
                    }
                    recordCountLabel.setText(records.size() + " 件");
                    setStatus(
                        "✓  完了  —  " + autoOut.getName() + "  に自動保存",
                        "-fx-text-fill: #81c784; -fx-font-weight: bold;"
                    );
                    convertButton.setDisable(false);
                    saveTextButton.setDisable(false);

                    // 完了ダイアログ（自動保存先を表示）
                    final Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("変換完了");
                    alert.setHeaderText("変換が完了しました");
                    alert.setContentText(
                        "自動保存先:\n" + autoOut.getAbsolutePath() +
                        "\n\n処理件数: " + records.size() + " 件" +
                        "\nアンテナ高: " + antennaHeight + " m" +
                        (paramManager.isGeoidLoaded()
                            ? "\nジオイド補正: あり"
                            : "\nジオイド補正: なし（「取得/更新」でパラメータを取得してください）") +
                        "\n\n「テキストとして保存」で任意の場所にも保存できます。"
                    );
                    alert.getDialogPane().getButtonTypes().setAll(ButtonType.OK);
                    alert.showAndWait();
                });

            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> {
                    setStatus("⚠  エラー: " + e.getMessage(), "-fx-text-fill: #e57373;");
                    // Only Convert is re-enabled; Save stays disabled after a failure even though
                    // lastRecords still holds the previous successful result.
                    convertButton.setDisable(false);
                    showAlert("変換中にエラーが発生しました:\n" + e.getMessage());
                });
            }
        }).start();
    }

    /**
     * 「テキストとして保存」ボタン。
     * lastRecords が存在する場合、保存先をダイアログで選択して writeOutput を再実行。
     */
    @FXML
    private void onSaveText() {
        // Guards against Save being used before any conversion, or after one that produced no
        // rows.
        if (lastRecords == null || lastRecords.isEmpty()) {
            showAlert("保存するデータがありません。先に変換を実行してください。");
            return;
        }

        final FileChooser fc = new FileChooser();
        fc.setTitle("テキストファイルとして保存");
        fc.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("テキストファイル (*.txt)", "*.txt"),
            new FileChooser.ExtensionFilter("CSV ファイル (*.csv)",    "*.csv"),
            new FileChooser.ExtensionFilter("すべてのファイル (*.*)",  "*.*")
        );

        // 初期ディレクトリ／ファイル名のヒント
        if (selectedCsvFile != null) {
            // Suggests the input's folder and the same "<base>_XYH.txt" name that the auto-save
            // used.
            fc.setInitialDirectory(selectedCsvFile.getParentFile());
            String base = selectedCsvFile.getName();
            if (base.toLowerCase().endsWith(".csv")) {
                base = base.substring(0, base.length() - 4);
            }
            fc.setInitialFileName(base + "_XYH.txt");
        }

        final Stage stage    = (Stage) csvPathField.getScene().getWindow();
        final File  saveFile = fc.showSaveDialog(stage);

        // A null file means the user cancelled, so nothing is written.
        if (saveFile == null) return; // キャンセル

        try {
            // A new converter writes the kept records; the geoid flag is read now, so it can
            // differ from the one used when the records were converted.
            new CsvConverter(paramManager)
                    .writeOutput(lastRecords, saveFile, lastAntennaHeight,
                                 paramManager.isGeoidLoaded());
            setStatus("💾  保存完了  —  " + saveFile.getName(),
                      "-fx-text-fill: #4fc3f7; -fx-font-weight: bold;");

            // 保存完了ダイアログ
            final Alert ok = new Alert(Alert.AlertType.INFORMATION);
            ok.setTitle("保存完了");
            ok.setHeaderText("ファイルを保存しました");
            ok.setContentText(
                "保存先:\n" + saveFile.getAbsolutePath() +
                "\n\n文字コード: Shift_JIS（Windows-31J）\n" +
                "Excel で直接開けます。"
            );
            ok.getDialogPane().getButtonTypes().setAll(ButtonType.OK);
            ok.showAndWait();

        } catch (Exception e) {
            e.printStackTrace();
            setStatus("⚠  保存エラー: " + e.getMessage(), "-fx-text-fill: #e57373;");
            showAlert("ファイルの保存に失敗しました:\n" + e.getMessage());
        }
    }

    // ── ヘルパー ──────────────────────────────────────────────────────

    private void updateGeoidStatus() {
        // Removes the opposite class and "status-checking", then adds the matching class only if
        // it is absent, because the style-class list would otherwise gather duplicates on repeated
        // calls.
        if (paramManager.isGeoidLoaded()) {
            geoidStatusLabel.setText("✓  geoid.txt 読込済  —  ジオイド補正 有効");
            geoidStatusLabel.getStyleClass().removeAll("geoid-ng", "status-checking");
            if (!geoidStatusLabel.getStyleClass().contains("geoid-ok"))
                geoidStatusLabel.getStyleClass().add("geoid-ok");
        } else {
            geoidStatusLabel.setText("✗  geoid.txt 未読込  —  ジオイド補正なし（右の「取得/更新」でDL）");
            geoidStatusLabel.getStyleClass().removeAll("geoid-ok", "status-checking");
            if (!geoidStatusLabel.getStyleClass().contains("geoid-ng"))
                geoidStatusLabel.getStyleClass().add("geoid-ng");
        }
    }

    private void setStatus(String text, String style) {
        statusLabel.setText(text);
        statusLabel.setStyle(style);
    }

    /**
     * Blocks in showAndWait until the user dismisses it, so it must run on the FX thread; the
     * worker reaches it only through runLater.
     */
    private void showAlert(String msg) {
        final Alert a = new Alert(Alert.AlertType.WARNING);
        a.setTitle("確認"); a.setContentText(msg);
        a.getDialogPane().getButtonTypes().setAll(ButtonType.OK);
        a.showAndWait();
    }
}
