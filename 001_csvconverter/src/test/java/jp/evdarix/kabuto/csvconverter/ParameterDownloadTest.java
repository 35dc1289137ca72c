/*
 * Tests the geoid download end to end against a parameter server run as a separate Java process on
 * test.param.port. Each test starts the window with geoid.txt deleted from the parameter folder,
 * so the grid status begins as not loaded. One test downloads and then converts with the new grid;
 * the other swaps in a server that breaks off mid-body and checks that the old file survives.
 */
package jp.evdarix.kabuto.csvconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Job C4 against the parameter server stand-in (stubs/ParameterServer.java), which the build's
 * PARAMETER_BASE_URL points at.
 */
@ExtendWith(ApplicationExtension.class)
class ParameterDownloadTest {

    private static final Path PARAM_DIR = Path.of(System.getProperty("user.home"), ".csvconverter");
    private static final Path STUBS = Path.of(System.getProperty("stubs.dir"));
    /**
     * Integer.getInteger gives null when the property is missing, and unboxing it then fails class
     * initialisation.
     */
    private static final int PARAM_PORT = Integer.getInteger("test.param.port");
    private static Process paramServer;

    @BeforeAll
    static void startParameterServer() throws Exception {
        // Runs the single source file directly with the java launcher; inheritIO sends its output
        // to the build log.
        paramServer = new ProcessBuilder("java", STUBS.resolve("ParameterServer.java").toString(),
                String.valueOf(PARAM_PORT), STUBS.toString()).inheritIO().start();
        // Polls until a TCP connection to the port succeeds, waiting at most 60 s for the process
        // to start listening.
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> {
            try (Socket s = new Socket("localhost", PARAM_PORT)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterAll
    static void stopParameterServer() {
        paramServer.destroy();
    }

    @Start
    void start(Stage stage) throws Exception {
        // Removed so that start-up finds no grid and the label starts in geoid-ng.
        Files.deleteIfExists(PARAM_DIR.resolve("geoid.txt"));
        new MainApplication().start(stage);
    }

    @Test
    void downloadParamsLoadsGeoidAndTheNextConversionCarriesIt(FxRobot robot) throws Exception {
        final Label geoid = robot.lookup("#geoidStatusLabel").queryAs(Label.class);
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> geoid.getStyleClass().contains("geoid-ng"));

        robot.clickOn("#downloadParamsButton");
        final DialogPane confirm = CsvJobs.waitDialog(robot);
        robot.interact(() -> ((Button) confirm.lookupButton(ButtonType.OK)).fire());
        CsvJobs.waitGeoidLoaded(robot);
        assertTrue(geoid.getText().contains("読込済"));
        // The copy in the folder must equal the served stub text.
        assertEquals(Files.readString(STUBS.resolve("geoid.txt")), Files.readString(PARAM_DIR.resolve("geoid.txt")));

        final File csv = CsvJobs.writeCsv("after-download.csv");
        CsvJobs.clickChoosing(robot, "#selectCsvButton", csv);
        robot.clickOn("#convertButton");
        CsvJobs.close(robot, CsvJobs.waitDialog(robot));
        final List<String> out = Files.readAllLines(new File(csv.getParentFile(), "after-download_XYH.txt").toPath(),
                Charset.forName("Windows-31J"));
        // Column 8 of the first data row is the geoid height, now above 36 because the grid is
        // loaded.
        assertTrue(Double.parseDouble(out.get(6).split(",")[8]) > 36.0);
    }

    @Test
    void aDownloadBrokenOffKeepsTheFileThereWas(FxRobot robot) throws Exception {
        // No REPLACE_EXISTING is needed: @Start has just deleted the file.
        Files.copy(STUBS.resolve("geoid.txt"), PARAM_DIR.resolve("geoid.txt"));
        // the server announces geoid.txt whole, sends ten bytes and closes
        paramServer.destroy();
        // Waits for the old process to exit so the port is free to bind again.
        paramServer.waitFor();
        final HttpServer broken = HttpServer.create(new InetSocketAddress("localhost", PARAM_PORT), 0);
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, Files.size(STUBS.resolve("geoid.txt")));
            exchange.getResponseBody().write(Files.readAllBytes(STUBS.resolve("geoid.txt")), 0, 10);
            exchange.close();
        });
        broken.start();
        try {
            robot.clickOn("#downloadParamsButton");
            final DialogPane confirm = CsvJobs.waitDialog(robot);
            robot.interact(() -> ((Button) confirm.lookupButton(ButtonType.OK)).fire());
            final DialogPane error = CsvJobs.waitDialog(robot);
            assertEquals("パラメータファイルのダウンロードに失敗しました", error.getHeaderText());
            CsvJobs.close(robot, error);
            // The earlier file is still there, unchanged.
            assertEquals(Files.readString(STUBS.resolve("geoid.txt")), Files.readString(PARAM_DIR.resolve("geoid.txt")));
        } finally {
            broken.stop(0);
            // Brings the separate server back so a test running after this one still finds it.
            startParameterServer();
        }
    }
}
