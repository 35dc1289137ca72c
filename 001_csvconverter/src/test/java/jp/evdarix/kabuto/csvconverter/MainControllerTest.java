/*
 * Drives the CSV converter window headless through TestFX: start-up geoid loading, a conversion
 * that writes the _XYH file and fills the table, rejection of a non-numeric antenna height, and
 * saving the result to a chosen file. Before each test the stub geoid.txt is copied into the
 * parameter folder under user.home, so the application's start-up load finds a grid.
 */
package jp.evdarix.kabuto.csvconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * Jobs C1–C3 through MainApplication, MainController and CsvConverter, headless.
 */
@ExtendWith(ApplicationExtension.class)
class MainControllerTest {

    /**
     * A folder under user.home; the copy placed in it stays there after the tests.
     */
    private static final Path PARAM_DIR = Path.of(System.getProperty("user.home"), ".csvconverter");
    /**
     * stubs.dir has to be set by the build: Path.of throws on a null string.
     */
    private static final Path STUBS = Path.of(System.getProperty("stubs.dir"));

    private Stage stage;

    @Start
    void start(Stage stage) throws Exception {
        this.stage = stage;
        // Runs before each test, so each one starts a fresh window with the file already in place.
        Files.createDirectories(PARAM_DIR);
        // geoid.txt already in the parameter folder
        Files.copy(STUBS.resolve("geoid.txt"), PARAM_DIR.resolve("geoid.txt"), StandardCopyOption.REPLACE_EXISTING);
        new MainApplication().start(stage);
    }

    @Test
    void startLoadsGeoidFromParameterFolder(FxRobot robot) throws Exception {
        CsvJobs.waitGeoidLoaded(robot);
        assertTrue(robot.lookup("#geoidStatusLabel").queryAs(Label.class).getText().contains("読込済"));
        assertEquals(1, stage.getScene().getStylesheets().size());
    }

    @Test
    void convertWritesXyhFileBesideCsvAndFillsTable(FxRobot robot) throws Exception {
        CsvJobs.waitGeoidLoaded(robot);
        // Each test uses its own CSV name, so output files left by other tests cannot satisfy its
        // checks.
        final File csv = CsvJobs.writeCsv("survey.csv");
        CsvJobs.clickChoosing(robot, "#selectCsvButton", csv);
        assertEquals(csv.getAbsolutePath(), robot.lookup("#csvPathField").queryAs(TextField.class).getText());
        robot.interact(() -> robot.lookup("#antennaHeightField").queryAs(TextField.class).setText("1.5"));
        robot.clickOn("#convertButton");

        final DialogPane done = CsvJobs.waitDialog(robot);
        assertEquals("変換が完了しました", done.getHeaderText());
        assertTrue(done.getContentText().contains("ジオイド補正: あり"));
        CsvJobs.close(robot, done);

        final TableView<?> table = robot.lookup("#resultTable").queryAs(TableView.class);
        assertEquals(2, table.getItems().size());
        assertEquals("2 件", robot.lookup("#recordCountLabel").queryAs(Label.class).getText());

        final List<String> out = Files.readAllLines(new File(csv.getParentFile(), "survey_XYH.txt").toPath(),
                Charset.forName("Windows-31J"));
        // Eight lines: five # header lines, the column header and two data rows, so index 6 is the
        // first row; column 3 is the zone, 6 the orthometric height and 8 the geoid height.
        assertEquals(8, out.size());
        final String[] row = out.get(6).split(",");
        assertEquals("9", row[3]);
        final double geoidH = Double.parseDouble(row[8]);
        assertTrue(geoidH > 36 && geoidH < 37, "geoid height " + geoidH);
        // Each printed value is rounded to three decimals, up to 0.0005 off, and three of them
        // enter this check, hence 0.0015.
        assertEquals(40.0 - 1.5 - geoidH, Double.parseDouble(row[6]), 0.0015);
        assertFalse(robot.lookup("#saveTextButton").queryAs(Button.class).isDisabled());
    }

    @Test
    void nonNumericAntennaHeightWarnsAndChangesNothing(FxRobot robot) throws Exception {
        final File csv = CsvJobs.writeCsv("bad-height.csv");
        CsvJobs.clickChoosing(robot, "#selectCsvButton", csv);
        // 1.8m is not a number; a warning has to come instead of a conversion, and the button has
        // to stay usable.
        robot.interact(() -> robot.lookup("#antennaHeightField").queryAs(TextField.class).setText("1.8m"));
        robot.clickOn("#convertButton");

        final DialogPane warning = CsvJobs.waitDialog(robot);
        assertTrue(warning.getContentText().contains("アンテナ高は数値で入力してください"));
        CsvJobs.close(robot, warning);
        assertFalse(new File(csv.getParentFile(), "bad-height_XYH.txt").exists());
        assertFalse(robot.lookup("#convertButton").queryAs(Button.class).isDisabled());
    }

    @Test
    void saveTextWritesTheConversionToTheChosenFileOrWarnsWithNothingConverted(FxRobot robot) throws Exception {
        // The button is forced on so its handler runs while nothing has been converted yet.
        robot.interact(() -> robot.lookup("#saveTextButton").queryAs(Button.class).setDisable(false));
        robot.clickOn("#saveTextButton");
        final DialogPane warning = CsvJobs.waitDialog(robot);
        assertTrue(warning.getContentText().contains("保存するデータがありません"));
        CsvJobs.close(robot, warning);

        final File csv = CsvJobs.writeCsv("to-save.csv");
        CsvJobs.clickChoosing(robot, "#selectCsvButton", csv);
        // Converts with whatever antenna height the field already holds; only equality with the
        // automatic output matters here.
        robot.clickOn("#convertButton");
        CsvJobs.close(robot, CsvJobs.waitDialog(robot));
        final File chosen = new File(csv.getParentFile(), "chosen.txt");
        CsvJobs.clickChoosing(robot, "#saveTextButton", chosen);
        CsvJobs.close(robot, CsvJobs.waitDialog(robot));
        // The saved file must match the _XYH file written beside the CSV, character for character.
        assertEquals(Files.readString(new File(csv.getParentFile(), "to-save_XYH.txt").toPath(), Charset.forName("Windows-31J")),
                Files.readString(chosen.toPath(), Charset.forName("Windows-31J")));
    }
}
