/*
 * Runs the first start of MainApplication with no parameter files and a ParameterServer process
 * serving them. It answers the missing-files question and then the completion message. It then
 * checks that the downloaded files equal the server's copies, that version.json was written, and
 * that ParameterManager loaded the tables. The server is started once for the class, and @Start
 * clears the data files and static state before each run.
 */
package jp.evdarix.kabuto.orbisnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/** Job O1: the first start downloads the parameters from the stand-in and loads them. */
@ExtendWith(ApplicationExtension.class)
class StartupTest {

    private static Process paramServer;
    private Stage stage;

    @BeforeAll
    static void startParameterServer() throws Exception {
        paramServer = OrbisJobs.startParameterServer();
    }

    @AfterAll
    static void stopParameterServer() {
        paramServer.destroy();
    }

    @Start
    void start(Stage stage) throws Exception {
        this.stage = stage;
        // With all three files gone, startup must take the path that asks to download them.
        for (String name : new String[] {"geoid.txt", "semidyna.txt", "version.json"}) {
            Files.deleteIfExists(OrbisJobs.DATA_DIR.resolve(name));
        }
        // Clearing this static field makes the wait below succeed only through this run's load,
        // and not through a value left by an earlier test in the same JVM.
        ParameterManager.geoidmcode = null;
        // start() asks about the download in a dialog that waits for an answer: let it run on its own
        Platform.runLater(() -> {
            try {
                new MainApplication().start(stage);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void firstStartDownloadsAndLoadsTheParameters(FxRobot robot) throws Exception {
        OrbisJobs.answer(robot, "必要なパラメータファイルが見つかりません");
        // The stage is still showing after the download is confirmed, which means the program has
        // not ended.
        assertTrue(stage.isShowing());
        OrbisJobs.answer(robot, "パラメータファイルのダウンロードが完了しました。");
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> ParameterManager.geoidmcode != null);

        for (String name : new String[] {"geoid.txt", "semidyna.txt"}) {
            assertEquals(Files.readString(OrbisJobs.STUBS.resolve(name)), Files.readString(OrbisJobs.DATA_DIR.resolve(name)));
        }
        // version.json must hold the info the server returned, which contains update_date.
        assertTrue(Files.readString(OrbisJobs.DATA_DIR.resolve("version.json")).contains("update_date"));
        // These are the table lengths that the sample files produce once they are loaded.
        assertEquals(72, ParameterManager.geoidmcode.length);
        assertEquals(36, ParameterManager.semimcode.length);
    }
}
