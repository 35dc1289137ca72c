/*
 * Starts the OrbisNet window: loads main-view.fxml with styles.css, shows the stage, lets the
 * controller set up its image, then checks and loads the parameter files.
 */
package jp.evdarix.kabuto.orbisnet;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class MainApplication extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("main-view.fxml"));
        Scene scene = new Scene(loader.load());
        scene.getStylesheets().add(getClass().getResource("styles.css").toExternalForm());
        MlrtkController controller = loader.getController();
        stage.setTitle("OrbisNet - RTK GNSS 測量");
        stage.setScene(scene);
        stage.show();
        // Runs after stage.show(), so the window is already displayed when the controller sets up
        // its image.
        controller.setupImage();

        // パラメータファイルを確認（無ければダウンロード）してから、起動時に一度だけ読み込む
        new ParameterDownloader().checkAndDownloadParameters(stage, ParameterManager::loadParameters);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
