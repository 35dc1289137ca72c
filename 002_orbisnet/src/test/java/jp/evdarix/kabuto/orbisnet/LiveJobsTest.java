/*
 * Runs the whole JavaFX application against three external processes and checks what
 * MlrtkController shows and writes. The three processes are a receiver on the pseudo-terminal
 * ttyUSB9, an NTRIP caster and a licence server. They start once for the class and are destroyed
 * at its end, while ApplicationExtension calls start before each test, which resets the
 * preferences and opens a fresh MainApplication window. connect chooses the port and waits for the
 * status label. waitText polls a label or field and reports its last text on timeout. The
 * AfterEach hook disconnects any connection a test left open, so the tests do not depend on their
 * order. startAgain and close open and shut a second window, to check what a next run restores
 * from the preferences.
 */
package jp.evdarix.kabuto.orbisnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The live jobs against the receiver (a pseudo-terminal linked as /dev/ttyUSB9), caster and
 * licence stand-ins, through MainApplication and MlrtkController.
 */
@ExtendWith(ApplicationExtension.class)
class LiveJobsTest {

    /**
     * The bare device name: the receiver process is given it with the "/dev/" prefix, while the
     * combo box items and the status label are expected to show it without.
     */
    private static final String PORT = "ttyUSB9";
    /**
     * Integer.getInteger returns null when the system property is missing, and unboxing that into
     * int throws while the class initialises, so test.caster.port must be set for the test JVM.
     */
    private static final int CASTER_PORT = Integer.getInteger("test.caster.port");
    /**
     * Static so that stopStandIns, which runs once after every test, can destroy the processes
     * that startStandIns created.
     */
    private static Process receiver;
    private static Process caster;
    private static Process licence;

    @BeforeAll
    static void startStandIns() throws Exception {
        receiver = OrbisJobs.startStub(0, "GnssReceiver", "/dev/" + PORT);
        // The caster gets mount point RTK01 and the same user name and password that casterFields
        // types, so only a connection to RTK01 with those credentials is expected to succeed.
        caster = OrbisJobs.startStub(CASTER_PORT, "NtripCaster", String.valueOf(CASTER_PORT), "RTK01", "surveyor", "secret");
        // Like CASTER_PORT, a missing test.license.port gives null and the unboxing throws a
        // NullPointerException here, failing the whole class before any test runs.
        final int licencePort = Integer.getInteger("test.license.port");
        licence = OrbisJobs.startStub(licencePort, "LicenseServer", String.valueOf(licencePort));
    }

    @AfterAll
    static void stopStandIns() {
        receiver.destroy();
        caster.destroy();
        licence.destroy();
    }

    @Start
    void start(Stage stage) throws Exception {
        OrbisJobs.installParameters();
        // Removing last_com_port keeps the window from reconnecting on its own, and logEnabled
        // false keeps a continuous log from being resumed. antennaHeight 1.5 is the value that the
        // height check in the live-fix test subtracts.
        final Preferences prefs = Preferences.userNodeForPackage(MlrtkController.class);
        prefs.remove("last_com_port");
        prefs.putBoolean("logEnabled", false);
        prefs.put("antennaHeight", "1.5");
        new MainApplication().start(stage);
    }

    @AfterEach
    void disconnect(FxRobot robot) {
        // The button is enabled only while a connection is open, so a test that has already
        // disconnected is left alone.
        if (!robot.lookup("#disconnectButton").queryAs(Button.class).isDisabled()) {
            OrbisJobs.click(robot, "#disconnectButton");
        }
    }

