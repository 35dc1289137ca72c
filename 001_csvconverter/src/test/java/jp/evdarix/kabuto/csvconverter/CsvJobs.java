package jp.evdarix.kabuto.csvconverter;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/** Test helpers: the CSV the jobs convert, the file chooser's part, and the dialogs. */
final class CsvJobs {

    private CsvJobs() {
    }

    /** Two rows at the test area (zone 9), ellipsoid height 40 m, Shift_JIS with its header line. */
    static File writeCsv(String name) throws Exception {
        final Path dir = Files.createDirectories(Path.of("target", "csv-jobs"));
        final File csv = dir.resolve(name).toFile();
        Files.writeString(csv.toPath(),
                "端末ID,端末日時,GP日時,緯度,経度,測位状況,高度,楕円体高\n"
                        + "T1,2026/12/01 10:00:00,2026/12/01 10:00:00,35.6812,139.7671,RTK,3.2,40.0\n"
                        + "T1,2026/12/01 10:00:01,2026/12/01 10:00:01,35.6813,139.7672,RTK,3.2,40.0\n",
                Charset.forName("Shift_JIS"));
        return csv;
    }

    /** The file chooser is a native dialog that a headless run can't drive: set what it would. */
    static void selectCsv(FxRobot robot, File csv) throws Exception {
        final Button convert = robot.lookup("#convertButton").queryAs(Button.class);
        final Object controller = find(convert.getOnAction(), 3);
        final var field = MainController.class.getDeclaredField("selectedCsvFile");
        field.setAccessible(true);
        field.set(controller, csv);
        robot.interact(() -> {
            robot.lookup("#csvPathField").queryAs(TextField.class).setText(csv.getAbsolutePath());
            convert.setDisable(false);
        });
    }

    /** The controller that FXMLLoader bound to a handler. */
    private static Object find(Object from, int depth) {
        if (from instanceof MainController || from == null || depth == 0) {
            return from instanceof MainController ? from : null;
        }
        for (var f : from.getClass().getDeclaredFields()) {
            if (f.getType().isPrimitive()) continue;
            try {
                f.setAccessible(true);
                final Object found = find(f.get(from), depth - 1);
                if (found != null) return found;
            } catch (Exception ignored) {
                // a field that can't be read holds no controller
            }
        }
        return null;
    }

    static void waitGeoidLoaded(FxRobot robot) throws Exception {
        final Label geoid = robot.lookup("#geoidStatusLabel").queryAs(Label.class);
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> geoid.getStyleClass().contains("geoid-ok"));
    }

    static DialogPane waitDialog(FxRobot robot) throws Exception {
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
        robot.interact(() -> ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire());
        WaitForAsyncUtils.waitForFxEvents();
    }
}
