package jp.evdarix.kabuto.csvconverter;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.mockito.MockedConstruction;
import org.mockito.Mockito;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/** Test helpers: the CSV the jobs convert, the file chooser's answer, and the dialogs. */
final class CsvJobs {

    private CsvJobs() {
    }

    /** Two rows at the test area (zone 9), ellipsoid height 40 m, Shift_JIS with its header line. */
    static File writeCsv(String name) throws Exception {
        // The file goes under target rather than a TempDir. Outputs written beside the CSV land in
        // the same folder.
        final Path dir = Files.createDirectories(Path.of("target", "csv-jobs"));
        final File csv = dir.resolve(name).toFile();
        Files.writeString(csv.toPath(),
                "端末ID,端末日時,GP日時,緯度,経度,測位状況,高度,楕円体高\n"
                        + "T1,2026/12/01 10:00:00,2026/12/01 10:00:00,35.6812,139.7671,RTK,3.2,40.0\n"
                        + "T1,2026/12/01 10:00:01,2026/12/01 10:00:01,35.6813,139.7672,RTK,3.2,40.0\n",
                Charset.forName("Shift_JIS"));
        return csv;
    }

    /**
     * Clicks a button whose handler asks a FileChooser for a file: the native chooser can't be
     * driven headless, so each FileChooser made during the click answers with the given file. The
     * click doesn't wait for a dialog that the handler leaves open.
     */
    static void clickChoosing(FxRobot robot, String button, File chosen) {
        // Mockito's construction mock applies only on the thread that opened it. It is opened on
        // the FX thread, where the handler builds its FileChooser. Choosers made after the fire
        // returns are real.
        Platform.runLater(() -> {
            try (MockedConstruction<FileChooser> chooser = Mockito.mockConstruction(FileChooser.class,
                    (mock, context) -> {
                        // A real list is returned, so the handler can add filters to it.
                        Mockito.when(mock.getExtensionFilters()).thenReturn(FXCollections.observableArrayList());
                        Mockito.when(mock.showOpenDialog(Mockito.any())).thenReturn(chosen);
                        Mockito.when(mock.showSaveDialog(Mockito.any())).thenReturn(chosen);
                    })) {
                // fire returns while a dialog opened by the handler stays showing.
                robot.lookup(button).queryAs(Button.class).fire();
            }
        });
        // This waits for the runLater above to have run.
        WaitForAsyncUtils.waitForFxEvents();
    }

    static void waitGeoidLoaded(FxRobot robot) throws Exception {
        final Label geoid = robot.lookup("#geoidStatusLabel").queryAs(Label.class);
        // The geoid-ok style class is the signal that loading has finished.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> geoid.getStyleClass().contains("geoid-ok"));
    }

    static DialogPane waitDialog(FxRobot robot) throws Exception {
        // The wait polls for up to 20 s until some showing window has a DialogPane as its root.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> findDialog(robot) != null);
        return findDialog(robot);
    }

    private static DialogPane findDialog(FxRobot robot) {
        for (Window w : robot.listWindows()) {
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                return (DialogPane) w.getScene().getRoot();
            }
        }
        return null;
    }

    static void close(FxRobot robot, DialogPane pane) {
        // This fires the first button type, which closes dialogs that have a single button.
        robot.interact(() -> ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire());
        WaitForAsyncUtils.waitForFxEvents();
    }
}
