/*
 * Unit tests of CsvConverter and CoordinateSystemSelector with no UI. The converter gets a
 * ParameterManager with no grid loaded, so every geoid height it uses is 0.0; input is written in
 * Shift_JIS and output is read back as Windows-31J.
 */
package jp.evdarix.kabuto.csvconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the conversion rests on: reading rows, zones, the output file. */
class CsvConverterTest {

    @TempDir
    Path dir;

    /**
     * JUnit makes a new test instance per method, so each test gets its own converter.
     */
    private final CsvConverter converter = new CsvConverter(new ParameterManager());

    @Test
    void readCsvSkipsShortBlankAndUnparsableRowsAndStripsQuotes() throws Exception {
        final File csv = dir.resolve("in.csv").toFile();
        // Five rows follow the header: one good row, one with four columns, one blank, one with a
        // non-numeric latitude, and a quoted row with a comma inside its first field, an empty
        // altitude and a ninth column.
        Files.writeString(csv.toPath(), String.join("\n",
                "端末ID,端末日時,GP日時,緯度,経度,測位状況,高度,楕円体高",
                "T1,d1,g1,35.6812,139.7671,RTK,3.2,40.0",
                "T1,d2,g2,35.6812",
                "   ",
                "T1,d3,g3,north,139.7671,RTK,3.2,40.0",
                "\"T,2\",\"d4\",g4,\"35.5\",139.5,FLOAT,,41.5,extra"), Charset.forName("Shift_JIS"));

        final List<CsvRecord> records = converter.readCsv(csv);

        // Only the first and last rows survive: the quoted row keeps its inner comma, loses its
        // quotes, reads the empty altitude as 0.0 and ignores the extra column.
        assertEquals(2, records.size());
        assertEquals("g1", records.get(0).gpDatetime);
        assertEquals("T,2", records.get(1).terminalId);
        assertEquals("d4", records.get(1).terminalDatetime);
        assertEquals(35.5, records.get(1).latitude);
        assertEquals(0.0, records.get(1).altitude);
        assertEquals(41.5, records.get(1).ellipsoidH);
    }

    @Test
    void calculateCoordinatesLeavesRecordsWithoutPositionAtZero() {
        final CsvRecord none = new CsvRecord();
        none.ellipsoidH = 40.0;
        final CsvRecord fix = new CsvRecord();
        fix.latitude = 35.6812;
        fix.longitude = 139.7671;
        fix.ellipsoidH = 40.0;

        // With no grid the geoid height is 0, so the positioned record's orthometric height is
        // 40.0 - 1.5 - 0 = 38.5; the record left at latitude and longitude 0 must keep zone 0 and
        // height 0.0.
        converter.calculateCoordinates(List.of(none, fix), 1.5);

        assertEquals(0, none.kei);
        assertEquals(0.0, none.orthometricH);
        assertEquals(9, fix.kei);
        // zone 9's origin is 36N 139°50'E: the test area lies south-west of it
        assertEquals(-35367.23, fix.x, 0.01);
        assertEquals(-5995.19, fix.y, 0.01);
        assertEquals(38.5, fix.orthometricH, 1e-9);
    }

    @Test
    void writeOutputHasHeaderAndFixedDecimals() throws Exception {
        final CsvRecord rec = new CsvRecord();
        rec.terminalDatetime = "d1";
        rec.gpDatetime = "g1";
        rec.fixStatus = "RTK";
        rec.kei = 9;
        rec.x = -35367.2304;
        rec.y = -5995.1849;
        rec.orthometricH = 1.9401;
        rec.ellipsoidH = 40.0;
        rec.geoidHeight = 36.5599;
        rec.latitude = 35.6812;
        rec.longitude = 139.7671;
        final File out = dir.resolve("out.txt").toFile();

        // With false as the last argument the header reads ジオイド補正: なし; metres print to three
        // decimals (-35367.2304 becomes -35367.230, 36.5599 becomes 36.560) and latitude and
        // longitude to seven.
        converter.writeOutput(List.of(rec), out, 1.5, false);

        assertEquals(List.of(
                "# CSV座標変換結果",
                "# アンテナ高: 1.5 m",
                "# ジオイド補正: なし",
                "# レコード数: 1",
                "#",
                "端末日時,GPS日時,測位状況,座標系,X座標(m),Y座標(m),標高(m),楕円体高(m),ジオイド高(m),緯度,経度",
                "d1,g1,RTK,9,-35367.230,-5995.185,1.940,40.000,36.560,35.6812000,139.7671000"),
                Files.readAllLines(out.toPath(), Charset.forName("Windows-31J")));
    }

    @Test
    void zoneSelectionAtBandEdges() {
        // 9 and 10 split at 38N in the 139–141E band
        assertEquals(9, CoordinateSystemSelector.selectKei(37.999, 139.5));
        assertEquals(10, CoordinateSystemSelector.selectKei(38.0, 139.5));
        // zone 8's band is checked first and ends at 139.5E
        assertEquals(8, CoordinateSystemSelector.selectKei(35.6, 139.499));
        assertEquals(9, CoordinateSystemSelector.selectKei(35.6, 139.5));
        assertEquals(19, CoordinateSystemSelector.selectKei(24.0, 153.0));
        // Ogasawara (Chichijima, 142.2E 27.1N) is zone 14, though the 142–145E band comes first
        assertEquals(14, CoordinateSystemSelector.selectKei(27.1, 142.2));
    }
}
