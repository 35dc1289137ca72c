package jp.evdarix.kabuto.csvconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Geoid interpolation against the sample grid in stubs/geoid.txt. */
class ParameterManagerTest {

    @Test
    void geoidHeightIsInterpolatedInsideTheGridAndZeroOutside() throws Exception {
        final ParameterManager pm = new ParameterManager();
        assertFalse(pm.isGeoidLoaded());
        // Before loading, any position gives 0.0.
        assertEquals(0.0, pm.calcGeoidHeight(35.6812, 139.7671));

        pm.loadGeoid(Path.of(System.getProperty("stubs.dir"), "geoid.txt"));

        assertTrue(pm.isGeoidLoaded());
        // the sample grid is the plane 36.50 + 0.8 (lat − 35.64) + 0.4 (lon − 139.70), which
        // bilinear interpolation gives back between the corners
        assertEquals(36.50 + 0.8 * (35.6812 - 35.64) + 0.4 * (139.7671 - 139.70),
                pm.calcGeoidHeight(35.6812, 139.7671), 2e-4);
        // a grid point itself: 35°38'00" N 139°42'00" E
        assertEquals(36.50 + 0.8 * (35.63333 - 35.64), pm.calcGeoidHeight(35.0 + 38 / 60.0, 139.7), 2e-4);
        // The corners of 34N 135E are not in the sample grid, so the result is 0.0.
        assertEquals(0.0, pm.calcGeoidHeight(34.0, 135.0));
    }
}
