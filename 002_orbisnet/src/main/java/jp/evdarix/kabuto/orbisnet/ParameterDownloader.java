/*
 * Keeps two parameter files, geoid.txt and semidyna.txt, in a per-user data directory and in step
 * with a download server, asking the user through JavaFX dialogs before each download.
 * checkAndDownloadParameters is the entry point. If either file is missing, it offers a first
 * download. Otherwise a worker thread fetches info.json and compares each file's update_date with
 * the copy saved in version.json. Downloads run on worker threads that post progress and results
 * back to the FX thread with Platform.runLater, and on each path the caller's callback runs once
 * the flow ends, whether it finished, was declined or failed.
 */
package jp.evdarix.kabuto.orbisnet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONObject;

public class ParameterDownloader {

    /**
     * Computed once at class load by getAppDataDirectory, which also tries to create the
     * directory; the local paths below and getDataDirectory all derive from it.
     */
    private static final String PARAMETER_DIR = getAppDataDirectory();

    // パラメータファイルのURL
    private static final String GEOID_URL = "https://www.parameter-server.example/params/geoid.txt";
    private static final String SEMIDYNA_URL = "https://www.parameter-server.example/params/semidyna.txt";

    // パラメータファイルのローカルパス
    private static final String GEOID_FILE_PATH = PARAMETER_DIR + File.separator + "geoid.txt";
    private static final String SEMIDYNA_FILE_PATH = PARAMETER_DIR + File.separator + "semidyna.txt";

    // パラメータサーバーのベースURL（環境変数 PARAMETER_BASE_URL があればそちらを使う）
    private static final String BASE_URL = Optional.ofNullable(System.getenv("PARAMETER_BASE_URL"))
            .orElse("https://www.parameter-server.example/params/");
    /**
     * BASE_URL is joined to file names by plain concatenation, here and in downloadFile, so a
     * value given through PARAMETER_BASE_URL must end with a slash.
     */
    private static final String INFO_JSON_URL = BASE_URL + "info.json";
    /**
     * Local record of the info.json last applied; it is written only after both files have
     * downloaded, and read to decide whether updates are due.
     */
    private static final String VERSION_FILE = "version.json";

    /**
     * Dates in info.json and version.json must use this four-digit year, two-digit month and day
     * form; any other form makes isUpdateNeeded treat the file as outdated.
     */
    private static final DateTimeFormatter DATE_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final Path parameterPath;
    private final Path versionFilePath;
    /**
     * Whether the last download finished; its callback also runs after a failure.
     */
    private boolean downloadSucceeded;

    /**
     * Both paths resolve against the directory fixed at class load, so every instance works on the
     * same files.
     */
    public ParameterDownloader() {
        parameterPath = Paths.get(PARAMETER_DIR);
        versionFilePath = parameterPath.resolve(VERSION_FILE);
    }

    /**
     * アプリケーションデータディレクトリを取得（OS別）
     *
     * @return アプリケーションデータディレクトリのパス
     */
    private static String getAppDataDirectory() {
        String userHome = System.getProperty("user.home");
        String os = System.getProperty("os.name").toLowerCase();
        String appDataPath;

        if (os.contains("win")) {
            // Windows
            String localAppData = System.getenv("LOCALAPPDATA");
            // LOCALAPPDATA is preferred; when it is unset, the Local folder under the home
            // directory is built by hand.
            if (localAppData != null) {
                appDataPath = localAppData + File.separator + "OrbisNet";
            } else {
                appDataPath = userHome + File.separator + "AppData" + File.separator + "Local" + File.separator + "OrbisNet";
            }
        } else if (os.contains("mac")) {
            // macOS
            appDataPath = userHome + File.separator + "Library" + File.separator +
                    "Application Support" + File.separator + "OrbisNet";
        } else {
            // Linux/Unix
            appDataPath = userHome + File.separator + ".orbisnet";
        }

        File dir = new File(appDataPath);
        if (!dir.exists()) {
            boolean created = dir.mkdirs();
            // A failed mkdirs is only logged and the path is still returned;
            // checkAndDownloadParameters retries with Files.createDirectories, which throws
            // instead.
            if (!created) {
                System.err.println("ディレクトリの作成に失敗しました: " + appDataPath);
            }
        }

        return appDataPath;
    }

    /**
     * ファイル保存用のデータディレクトリを取得
     *
     * @return データファイル保存ディレクトリのパス
     */
    public static String getDataDirectory() {
        return PARAMETER_DIR;
    }