    private static void connect(FxRobot robot) throws Exception {
        // Ports are loaded first so the combo box lists the pseudo-terminal, and on failure the
        // assertion message prints the ports that were found.
        OrbisJobs.click(robot, "#loadPortsButton");
        final ComboBox<String> ports = robot.lookup("#comPortComboBox").queryAs(ComboBox.class);
        assertTrue(ports.getItems().contains(PORT), ports.getItems().toString());
        robot.interact(() -> ports.getSelectionModel().select(PORT));
        OrbisJobs.click(robot, "#connectButton");
        final Label status = robot.lookup("#bluetoothStatusLabel").queryAs(Label.class);
        // waitFor throws a TimeoutException after 10 seconds if the label never reaches the exact
        // connected text.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> status.getText().equals("Status: Connected to " + PORT));
    }

    /**
     * The node is looked up once and its text is read again on each poll. Any node that is not a
     * Label is cast to TextField, so other node types fail with a ClassCastException.
     */
    private static void waitText(FxRobot robot, String query, java.util.function.Predicate<String> test) throws Exception {
        final Object node = robot.lookup(query).query();
        final java.util.function.Supplier<String> text = () -> node instanceof Label ? ((Label) node).getText() : ((TextField) node).getText();
        try {
            WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> test.test(text.get()));
        } catch (java.util.concurrent.TimeoutException e) {
            // Turning the timeout into an AssertionError with the last text shows what the label
            // held instead of a bare timeout.
            throw new AssertionError(query + " stayed at: " + text.get(), e);
        }
    }

    /** A second start of the program, as the next run would find the preferences. */
    private static Stage startAgain(FxRobot robot) throws Exception {
        // A one-element array lets the FX-thread lambda hand the new Stage back, because a
        // captured local must be effectively final.
        final Stage[] stage = new Stage[1];
        // A Stage must be created on the FX thread. stage[0] is set only after start returns, so
        // if start throws, the wait below times out after 20 seconds.
        javafx.application.Platform.runLater(() -> {
            final Stage next = new Stage();
            try {
                new MainApplication().start(next);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            stage[0] = next;
        });
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> stage[0] != null);
        return stage[0];
    }

    /** Fires the button in the other window, then closes it, without waiting for the dialogs it leaves open. */
    private static void close(FxRobot robot, Stage stage, String button) {
        // The window is closed first and the button is fired afterwards in the same FX-thread
        // runnable. waitForFxEvents lets that runnable finish, and the caller then answers the
        // dialog the button opened.
        javafx.application.Platform.runLater(() -> {
            stage.close();
            ((Button) stage.getScene().lookup(button)).fire();
        });
        WaitForAsyncUtils.waitForFxEvents();
    }

    @Test
    void receiverConnectsDisconnectsAndIsReconnectedAtTheNextStart(FxRobot robot) throws Exception {
        // connect here is what stores the port: start removed last_com_port, yet the second window
        // below reconnects without any port being chosen.
        connect(robot);
        OrbisJobs.click(robot, "#disconnectButton");
        waitText(robot, "#bluetoothStatusLabel", t -> t.equals("Status: Disconnected"));
        assertFalse(robot.lookup("#connectButton").queryAs(Button.class).isDisabled());

        // logging left on: resumed at the start, and the reconnect still sets up the NTRIP fields
        Preferences.userNodeForPackage(MlrtkController.class).putBoolean("logEnabled", true);
        // The second window reads the logEnabled value just set, so it resumes logging as well as
        // reconnecting.
        final Stage next = startAgain(robot);
        final Label status = (Label) next.getScene().lookup("#bluetoothStatusLabel");
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> status.getText().equals("Status: Connected to " + PORT));
        assertFalse(next.getScene().lookup("#ntripUrlInput").isDisabled());
        close(robot, next, "#disconnectButton");
        // Firing disconnect in the second window stops its resumed log, and the dialog this leaves
        // open is answered here.
        OrbisJobs.answer(robot, "連続ログ記録を停止しました");
    }

    @Test
    void liveFixShowsPositionPlaneCoordinatesDopRmsAndDashboard(FxRobot robot) throws Exception {
        // Zone "9" is chosen before any data arrives, so the plane coordinates checked below are
        // computed in it.
        robot.interact(() -> robot.lookup("#coordinateSystemComboBox").queryAs(ComboBox.class).getSelectionModel().select("9"));
        // a GSA before any fix (no RMS yet) still shows its DOPs
        OrbisJobs.controller(robot).onNmeaDataReceived(OrbisJobs.nmea("GNGSA,A,3,02,05,13,15,,,,,,,,,2.10,1.20,1.70,1"));
        // In a GSA sentence the three numbers after the satellite IDs are PDOP, HDOP and VDOP, so
        // 2.10 is the PDOP, fed to the controller directly before any connection exists.
        waitText(robot, "#pdopLabel", t -> t.equals("2.10"));
        connect(robot);
        waitText(robot, "#currentLatLabel", t -> t.startsWith("35.68120"));
        // the stand-in's noise (5e-8 degrees) can round the longitude to 139.7670999
        assertEquals(139.7671, Double.parseDouble(robot.lookup("#currentLonLabel").queryAs(Label.class).getText()), 1e-6);
        waitText(robot, "#xCoordField", t -> !t.isEmpty());
        // The 0.05 tolerance allows a few centimetres around the expected plane X and Y.
        assertEquals(-35367.23, Double.parseDouble(robot.lookup("#xCoordField").queryAs(TextField.class).getText()), 0.05);
        assertEquals(-5995.19, Double.parseDouble(robot.lookup("#yCoordField").queryAs(TextField.class).getText()), 0.05);
        // 40.0 m ellipsoid height − 1.5 m antenna − about 36.56 m of sample geoid
        assertEquals(1.94, Double.parseDouble(robot.lookup("#hCoordField").queryAs(TextField.class).getText()), 0.05);

        // The RMS label stays at "N/A" until the controller has a value, and the test then only
        // requires it to be below 0.05.
        waitText(robot, "#horizontalRmsLabel", t -> !t.equals("N/A"));
        assertTrue(Double.parseDouble(robot.lookup("#horizontalRmsLabel").queryAs(Label.class).getText()) < 0.05);
        // Once connected, the receiver's own GSA replaces the 2.10 set earlier with 1.60, and its
        // HDOP of 0.90 is expected with it.
        waitText(robot, "#pdopLabel", t -> t.equals("1.60"));
        assertEquals("0.90", robot.lookup("#hdopLabel").queryAs(Label.class).getText());
        // contains("4") is a loose check on the GPS count label, which may carry text around the
        // number.
        waitText(robot, "#gpsCountLabel", t -> t.contains("4"));
        assertTrue(robot.lookup("#qzssCountLabel").queryAs(Label.class).getText().contains("1"));
    }

    private static void casterFields(FxRobot robot, String mountPoint) {
        // All five fields are set inside one interact call so that they change on the FX thread
        // before the save button is clicked.
        robot.interact(() -> {
            robot.lookup("#ntripUrlInput").queryAs(TextField.class).setText("localhost");
            robot.lookup("#ntripPortInput").queryAs(TextField.class).setText(String.valueOf(CASTER_PORT));
            robot.lookup("#ntripMountPointInput").queryAs(TextField.class).setText(mountPoint);
            robot.lookup("#ntripUsernameInput").queryAs(TextField.class).setText("surveyor");
            robot.lookup("#ntripPasswordInput").queryAs(TextField.class).setText("secret");
        });
    }

    @Test
    void ntripConfigSavedConnectedRtcmPassedOnBaseStationShownAndDeleted(FxRobot robot) throws Exception {
        connect(robot);
        casterFields(robot, "RTK01");
        OrbisJobs.click(robot, "#saveNtripButton");
        assertEquals("NTRIP Config saved.", robot.lookup("#ntripStatusLabel").queryAs(Label.class).getText());
        // The saved configuration takes the mount point as its name and keeps the caster port that
        // was typed.
        assertTrue(NtripConfigManager.loadConfigs().stream().anyMatch(c -> c.getName().equals("RTK01") && c.getPort() == CASTER_PORT));

        OrbisJobs.click(robot, "#connectNtripButton");
        waitText(robot, "#ntripStatusLabel", t -> t.contains("NTRIP Connected: RTK01"));
        waitText(robot, "#baseStationXLabel", t -> !t.isEmpty() && !t.equals("N/A"));
        waitText(robot, "#baseStationDistanceLabel", t -> !t.isEmpty() && !t.equals("N/A"));
        // The receiver process writes this line to its log, so the wait shows that RTCM from the
        // caster passed through the application to the receiver.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS,
                () -> Files.readString(OrbisJobs.stubLog("GnssReceiver")).contains("RTCM bytes received"));
        OrbisJobs.click(robot, "#disconnectNtripButton");

        // Deleting RTK01 before the second part means the RTK99 connection cannot pick up the
        // earlier configuration.
        OrbisJobs.click(robot, "#deleteNtripButton");
        waitText(robot, "#ntripStatusLabel", t -> t.startsWith("設定「RTK01"));
        assertTrue(NtripConfigManager.loadConfigs().stream().noneMatch(c -> c.getName().equals("RTK01")));

        // an unknown mount point gets the caster's source table: a failed connection, not a connected one
        casterFields(robot, "RTK99");
        OrbisJobs.click(robot, "#saveNtripButton");
        OrbisJobs.click(robot, "#connectNtripButton");
        // Waiting for either outcome lets a wrong success end the wait at once, and the assertion
        // below then rejects it.
        waitText(robot, "#ntripStatusLabel", t -> t.contains("NTRIP Connection failed") || t.contains("NTRIP Connected"));
        assertFalse(robot.lookup("#ntripStatusLabel").queryAs(Label.class).getText().contains("NTRIP Connected"));
        // The RTK99 configuration is deleted too, so no saved configuration is left for later
        // tests.
        OrbisJobs.click(robot, "#deleteNtripButton");
        waitText(robot, "#ntripStatusLabel", t -> t.startsWith("設定「RTK99"));
    }

    @Test
    void continuousLogWritesNmeaUbxAndRtcmFiles(FxRobot robot) throws Exception {
        connect(robot);
        final Path documents = Path.of(MlrtkController.DOCUMENTS_FOLDER);
        // matches needs the whole path string to match, so the leading ".*" lets the extension
        // decide on its own.
        final java.util.function.Predicate<Path> isLog = p -> p.toString().matches(".*\\.(log|ubx|rtcm)");
        try (var files = Files.list(documents)) {
            // a restart in the same minute would reuse the names of an earlier test's logs
            for (Path p : files.filter(isLog).toList()) Files.delete(p);
        }
        OrbisJobs.click(robot, "#startLogButton");
        OrbisJobs.answer(robot, "連続ログ記録を開始しました");
        // Three seconds of streaming gives the files content, and the UBX log is later required to
        // hold at least 100 bytes.
        Thread.sleep(3000);
        // 切断 stops the running log
        OrbisJobs.click(robot, "#disconnectButton");
        OrbisJobs.answer(robot, "連続ログ記録を停止しました");
        final List<Path> logs;
        try (var files = Files.list(documents)) {
            logs = files.filter(isLog).toList();
        }
        // Because every earlier log was deleted, exactly three files, one .log, one .ubx and one
        // .rtcm, must come from this single run.
        assertEquals(3, logs.size(), logs.toString());
        for (Path p : logs) {
            if (p.toString().endsWith(".log")) assertTrue(Files.readString(p).contains("$GNGGA"));
            if (p.toString().endsWith(".ubx")) assertTrue(Files.size(p) >= 100);
        }
        // The NMEA log's size is taken now, so it can be compared after the reconnect below.
        final Path nmea = logs.stream().filter(p -> p.toString().endsWith(".log")).findFirst().orElseThrow();
        final long size = Files.size(nmea);
        waitText(robot, "#bluetoothStatusLabel", t -> t.equals("Status: Disconnected"));
        connect(robot);
        assertFalse(robot.lookup("#startLogButton").queryAs(Button.class).isDisabled());
        Thread.sleep(2000);
        // An unchanged size after two connected seconds shows that reconnecting did not reopen the
        // log, because logEnabled is still false.
        assertEquals(size, Files.size(nmea));
        // left on, the log is resumed at the next start
        Preferences.userNodeForPackage(MlrtkController.class).putBoolean("logEnabled", true);
        // With the port removed, the second window has no stored port, so its log label is waited
        // on by its prefix alone.
        Preferences.userNodeForPackage(MlrtkController.class).remove("last_com_port");
        final Stage next = startAgain(robot);
        final Label resumed = (Label) next.getScene().lookup("#logFilePathLabel");
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> resumed.getText().startsWith("連続ログ記録中"));
        close(robot, next, "#stopLogButton");
        OrbisJobs.answer(robot, "連続ログ記録を停止しました");
    }

    @Test
    void observationRunsToItsEndAndItsSaveAndTheExportAreRefusedWithoutLicence(FxRobot robot) throws Exception {
        robot.interact(() -> robot.lookup("#coordinateSystemComboBox").queryAs(ComboBox.class).getSelectionModel().select("9"));
        connect(robot);
        waitText(robot, "#xCoordField", t -> !t.isEmpty());
        // Removing 7.ubx first makes the existence check below show that this run created the
        // file.
        Files.deleteIfExists(Path.of(MlrtkController.DOCUMENTS_FOLDER, "NO.1", "7.ubx"));
        // The registration number 7 becomes the file name 7.ubx in site folder NO.1.
        robot.interact(() -> robot.lookup("#registrationNumberField").queryAs(TextField.class).setText("7"));
        OrbisJobs.click(robot, "#saveCoordinateButton");
        // The start button is in the window that saving a coordinate opens, so the test waits
        // until a lookup finds it.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup("#startButton").tryQuery().isPresent());
        assertTrue(Files.exists(Path.of(MlrtkController.DOCUMENTS_FOLDER, "NO.1", "7.ubx")));

        OrbisJobs.click(robot, "#startButton");
        final Button save = robot.lookup("#saveButton").queryAs(Button.class);
        // The observation is over when the save button appears, and 45 seconds allows for the 30
        // samples expected below.
        WaitForAsyncUtils.waitFor(45, TimeUnit.SECONDS, save::isVisible);
        assertEquals("30", robot.lookup("#sampleCountLabel").queryAs(Label.class).getText());
        assertEquals("RTK Fix", ((Label) save.getScene().lookup("#fixQualityLabel")).getText());
        final String avgX = robot.lookup("#avgXLabel").queryAs(Label.class).getText();
        // substring(3) drops the three characters that come before the number in the average X
        // label.
        assertEquals(-35367.23, Double.parseDouble(avgX.substring(3)), 0.05);

        OrbisJobs.click(robot, "#saveButton");
        OrbisJobs.answer(robot, "観測結果の保存にはライセンス認証が必要です。");
        // The refused save leaves the observation file in place, grown to at least 100 bytes, and
        // keeps the registration number.
        assertTrue(Files.size(Path.of(MlrtkController.DOCUMENTS_FOLDER, "NO.1", "7.ubx")) >= 100);
        assertEquals("7", robot.lookup("#registrationNumberField").queryAs(TextField.class).getText());

        OrbisJobs.click(robot, "観測データ出力");
        OrbisJobs.answer(robot, "エクスポート機能にはライセンス認証が必要です。");
    }

    @Test
    void trajectoryAndVerticalTrackingDrawFromLiveFixes(FxRobot robot) throws Exception {
        robot.interact(() -> robot.lookup("#coordinateSystemComboBox").queryAs(ComboBox.class).getSelectionModel().select("9"));
        connect(robot);
        waitText(robot, "#xCoordField", t -> !t.isEmpty());
        OrbisJobs.click(robot, "#startTrajectoryButton");
        final Canvas tracking = robot.lookup("#trackingCanvas").queryAs(Canvas.class);
        assertTrue(tracking.isVisible());
        // drawn is polled until the canvas holds more than one colour, or for 10 seconds.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> drawn(robot, tracking));
        OrbisJobs.click(robot, "#endTrajectoryButton");

        OrbisJobs.click(robot, "#startVerticalTrackingButton");
        final Canvas vertical = robot.lookup("#verticalCanvas").queryAs(Canvas.class);
        assertTrue(vertical.isVisible());
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> drawn(robot, vertical));
        OrbisJobs.click(robot, "#endTrajectoryButton");
        // The hide-trajectory button is clicked by its text because it is looked up without an id.
        OrbisJobs.click(robot, "軌跡非表示");
    }

    /** Whether the canvas holds more than one colour. */
    private static boolean drawn(FxRobot robot, Canvas canvas) {
        // Holder for the result computed inside the FX-thread lambda.
        final boolean[] result = new boolean[1];
        robot.interact(() -> {
            // The snapshot is taken on the FX thread. Every third pixel in both directions is
            // compared with the pixel at (0, 0), and the scan stops at the first difference.
            final var image = canvas.snapshot(null, null);
            final var reader = image.getPixelReader();
            final int first = reader.getArgb(0, 0);
            for (int x = 0; x < image.getWidth() && !result[0]; x += 3) {
                for (int y = 0; y < image.getHeight() && !result[0]; y += 3) {
                    result[0] = reader.getArgb(x, y) != first;
                }
            }
        });
        return result[0];
    }

    @Test
    void skyPlotShowsSatellitesFromGsvAndUsedOnesFromGsa(FxRobot robot) throws Exception {
        connect(robot);
        // the sky plot shows the PDOP that the receiver's GSA has given
        waitText(robot, "#pdopLabel", t -> t.equals("1.60"));
        OrbisJobs.click(robot, "#showSkyPlotButton");
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup("#totalSatellitesLabel").tryQuery().isPresent());
        // contains("9") tolerates text around the total count of satellites taken from GSV.
        waitText(robot, "#totalSatellitesLabel", t -> t.contains("9"));
        // each GSA names the used satellites of its own system: GPS 02, 05, 13, 15 and GLONASS 67, 68
        waitText(robot, "#usedSatellitesLabel", t -> t.equals("6"));
        OrbisJobs.click(robot, "閉じる");
        // The test ends only when no showing window is titled "Sky Plot", so the next test starts
        // without the dialog.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS,
                () -> robot.listWindows().stream().noneMatch(w -> w.isShowing() && "Sky Plot".equals(title(w))));
    }

    private static String title(Window w) {
        // Windows that are not Stages have no title and give null, which "Sky Plot".equals treats
        // as a mismatch.
        return w instanceof Stage ? ((Stage) w).getTitle() : null;
    }

    @Test
    void activationIsRefusedByTheLicenceServer(FxRobot robot) throws Exception {
        robot.interact(() -> robot.lookup("#licenseKeyField").queryAs(TextField.class).setText("TEST-KEY-0000"));
        OrbisJobs.click(robot, "#validateLicenseButton");
        OrbisJobs.answer(robot, "ライセンスキーが無効です（スタンドイン）");
        assertEquals("ライセンス未認証", robot.lookup("#licenseStatusLabel").queryAs(Label.class).getText());
        // license.dat would sit in the parent of the Documents folder, and a refused activation
        // must not create it.
        assertFalse(new File(MlrtkController.DOCUMENTS_FOLDER).toPath().getParent().resolve("license.dat").toFile().exists());
        // The licence server's log is read as UTF-8 and must record that /activate was refused.
        assertTrue(Files.readString(OrbisJobs.stubLog("LicenseServer"), StandardCharsets.UTF_8).contains("/activate -> refused"));
    }
}
