/*
 * Opens the JavaFX window by loading main-view.fxml and styles.css from this class's package into
 * a 1000 by 700 scene.
 */
package jp.evdarix.kabuto.csvconverter;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class MainApplication extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("main-view.fxml"));
        Scene scene = new Scene(loader.load(), 1000, 700);
        scene.getStylesheets().add(getClass().getResource("styles.css").toExternalForm());
        stage.setTitle("イチミル CSV座標変換ツール - 平面直角座標・標高計算");
        stage.setScene(scene);
        stage.show();
    }

    public static void main(String[] args) {
        // launch creates the application instance and calls start on the JavaFX thread.
        launch(args);
    }
}