    /**
     * パラメータファイルのチェックとダウンロード
     *
     * @param owner    親ウィンドウ
     * @param callback ダウンロード完了後のコールバック
     */
    public void checkAndDownloadParameters(Stage owner, Runnable callback) {
        try {
            // parameterディレクトリが存在しない場合は作成
            if (!Files.exists(parameterPath)) {
                Files.createDirectories(parameterPath);
            }

            // 必須ファイルの存在確認
            boolean geoidExists = Files.exists(parameterPath.resolve("geoid.txt"));
            boolean semidynaExists = Files.exists(parameterPath.resolve("semidyna.txt"));

            // The first-download branch shows a blocking Alert on the calling thread, so the call
            // must come from the JavaFX application thread.
            if (!geoidExists || !semidynaExists) {
                // 必須ファイルが無い場合はダウンロード確認ダイアログを表示
                showInitialDownloadDialog(owner, callback);
                return;
            }

            // 既存ファイルがある場合は更新チェック
            checkForUpdatesAsync(owner, callback);

        } catch (Exception e) {
            // Any failure here, such as an uncreatable directory, is shown and then the callback
            // still runs, so the caller is not left waiting.
            e.printStackTrace();
            showErrorDialog("パラメータファイルのチェック中にエラーが発生しました: " + e.getMessage());
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * 非同期で更新チェック
     */
    private void checkForUpdatesAsync(Stage owner, Runnable callback) {
        // The network check runs off the FX thread. An exception escaping checkForUpdatesInternal
        // still leads to the callback, which then runs on this worker thread.
        new Thread(() -> {
            try {
                checkForUpdatesInternal(owner, callback);
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.run();
                }
            }
        }).start();
    }

    /**
     * 初回ダウンロードダイアログを表示
     */
    private void showInitialDownloadDialog(Stage owner, Runnable callback) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("パラメータファイルのダウンロード");
        alert.setHeaderText("必要なパラメータファイルが見つかりません");
        alert.setContentText("以下のファイルをダウンロードしますか？\n\n" +
                "• geoid.txt (ジオイド補正パラメータ - 約2.9MB)\n" +
                "• semidyna.txt (CLAS今期元期変換パラメータ - 約900KB)\n\n" +
                "ダウンロードには数秒〜数十秒かかります。");

        Optional<ButtonType> result = alert.showAndWait();
        // Only an explicit OK starts the download; closing the dialog gives an empty result, and
        // the callback runs with nothing downloaded.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            downloadAllParameters(owner, callback);
        } else {
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * 更新チェック処理（内部用）
     */
    private void checkForUpdatesInternal(Stage owner, Runnable callback) {
        try {
            // サーバーからinfo.jsonを取得
            JSONObject serverInfo = fetchInfoJson();

            // ローカルバージョン情報を読み込み
            JSONObject localInfo = loadLocalVersionInfo();

            // 更新が必要なファイルをチェック
            boolean needsUpdate = false;
            StringBuilder updateMessage = new StringBuilder();

            if (isUpdateNeeded(serverInfo, localInfo, "geoid.txt")) {
                needsUpdate = true;
                JSONObject geoidInfo = serverInfo.getJSONObject("geoid.txt");
                updateMessage.append("• geoid.txt (").append(geoidInfo.getString("update_date")).append(")\n");
            }

            if (isUpdateNeeded(serverInfo, localInfo, "semidyna.txt")) {
                needsUpdate = true;
                JSONObject semiInfo = serverInfo.getJSONObject("semidyna.txt");
                updateMessage.append("• semidyna.txt (").append(semiInfo.getString("update_date")).append(")\n");
            }

            if (needsUpdate) {
                // Only the dialog goes to the FX thread. serverInfo is passed along, but
                // downloadAllParameters fetches info.json again before downloading.
                Platform.runLater(() -> {
                    showUpdateDialog(owner, updateMessage.toString(), serverInfo, callback);
                });
            } else {
                // 更新不要の場合はサイレントに完了
                if (callback != null) {
                    // When nothing is newer, the callback runs here on the worker thread rather
                    // than the FX thread, so a callback that touches the UI must post its own
                    // work.
                    callback.run();
                }
            }

        } catch (Exception e) {
            // Network or JSON errors leave the check silent: no dialog, just the callback.
            e.printStackTrace();
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * 更新ダイアログの表示
     */
    private void showUpdateDialog(Stage owner, String message, JSONObject serverInfo, Runnable callback) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("パラメータファイルの更新");
        alert.setHeaderText("新しいパラメータファイルが利用可能です");
        alert.setContentText("以下のファイルに更新があります:\n\n" + message + "\n更新しますか？\n（後で手動で更新することもできます）");

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // ダウンロード実行
            downloadAllParameters(owner, callback);
        } else {
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * 全パラメータファイルをダウンロード
     */
    private void downloadAllParameters(Stage owner, Runnable callback) {
        // Reset before the worker starts, so a true value left by an earlier download cannot pass
        // manualDownload's success check; it turns true only in the progress flow's final success
        // step.
        downloadSucceeded = false;
        new Thread(() -> {
            try {
                // バージョン情報を取得
                JSONObject serverInfo = fetchInfoJson();

                // UIスレッドでプログレスダイアログを表示
                Platform.runLater(() -> {
                    showProgressDialog(owner, serverInfo, callback);
                });

            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> {
                    showErrorDialog("ダウンロード中にエラーが発生しました: " + e.getMessage());
                    if (callback != null) {
                        callback.run();
                    }
                });
            }
        }).start();
    }

    /**
     * ダウンロードプログレスダイアログを表示
     */
    private void showProgressDialog(Stage owner, JSONObject info, Runnable callback) {
        // ラムダ式からアクセスするため配列で保持
        final Alert[] progressAlertHolder = new Alert[1];

        // The one-element array lets the worker's lambdas read and clear the dialog reference; the
        // null checks below skip status updates still queued after the dialog has closed.
        Platform.runLater(() -> {
            // プログレスダイアログを作成
            Alert progressAlert = new Alert(Alert.AlertType.INFORMATION);
            progressAlert.setTitle("ダウンロード中");
            progressAlert.setHeaderText("パラメータファイルをダウンロードしています...");

            // ボタンを非表示にして、キャンセル不可にする
            progressAlert.getDialogPane().getButtonTypes().clear();

            // プログレスバーを作成
            ProgressBar progressBar = new ProgressBar(0);
            progressBar.setPrefWidth(400);
            Label statusLabel = new Label("準備中...");

            // コンテンツを設定
            VBox vbox = new VBox(10, progressBar, statusLabel);
            progressAlert.getDialogPane().setContent(vbox);

            // ownerを設定（あれば）
            if (owner != null) {
                progressAlert.initOwner(owner);
            }

            // ダイアログを表示（non-blocking）
            progressAlert.show();

            // 配列に保持（ラムダ式からアクセス可能にする）
            progressAlertHolder[0] = progressAlert;

            // バックグラウンドでダウンロード実行
            new Thread(() -> {
                try {
                    // GEOIDファイルをダウンロード
                    Platform.runLater(() -> {
                        if (progressAlertHolder[0] != null) {
                            statusLabel.setText("geoid.txt をダウンロード中... (約2.9MB)");
                            // Progress values are fixed steps set before each stage, not measured
                            // from bytes: 0.3 before geoid.txt, 0.6 before semidyna.txt, 0.9
                            // before saving, 1.0 at the end.
                            progressBar.setProgress(0.3);
                        }
                    });
                    downloadFile("geoid.txt");

                    // SEMIDYNAファイルをダウンロード
                    Platform.runLater(() -> {
                        if (progressAlertHolder[0] != null) {
                            statusLabel.setText("semidyna.txt をダウンロード中... (約900KB)");
                            progressBar.setProgress(0.6);
                        }
                    });
                    // The downloads run one after another. If geoid.txt succeeds and this one
                    // fails, the new geoid.txt stays while version.json keeps its old dates, so a
                    // later check can offer both files again.
                    downloadFile("semidyna.txt");

                    // バージョン情報を保存
                    Platform.runLater(() -> {
                        if (progressAlertHolder[0] != null) {
                            statusLabel.setText("バージョン情報を保存中...");
                            progressBar.setProgress(0.9);
                        }
                    });
                    // saveVersionInfo logs and swallows write errors, so the flow still reports
                    // success, and a later check that sees old or missing dates offers the update
                    // again.
                    saveVersionInfo(info);

                    // 完了
                    Platform.runLater(() -> {
                        if (progressAlertHolder[0] != null) {
                            progressBar.setProgress(1.0);
                            statusLabel.setText("ダウンロード完了！");
                        }
                    });

                    // The short pause keeps the full bar and final status visible before the
                    // dialog closes.
                    Thread.sleep(500);

                    // ダイアログを閉じて成功メッセージを表示
                    Platform.runLater(() -> {
                        closeProgressDialog(progressAlertHolder[0]);
                        progressAlertHolder[0] = null;
                        showInfoDialog("パラメータファイルのダウンロードが完了しました。");
                        // The flag is set before the callback, which is how manualDownload's
                        // wrapper tells success from failure; showInfoDialog blocks first, so the
                        // callback runs only after the user dismisses it.
                        downloadSucceeded = true;
                        if (callback != null) {
                            callback.run();
                        }
                    });

                } catch (Exception e) {
                    System.err.println("ダウンロードエラー: " + e.getMessage());
                    e.printStackTrace();
                    Platform.runLater(() -> {
                        // On failure the flag stays false from downloadAllParameters, and the
                        // callback runs after the error dialog is dismissed.
                        closeProgressDialog(progressAlertHolder[0]);
                        progressAlertHolder[0] = null;
                        showErrorDialog("ダウンロード中にエラーが発生しました: " + e.getMessage());
                        if (callback != null) {
                            callback.run();
                        }
                    });
                }
            }).start();
        });
    }

    /**
     * プログレスダイアログをクローズするヘルパーメソッド
     */
    private void closeProgressDialog(Alert alert) {
        // Null is accepted so both final steps can call this. Because the dialog has no buttons
        // left, its window is hidden directly before close(); errors here are only logged.
        if (alert != null) {
            try {
                // ダイアログのウィンドウを取得してクローズ
                Window window = alert.getDialogPane().getScene().getWindow();
                if (window != null) {
                    window.hide();
                }
                alert.close();
            } catch (Exception e) {
                System.err.println("ダイアログクローズエラー: " + e.getMessage());
            }
        }
    }

    /**
     * 情報ダイアログを表示
     */
    private void showInfoDialog(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("成功");
        alert.setHeaderText("ダウンロード完了");
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * ファイルをダウンロード
     */
    private void downloadFile(String fileName) throws IOException {
        String fileUrl = BASE_URL + fileName;
        Path targetPath = parameterPath.resolve(fileName);
        // The URL is BASE_URL plus the bare name, and the file is saved under the same name in
        // parameterPath, with a .part sibling holding the download in progress.
        Path partPath = parameterPath.resolve(fileName + ".part");


        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream out = null;

        try {
            URL url = new URL(fileUrl);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000);
            // Each timeout bounds a single connect or read, not the whole transfer; a stall ends
            // up wrapped in the IOException thrown below.
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", "OrbisNet/2.0");
            connection.setInstanceFollowRedirects(true);

            connection.connect();

            int responseCode = connection.getResponseCode();
            // Any status other than 200 becomes an IOException before any file is created.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String errorMsg = "HTTPエラー: " + responseCode + " - " + connection.getResponseMessage();
                System.err.println(errorMsg);
                throw new IOException(errorMsg);
            }

            in = connection.getInputStream();

            // PathをFileに変換
            // The download goes to a temporary file beside the target, which replaces the target
            // only once it is complete, so a stream that breaks partway leaves the old file as it was.
            File targetFile = partPath.toFile();
            out = new FileOutputStream(targetFile);

            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalBytes = 0;

            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
            }

            out.flush();
            // Closed before the length check and the move so all bytes are written and the file is
            // not held open during the rename. The later close in finally then has no effect.
            out.close();
            // A connection that drops early can end the stream without an error, so the byte count
            // is checked against the length the server announced.
            long expectedBytes = connection.getContentLengthLong();
            // For example, an announced 900000 bytes with 600000 read throws; -1, meaning no
            // length was sent, skips the check.
            if (expectedBytes >= 0 && totalBytes != expectedBytes) {
                throw new IOException("接続が途中で切れました (" + totalBytes + " / " + expectedBytes + " バイト)");
            }
            // REPLACE_EXISTING lets an update overwrite the current file; without it, replacing an
            // existing file would fail here.
            Files.move(partPath, targetPath, StandardCopyOption.REPLACE_EXISTING);

        } catch (Exception e) {
            System.err.println("★★★ ダウンロード中に例外発生 ★★★");
            System.err.println("例外タイプ: " + e.getClass().getName());
            System.err.println("メッセージ: " + e.getMessage());
            e.printStackTrace();
            // Every failure, including a length mismatch or a failed move, removes the partial
            // file and is rethrown as one IOException carrying the failure prefix.
            Files.deleteIfExists(partPath);
            // 例外を再スロー
            throw new IOException("ダウンロード失敗: " + e.getMessage(), e);
        } finally {
            // リソースの確実なクローズ
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                System.err.println("FileOutputStream クローズエラー: " + e.getMessage());
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                // クローズ時の例外は無視
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * サーバーからinfo.jsonを取得
     */
    private JSONObject fetchInfoJson() throws IOException {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(INFO_JSON_URL);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", "OrbisNet/2.0");

            // getResponseCode sends the request itself, so no explicit connect is needed.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTPエラー: " + responseCode);
            }

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without their breaks, which in JSON can only be whitespace
                    // between tokens, so the parsed object is the same.
                    response.append(line);
                }

                return new JSONObject(response.toString());
            }
        } catch (Exception e) {
            System.err.println("info.json取得エラー: " + e.getMessage());
            e.printStackTrace();
            // A bad status, an I/O error and unparsable JSON all come out as one IOException; the
            // update check stays silent on it, while the download flow shows an error.
            throw new IOException("info.json取得失敗: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * ローカルのバージョン情報を読み込み
     */
    private JSONObject loadLocalVersionInfo() {
        if (!Files.exists(versionFilePath)) {
            return new JSONObject();
        }

        try {
            String content = new String(Files.readAllBytes(versionFilePath), "UTF-8");
            return new JSONObject(content);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * バージョン情報を保存
     */
    private void saveVersionInfo(JSONObject info) {
        try {
            // Overwrites the local record with the whole server info.json, indented by two spaces.
            Files.write(versionFilePath, info.toString(2).getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新が必要かどうかをチェック
     */
    private boolean isUpdateNeeded(JSONObject serverInfo, JSONObject localInfo, String fileName) {
        try {
            // ローカルに情報がない場合は更新必要
            if (!localInfo.has(fileName)) {
                // A missing local entry returns true before the server data is read.
                return true;
            }

            // 更新日を比較
            String serverDate = serverInfo.getJSONObject(fileName).getString("update_date");
            String localDate = localInfo.getJSONObject(fileName).getString("update_date");

            LocalDate serverUpdateDate = LocalDate.parse(serverDate, DATE_FORMATTER);
            LocalDate localUpdateDate = LocalDate.parse(localDate, DATE_FORMATTER);

            // Only strictly newer counts: equal dates return false, and so does a local date later
            // than the server's.
            return serverUpdateDate.isAfter(localUpdateDate);

        } catch (Exception e) {
            e.printStackTrace();
            // Any lookup or parse error, such as a missing server entry or a badly formed date,
            // counts as needing an update.
            return true; // エラーの場合は更新を試みる
        }
    }

    /**
     * 成功ダイアログを表示
     */
    private void showSuccessDialog() {
        // Shown only from manualDownload's wrapper, after the progress flow's own info dialog.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("ダウンロード完了");
        alert.setHeaderText("パラメータファイルのダウンロードが完了しました");
        alert.setContentText("geoid.txt と semidyna.txt を正常にダウンロードしました。");
        alert.showAndWait();
    }

    /**
     * エラーダイアログを表示
     */
    private void showErrorDialog(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("エラー");
        alert.setHeaderText("パラメータファイルのダウンロードに失敗しました");
        alert.setContentText(message + "\n\n既存のファイルがあればそちらを使用します。\n" +
                "手動でダウンロードする場合は parameter フォルダに配置してください。");
        // Blocks until dismissed; every caller runs its callback only after this returns.
        alert.showAndWait();
    }

    /**
     * 手動でパラメータをダウンロード
     */
    public void manualDownload(Stage owner, Runnable afterDownload) {
        // Unlike checkAndDownloadParameters, this skips the existence and date checks and goes
        // straight to downloading both files when OK is chosen.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("パラメータファイルのダウンロード");
        alert.setHeaderText("パラメータファイルを再ダウンロードします");
        alert.setContentText("geoid.txt と semidyna.txt をダウンロードしますか？\n" +
                "（既存のファイルは上書きされます）\n\n" +
                "ダウンロード後、パラメータファイルを再読み込みします。");

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // When manualDownload starts a download, the caller's callback is wrapped in runLater,
            // so on success the user sees the info dialog from the progress flow and then this
            // success dialog. If the user cancels this dialog, afterDownload is never run; after a
            // failed download, which has shown its error, neither runs.
            downloadAllParameters(owner, () -> {
                // The wrapper serves as the callback for every end of the flow, so it filters out
                // failures by reading the flag set in the progress flow.
                if (!downloadSucceeded) {
                    return;
                }
                Platform.runLater(() -> {
                    showSuccessDialog();
                    if (afterDownload != null) {
                        afterDownload.run();
                    }
                });
            });
        }
    }
}
