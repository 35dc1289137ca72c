/*
 * Checks application features that need no receiver. A parameter-server process is started once
 * for the class, and each test gets a fresh MainApplication. Fixes are handed to the controller
 * through onNmeaDataReceived, files are picked through OrbisJobs.clickChoosing, and dialogs are
 * answered by matching their text. One test replaces the parameter server on the same port with a
 * server that breaks off its replies, and it restarts the parameter server in a finally block so
 * later tests still find one.
 */
package jp.evdarix.kabuto.orbisnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/** The jobs reachable without a receiver: O8, O10, O12, O13, O14, O15, through MainApplication. */
@ExtendWith(ApplicationExtension.class)
class MainWindowTest {

    /**
     * Reassigned by the broken-download test, so the AfterAll hook destroys whichever server is
     * current.
     */
    private static Process paramServer;

    @BeforeAll
    static void startParameterServer() throws Exception {
        paramServer = OrbisJobs.startParameterServer();
    }

    @AfterAll
    static void stopParameterServer() {
        paramServer.destroy();
        // Stops the map server that the map test starts with its button.
        SimpleHttpServer.stop();
    }

    @Start
    void start(Stage stage) throws Exception {
        OrbisJobs.installParameters();
        new MainApplication().start(stage);
    }

    private static File referenceFile() throws Exception {
        final Path file = Files.createDirectories(Path.of("target", "jobs")).resolve("reference.csv");
        // The fresh reference.csv holds a header, two points and a two-field row. The map test
        // expects exactly two reference points, so neither the header nor the short row may become
        // a point.
        Files.writeString(file, "No,X,Y,H\nP1,-35367.23,-5995.19,2.0\nP2,-35300.00,-5900.00,2.5\nshort,row\n");
        return file.toFile();
    }

    private static long openFiles() throws Exception {
        // Each entry under /proc/self/fd is a descriptor this JVM holds open, which makes the
        // count a Linux-only measure.
        try (var fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.count();
        }
    }

