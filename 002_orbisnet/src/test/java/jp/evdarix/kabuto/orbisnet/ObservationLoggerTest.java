/*
 * Starts an ObservationLogger session and saves two observations. It then reads the session's CSV
 * back as UTF-8 and its SIMA file back as Shift_JIS, and checks each file's header and the exact
 * number formats of the rows.
 */
package jp.evdarix.kabuto.orbisnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Behind the licence check: an observation's CSV and SIMA rows (job O6). */
class ObservationLoggerTest {

    @Test
    void savedObservationsGetCsvAndNumberedSimaRows() throws Exception {
        final ObservationLogger logger = new ObservationLogger();
        final Path folder = Path.of(MlrtkController.OBSERVATIONS_FOLDER);
        // Both files are removed first, so the three-line counts below see only this run's header
        // and two rows.
        Files.deleteIfExists(folder.resolve("session-test.csv"));
        Files.deleteIfExists(folder.resolve("session-test.sima"));
        logger.startNewSession("session-test");
        logger.saveObservation(new ObservationLogger.ObservationData("7", -35367.2301, -5995.1902, 1.94,
                1.6, 0.9, 1.3, 0.0042, 0.0061, 30, 30, "9"));
        logger.saveObservation(new ObservationLogger.ObservationData("8", -35360.0, -5990.0, 2.0,
                1.6, 0.9, 1.3, 0.004, 0.006, 30, 30, "9"));

        final List<String> csv = Files.readAllLines(folder.resolve("session-test.csv"), StandardCharsets.UTF_8);
        assertEquals(3, csv.size());
        // The CSV starts with a byte order mark, which readAllLines keeps as the first character
        // of the header line.
        assertTrue(csv.get(0).startsWith("\uFEFF測点名,X座標,Y座標,標高"));
        // The formats can be traced here: x -35367.2301 and y -5995.1902 keep four decimals,
        // height 1.94 becomes 1.9400, and the DOPs 1.6/0.9/1.3 get two decimals. The first 30
        // stays an integer and the second becomes 30.0.
        assertTrue(csv.get(1).startsWith("7,-35367.2301,-5995.1902,1.9400,1.60,0.90,1.30,0.0042,0.0061,30,30.0,9,"), csv.get(1));

        final List<String> sima = Files.readAllLines(folder.resolve("session-test.sima"), Charset.forName("Shift_JIS"));
        assertEquals(3, sima.size());
        assertTrue(sima.get(0).startsWith("01測点名"));
        // the N column takes y and the E column x, as ObservationLogger writes them
        assertTrue(sima.get(1).startsWith("02,7,00000001,01,  ,-5995.190,-35367.230,1.940,,9,"), sima.get(1));
        assertTrue(sima.get(2).startsWith("02,8,00000002,"), sima.get(2));
    }
}
