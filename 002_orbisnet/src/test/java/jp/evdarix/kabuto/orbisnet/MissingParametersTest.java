package jp.evdarix.kabuto.orbisnet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Job O1, declined and missing: the error is shown before the program ends. */
class MissingParametersTest {

    /**
     * Run in a JVM of its own, as the program ends: with no parameter files, loads them on the FX
     * thread as a declined first download does, and prints the dialogs open three seconds later.
     */
    public static void main(String[] args) throws Exception {
        // Platform.startup runs loadParameters on the FX thread once the toolkit is up; the
        // user.home given by the test holds no parameter files, so loading takes the missing-file
        // path.
        Platform.startup(ParameterManager::loadParameters);
        // The error dialog has three seconds to open; if it opens later nothing is printed and the
        // test fails.
        Thread.sleep(3000);
        Platform.runLater(() -> {
            for (Window w : Window.getWindows()) {
                if (w.getScene().getRoot() instanceof DialogPane) {
                    System.out.println("dialog: " + ((DialogPane) w.getScene().getRoot()).getContentText());
                }
            }
            // Ends the JVM even while a dialog keeps the FX thread alive; without this, waitFor in
            // the test runs out after 60 s.
            System.exit(0);
        });
    }

    @Test
    void missingParametersAreShownBeforeTheProgramEnds() throws Exception {
        final Path home = Files.createDirectories(Path.of("target", "home-without-parameters")).toAbsolutePath();
        // Monocle headless with software rendering lets the toolkit start without a display; the
        // child reuses this classpath to find the test class.
        final Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-Dglass.platform=Monocle",
                "-Dmonocle.platform=Headless", "-Dprism.order=sw", "-Djava.awt.headless=true",
                MissingParametersTest.class.getName()).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the child can't block on a full pipe.
        final String output = new String(child.getInputStream().readAllBytes());
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        assertTrue(output.contains("dialog: ") && output.contains("geoid.txt"), output);
    }
}