    /** Zone 9 chosen, then the test-area fix handed to the controller as the receiver service does. */
    private static double fixInZone9(FxRobot robot) throws Exception {
        // The fix can be converted only after the parameters are loaded, which shows as semimcode
        // becoming non-null.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> ParameterManager.semimcode != null);
        robot.interact(() -> robot.lookup("#coordinateSystemComboBox").queryAs(ComboBox.class).getSelectionModel().select("9"));
        OrbisJobs.controller(robot).onNmeaDataReceived(OrbisJobs.GGA);
        final TextField x = robot.lookup("#xCoordField").queryAs(TextField.class);
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !x.getText().isEmpty());
        // Returns X as first shown, before any localization offset; the localization test uses it
        // as its base.
        return Double.parseDouble(x.getText());
    }

    @Test
    void referencePointsLoadWithNearestPointLocalizationAndReset(FxRobot robot) throws Exception {
        OrbisJobs.clickChoosing(robot, "#loadReferenceFileButton", referenceFile());
        assertTrue(robot.lookup("#graphicPane").queryAs(Pane.class).isVisible());
        assertFalse(robot.lookup("#satelliteDashboard").queryAs(VBox.class).isVisible());

        final double x = fixInZone9(robot);
        assertEquals(-35367.23, x, 0.05);
        final Label nearest = robot.lookup("#nearestLabel").queryAs(Label.class);
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> nearest.getText().contains("P1"));

        // localization: the X typed in the dialog becomes an offset from the shown X, kept in preferences
        OrbisJobs.click(robot, "ローカライゼーション");
        final DialogPane dialog = OrbisJobs.waitDialog(robot, "");
        // In the localization dialog's GridPane, child 1 is the field for X. Typing x + 1.0 with
        // three decimals makes the offset 1.000.
        robot.interact(() -> ((TextField) ((GridPane) dialog.getContent()).getChildren().get(1))
                .setText(String.format("%.3f", x + 1.0)));
        OrbisJobs.answer(robot, dialog);
        final TextField cx = robot.lookup("#correctionCxField").queryAs(TextField.class);
        assertEquals("1.000", cx.getText());
        // The offset is kept in preferences as localDx, so a later start would apply it again.
        assertEquals(1.0, java.util.prefs.Preferences.userNodeForPackage(MlrtkController.class).getDouble("localDx", 0), 1e-3);
        // a second localization adds to the offset that the shown X already carries
        OrbisJobs.click(robot, "ローカライゼーション");
        final DialogPane again = OrbisJobs.waitDialog(robot, "");
        // The shown X is now x + 1.0, so typing x + 2.0 adds 1.0 more, and the total offset
        // becomes 2.000.
        robot.interact(() -> ((TextField) ((GridPane) again.getContent()).getChildren().get(1))
                .setText(String.format("%.3f", x + 2.0)));
        OrbisJobs.answer(robot, again);
        assertEquals("2.000", cx.getText());

        OrbisJobs.click(robot, "プロットリセット");
        // Plot reset puts the offset back to 0.000 and empties the X field until the next fix.
        assertEquals("0.000", cx.getText());
        assertEquals("", robot.lookup("#xCoordField").queryAs(TextField.class).getText());
    }

    @Test
    void mapButtonServesTheLoadedPointsAndPosition(FxRobot robot) throws Exception {
        OrbisJobs.clickChoosing(robot, "#loadReferenceFileButton", referenceFile());
        fixInZone9(robot);
        OrbisJobs.click(robot, "地図表示");
        assertTrue(SimpleHttpServer.isStarted());

        final HttpClient client = HttpClient.newHttpClient();
        final JSONObject data = new JSONObject(client.send(
                HttpRequest.newBuilder(URI.create("http://localhost:8080/data.json")).build(),
                HttpResponse.BodyHandlers.ofString()).body());
        // Of the file's rows only P1 and P2 become reference points, and P1 lies at the latitude
        // of the fix.
        assertEquals(2, data.getJSONArray("referencePoints").length());
        assertEquals(35.6812, data.getJSONArray("referencePoints").getJSONObject(0).getDouble("lat"), 1e-5);
        assertEquals(35.6812, data.getJSONObject("currentPosition").getDouble("lat"), 1e-6);
        // GGA fix quality 4 is an RTK fixed solution.
        assertEquals(4, data.getJSONObject("currentPosition").getInt("fix"));
        // map.html must also be served, checked only by its status code.
        assertEquals(200, client.send(HttpRequest.newBuilder(URI.create("http://localhost:8080/map.html")).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    @Test
    void sitesFilesShareMailAndDelete(FxRobot robot) throws Exception {
        OrbisJobs.click(robot, "#btnSite2");
        assertEquals("選択中: NO.2", robot.lookup("#lblCurrentSite").queryAs(Label.class).getText());
        final Path site = Path.of(MlrtkController.DOCUMENTS_FOLDER, "NO.2");
        // Two bytes, 0xB5 0x62, the UBX sync characters, are enough for a listed .ubx file, and
        // the share check later expects exactly two bytes.
        final Path ubx = Files.write(site.resolve("P1.ubx"), new byte[] {(byte) 0xB5, 0x62});
        final TreeView<String> tree = robot.lookup("#folderTreeView").queryAs(TreeView.class);
        // The tree has three site nodes, and child 1 is NO.2, as the label check below shows.
        assertEquals(3, tree.getRoot().getChildren().size());
        robot.interact(() -> tree.getSelectionModel().select(tree.getRoot().getChildren().get(1)));
        OrbisJobs.click(robot, "#refreshButton");
        OrbisJobs.answer(robot, "ファイル一覧を更新しました");

        final TableView<DataManagementController.FileItem> table = robot.lookup("#fileTableView").queryAs(TableView.class);
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> table.getItems().stream().anyMatch(i -> i.getFileName().equals("P1.ubx")));
        assertTrue(tree.getRoot().getChildren().get(1).getValue().startsWith("NO.2 (1"));
        // one row ticked in the table, then clicked, enables the actions
        robot.clickOn("現場・ファイル");
        robot.clickOn(robot.lookup("#fileTableView .check-box").queryAs(Node.class));
        robot.clickOn("P1.ubx");
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("選択: 1 ファイル", robot.lookup("#selectedCountLabel").queryAs(Label.class).getText());
        assertFalse(robot.lookup("#shareButton").queryAs(Button.class).isDisabled());
        // Select-all is clicked once more before the file actions below.
        OrbisJobs.click(robot, "#selectAllButton");

        final Path shared = Files.createDirectories(Path.of("target", "jobs")).resolve("shared.ubx");
        OrbisJobs.clickChoosing(robot, "#shareButton", shared.toFile());
        OrbisJobs.answer(robot, "ファイルをコピーしました");
        // The share action copies the file to the chosen path, so its size is the original two
        // bytes.
        assertEquals(2, Files.size(shared));

        OrbisJobs.click(robot, "#emailButton");
        OrbisJobs.answer(robot, "クリップボードにコピーしました");
        final String[] clip = new String[1];
        robot.interact(() -> clip[0] = Clipboard.getSystemClipboard().getString());
        // The mail text placed on the clipboard must name the file's full path.
        assertTrue(clip[0].contains(ubx.toString()), clip[0]);

        OrbisJobs.click(robot, "#deleteButton");
        OrbisJobs.answer(robot, "件のファイルを削除しますか");
        // The deletion happens after the confirmation and is waited for on the file system.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !Files.exists(ubx));

        // listing a site's files leaves no folder open
        final long open = openFiles();
        final SiteManager sites = new SiteManager();
        for (int i = 0; i < 200; i++) sites.getFilesInSite("NO.2");
        // 200 listings that each left a directory open would add about 200 descriptors, so fewer
        // than 100 new ones shows that they are closed.
        assertTrue(openFiles() < open + 100, "open files: " + open + " -> " + openFiles());

        // all-files tab: logs in the Documents folder
        Files.writeString(Path.of(MlrtkController.DOCUMENTS_FOLDER, "all.log"), "$GNGGA");
        OrbisJobs.click(robot, "#refreshButton2");
        final TableView<DataManagementController.FileItem> all = robot.lookup("#fileTableView2").queryAs(TableView.class);
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> all.getItems().stream().anyMatch(i -> i.getFileName().equals("all.log")));
        // The refresh dialog is answered only after the table shows all.log.
        OrbisJobs.answer(robot, "ファイル一覧を更新しました");
    }

    @Test
    void licenceStatusVerifyClearAndDeviceId(FxRobot robot) throws Exception {
        assertEquals("ライセンス未認証", robot.lookup("#licenseStatusLabel").queryAs(Label.class).getText());
        OrbisJobs.click(robot, "#verifyLicenseButton");
        // With no licence registered, verifying only reports that nothing is registered.
        OrbisJobs.answer(robot, "ライセンスが登録されていません");

        OrbisJobs.click(robot, "#clearLicenseButton");
        // Clearing asks for confirmation first and then reports its result, so two dialogs are
        // answered in turn.
        OrbisJobs.answer(robot, "ライセンスをクリアしますか");
        OrbisJobs.answer(robot, "ライセンスをクリアしました");

        OrbisJobs.click(robot, "#copyDeviceIdButton");
        OrbisJobs.answer(robot, "デバイスIDをクリップボードにコピーしました");
        final String[] clip = new String[1];
        robot.interact(() -> clip[0] = Clipboard.getSystemClipboard().getString());
        // The clipboard must hold exactly the device ID shown in the label, and it must not be
        // empty.
        assertEquals(robot.lookup("#deviceIdLabel").queryAs(Label.class).getText(), clip[0]);
        assertFalse(clip[0].isEmpty());
    }

    @Test
    void parameterButtonDownloadsAgainAndReloads(FxRobot robot) throws Exception {
        // Deleting geoid.txt first shows that the download writes the file again rather than
        // keeping the old one.
        Files.delete(OrbisJobs.DATA_DIR.resolve("geoid.txt"));
        OrbisJobs.click(robot, "パラメータ再ダウンロード");
        OrbisJobs.answer(robot, "パラメータファイルを再ダウンロードします");
        OrbisJobs.answer(robot, "パラメータファイルのダウンロードが完了しました。");
        OrbisJobs.answer(robot, "geoid.txt と semidyna.txt を正常にダウンロードしました");
        OrbisJobs.answer(robot, "geoid.txt と semidyna.txt を正常に読み込みました");
        assertTrue(Files.exists(OrbisJobs.DATA_DIR.resolve("geoid.txt")));
        // Once reloaded, geoidmcode holds 72 entries.
        assertEquals(72, ParameterManager.geoidmcode.length);
    }

    @Test
    void aDownloadBrokenOffKeepsTheFilesAndShowsOnlyItsError(FxRobot robot) throws Exception {
        // the server announces geoid.txt whole, sends ten bytes and closes
        paramServer.destroy();
        // waitFor makes sure the old process has exited and freed test.param.port before the new
        // server binds it.
        paramServer.waitFor();
        final HttpServer broken = HttpServer.create(new InetSocketAddress("localhost", Integer.getInteger("test.param.port")), 0);
        broken.createContext("/", exchange -> {
            final String name = exchange.getRequestURI().getPath().substring(1);
            final byte[] body = Files.readAllBytes(OrbisJobs.STUBS.resolve(name));
            // The header announces the full length, but only info.json is written whole, and every
            // other file stops after 10 bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body, 0, name.equals("info.json") ? body.length : 10);
            // closing it short ends the connection
            exchange.close();
        });
        broken.start();
        try {
            final String geoid = Files.readString(OrbisJobs.DATA_DIR.resolve("geoid.txt"));
            OrbisJobs.click(robot, "パラメータ再ダウンロード");
            OrbisJobs.answer(robot, "パラメータファイルを再ダウンロードします");
            OrbisJobs.answer(robot, "ダウンロード中にエラーが発生しました");
            // The broken download must leave the existing geoid.txt unchanged.
            assertEquals(geoid, Files.readString(OrbisJobs.DATA_DIR.resolve("geoid.txt")));
            Thread.sleep(2000);
            // After two seconds no success dialog may have appeared, so only the error was shown.
            assertNull(OrbisJobs.findDialog(robot, "正常にダウンロードしました"));
        } finally {
            broken.stop(0);
            // A new parameter server is started for later tests, whatever the outcome of this one.
            paramServer = OrbisJobs.startParameterServer();
        }
    }

    @Test
    void dashboardButtonShowsTheDashboardAndTheWelcomeImageIsPlaced(FxRobot robot) throws Exception {
        final Pane graphic = robot.lookup("#graphicPane").queryAs(Pane.class);
        // The welcome image is the first ImageView child of the graphic pane.
        final ImageView welcome = (ImageView) graphic.getChildren().stream()
                .filter(n -> n instanceof ImageView).findFirst().orElse(null);
        assertNotNull(welcome);
        assertNotNull(welcome.getImage());
        // the first fix sets the plot up around it, in place of the welcome image
        fixInZone9(robot);
        // The first fix hides the welcome image.
        assertFalse(welcome.isVisible());

        OrbisJobs.clickChoosing(robot, "#loadReferenceFileButton", referenceFile());
        // Loading reference points shows the graphic pane in place of the dashboard, and the
        // dashboard button then swaps them back.
        assertFalse(robot.lookup("#satelliteDashboard").queryAs(VBox.class).isVisible());
        OrbisJobs.click(robot, "ダッシュボード");
        assertTrue(robot.lookup("#satelliteDashboard").queryAs(VBox.class).isVisible());
        assertFalse(graphic.isVisible());
    }
}
