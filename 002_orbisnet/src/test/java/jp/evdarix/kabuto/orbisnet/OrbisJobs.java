package jp.evdarix.kabuto.orbisnet;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.mockito.MockedConstruction;
import org.mockito.Mockito;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/** Test helpers: stand-ins started as processes, parameter files, choosers, dialogs, NMEA. */
final class OrbisJobs {

    /**
     * Without -Dstubs.dir, System.getProperty gives null and this class fails to initialise.
     */
    static final Path STUBS = Path.of(System.getProperty("stubs.dir"));
    static final Path DATA_DIR = Path.of(ParameterDownloader.getDataDirectory());

    private OrbisJobs() {
    }

    /**
     * Starts {@code java stubs/<name>.java args...}, its output in target/<name>.log, and waits
     * until it listens on the port (0: until it has printed its first line).
     */
    static Process startStub(int port, String name, String... args) throws Exception {
        final String[] command = new String[args.length + 2];
        command[0] = "java";
        command[1] = STUBS.resolve(name + ".java").toString();
        System.arraycopy(args, 0, command, 2, args.length);
        final Path log = stubLog(name);
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> {
            if (port == 0) return Files.size(log) > 0;
            try (Socket s = new Socket("localhost", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return process;
    }

    static Path stubLog(String name) {
        return Path.of("target", name + ".log").toAbsolutePath();
    }

    static Process startParameterServer() throws Exception {
        // Without -Dtest.param.port, Integer.getInteger gives null and unboxing it throws.
        final int port = Integer.getInteger("test.param.port");
        return startStub(port, "ParameterServer", String.valueOf(port), STUBS.toString());
    }

    /** The sample parameters as a finished download leaves them (version.json = info.json). */
    static void installParameters() throws Exception {
        Files.createDirectories(DATA_DIR);
        for (String name : new String[] {"geoid.txt", "semidyna.txt"}) {
            Files.copy(STUBS.resolve(name), DATA_DIR.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.copy(STUBS.resolve("info.json"), DATA_DIR.resolve("version.json"), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Clicks a button whose handler asks a file or folder chooser: the native choosers can't be
     * driven headless, so each one made during the click answers with the given file. The click
     * doesn't wait for a dialog that the handler leaves open.
     */
    static void clickChoosing(FxRobot robot, String button, File chosen) {
        // Mockito's construction mocks apply only on the thread that creates them, so they must be
        // made on the FX thread that runs the handler.
        Platform.runLater(() -> {
            try (MockedConstruction<FileChooser> files = Mockito.mockConstruction(FileChooser.class,
                    (mock, context) -> {
                        // A handler that adds extension filters gets a real list instead of the
                        // mock's null.
                        Mockito.when(mock.getExtensionFilters()).thenReturn(FXCollections.observableArrayList());
                        Mockito.when(mock.showOpenDialog(Mockito.any())).thenReturn(chosen);
                        Mockito.when(mock.showSaveDialog(Mockito.any())).thenReturn(chosen);
                    });
                 MockedConstruction<DirectoryChooser> folders = Mockito.mockConstruction(DirectoryChooser.class,
                    (mock, context) -> Mockito.when(mock.showDialog(Mockito.any())).thenReturn(chosen))) {
                // Only choosers constructed during this fire are mocked; any made after the try
                // closes are real.
                robot.lookup(button).queryAs(Button.class).fire();
            }
        });
        // A handler that shows a dialog with showAndWait runs a nested event loop, so queued
        // events still drain and this returns with the dialog open.
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Fires a button, by fx:id ("#...") or by its text, without waiting for the dialogs its handler leaves open. */
    static void click(FxRobot robot, String button) {
        final Button target = button.startsWith("#") ? robot.lookup(button).queryAs(Button.class)
                : robot.lookup((Node n) -> n instanceof Button && button.equals(((Button) n).getText())).queryAs(Button.class);
        // Fired through runLater, so this thread stays free while the handler blocks in a dialog.
        Platform.runLater(target::fire);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** The open dialog whose header or content holds the text. */
    static DialogPane waitDialog(FxRobot robot, String text) throws Exception {
        // Waits up to 30 s, then looks the pane up again, as waitFor returns no value.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> findDialog(robot, text) != null);
        return findDialog(robot, text);
    }

    static DialogPane findDialog(FxRobot robot, String text) {
        for (Window w : robot.listWindows()) {
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                final DialogPane pane = (DialogPane) w.getScene().getRoot();
                // String.valueOf turns a null header or content into "null", so contains never
                // throws, though a search for "null" would match such panes.
                if (String.valueOf(pane.getHeaderText()).contains(text)
                        || String.valueOf(pane.getContentText()).contains(text)) {
                    return pane;
                }
            }
        }
        return null;
    }

    /** Answers a dialog with OK, or with its only button. */
    static void answer(FxRobot robot, DialogPane pane) {
        // A dialog without OK is answered with its first button type.
        final ButtonType type = pane.getButtonTypes().contains(ButtonType.OK) ? ButtonType.OK : pane.getButtonTypes().get(0);
        Platform.runLater(() -> ((Button) pane.lookupButton(type)).fire());
        WaitForAsyncUtils.waitForFxEvents();
    }

    static void answer(FxRobot robot, String text) throws Exception {
        answer(robot, waitDialog(robot, text));
    }

    /** The MlrtkController that FXMLLoader bound to the exit button's handler. */
    static MlrtkController controller(FxRobot robot) {
        // The exit button's handler holds the controller in a field, found by reading fields up to
        // three levels deep.
        return (MlrtkController) find(robot.lookup("#exitButton").queryAs(Button.class).getOnAction(), 3);
    }

    private static Object find(Object from, int depth) {
        // The search stops at the controller, at null, or when the depth runs out.
        if (from instanceof MlrtkController || from == null || depth == 0) {
            return from instanceof MlrtkController ? from : null;
        }
        for (var f : from.getClass().getDeclaredFields()) {
            // Primitive fields can't hold the controller, so they are skipped.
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

    /** An NMEA sentence with its checksum. */
    static String nmea(String body) {
        int sum = 0;
        // XOR over the body alone; the leading $ and the *checksum must not be part of it.
        for (char c : body.toCharArray()) sum ^= c;
        // Two uppercase hex digits: a sum of 10 gives "*0A".
        return String.format("$%s*%02X", body, sum);
    }

    /** An RTK-fixed GGA at the test area: 35.6812 N, 139.7671 E, ellipsoid height 40.0 m. */
    static final String GGA = nmea("GNGGA,010203.00,3540.8720,N,13946.0260,E,4,12,0.8,3.5,M,36.5,M,1.0,0000");
}
