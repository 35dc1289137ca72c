/*
 * Fetches geoid.txt over HTTP into a parameter folder and loads it into a ParameterManager.
 * loadParamsAsync reads a file already in the folder; checkAndDownload first asks the user, then
 * downloads and reads. Both do the slow work on a daemon thread and hand the caller's callback to
 * the FX thread through Platform.runLater.
 */
package jp.evdarix.kabuto.csvconverter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

/**
 * パラメータサーバーから geoid.txt を取得し、パラメータフォルダから読み込むクラス。
 */
public class ParameterDownloader {

    // パラメータサーバーのベースURL（環境変数 PARAMETER_BASE_URL があればそちらを使う）
    private static final String BASE_URL = Optional.ofNullable(System.getenv("PARAMETER_BASE_URL"))
            .orElse("https://www.parameter-server.example/params/");
    private static final String GEOID_FILE = "geoid.txt";

    private final Path paramDir;

    public ParameterDownloader(Path paramDir) {
        this.paramDir = paramDir;
    }

    /**
     * フォルダにある geoid.txt をバックグラウンドで読み込み、終わったら FX スレッドで callback を実行。
     */
    public void loadParamsAsync(ParameterManager paramManager, Runnable callback) {
        // The callback runs even when the file is missing or unreadable, because loadIfPresent
        // catches its own errors; the outcome shows only through isGeoidLoaded.
        final Thread t = new Thread(() -> {
            loadIfPresent(paramManager);
            Platform.runLater(callback);
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * 「取得/更新」: 確認のうえ geoid.txt をダウンロードして読み込み、callback を実行。
     */
    public void checkAndDownload(Stage owner, ParameterManager paramManager, Runnable callback) {
        final Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.initOwner(owner);
        confirm.setTitle("パラメータファイルの取得");
        confirm.setHeaderText("geoid.txt をダウンロードしますか？");
        confirm.setContentText("保存先: " + paramDir.toAbsolutePath() + "\n（既存のファイルは上書きされます）");
        // showAndWait blocks and has to run on the FX thread; Cancel or closing the dialog returns
        // without running the callback.
        final Optional<ButtonType> result = confirm.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.OK) return;

        // The callback runs only after both the download and the load succeed; any failure instead
        // shows the exception message in an error dialog built on the FX thread.
        final Thread t = new Thread(() -> {
            try {
                download(GEOID_FILE);
                paramManager.loadGeoid(paramDir.resolve(GEOID_FILE));
                Platform.runLater(callback);
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> {
                    final Alert error = new Alert(Alert.AlertType.ERROR);
                    error.initOwner(owner);
                    error.setTitle("エラー");
                    error.setHeaderText("パラメータファイルのダウンロードに失敗しました");
                    error.setContentText(e.getMessage());
                    error.showAndWait();
                });
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void loadIfPresent(ParameterManager paramManager) {
        final Path geoid = paramDir.resolve(GEOID_FILE);
        if (!Files.exists(geoid)) return;
        try {
            paramManager.loadGeoid(geoid);
        } catch (Exception e) {
            System.err.println("geoid.txt の読み込みエラー: " + e.getMessage());
        }
    }

    private void download(String fileName) throws IOException {
        // The file name is appended to BASE_URL as is, so the base has to end with a slash.
        final HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + fileName).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            final int code = connection.getResponseCode();
            // A non-200 answer fails before the folder or any file is touched.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTPエラー: " + code + " - " + connection.getResponseMessage());
            }
            Files.createDirectories(paramDir);
            // 一時ファイルに取得し、完了後に置き換える（途中で切れても既存のファイルは残る）
            final Path part = paramDir.resolve(fileName + ".part");
            try (InputStream in = connection.getInputStream()) {
                final long bytes = Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
                // 接続が途中で切れるとエラーなしにストリームが終わることがあるため、通知された長さと比べる
                final long expected = connection.getContentLengthLong();
                // A length of -1 means the server sent none, and the check is skipped; an
                // announced 1000 bytes with 10 copied fails as "10 / 1000".
                if (expected >= 0 && bytes != expected) {
                    throw new IOException("接続が途中で切れました (" + bytes + " / " + expected + " バイト)");
                }
            } catch (IOException e) {
                // Removes the partial file before rethrowing; geoid.txt itself has not been
                // touched at this point.
                Files.deleteIfExists(part);
                throw e;
            }
            // Reached only with a complete body; REPLACE_EXISTING overwrites the previous
            // geoid.txt.
            Files.move(part, paramDir.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            connection.disconnect();
        }
    }
}
