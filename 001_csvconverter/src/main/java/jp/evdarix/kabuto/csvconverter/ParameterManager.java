/*
 * Loads a grid of mesh-code and height lines into a map and interpolates a height for a latitude
 * and longitude in degrees. loadGeoid builds a whole new map and publishes it at once through the
 * volatile field, so calcGeoidHeight on another thread sees either no grid or a complete one.
 */
package jp.evdarix.kabuto.csvconverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * geoid.txt（"メッシュコード ジオイド高" の行）を保持し、ジオイド高を補間するクラス。
 */
public class ParameterManager {

    // メッシュコード → ジオイド高 (m)。未読込の間は null
    private volatile Map<String, Double> geoid;

    /**
     * geoid.txt を読み込む。空行と2列未満の行は読み飛ばす。
     */
    public void loadGeoid(Path geoidFile) throws IOException {
        Map<String, Double> map = new HashMap<>();
        try (BufferedReader reader = Files.newBufferedReader(geoidFile, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only spaces separate columns, so a blank line or a tab-separated line yields one
                // part and is skipped; a later duplicate code overwrites an earlier one.
                String[] parts = line.trim().split("[ ]+");
                if (parts.length >= 2) {
                    // A non-numeric height throws NumberFormatException and leaves any previous
                    // map in place.
                    map.put(parts[0], Double.parseDouble(parts[1]));
                }
            }
        }
        geoid = map;
    }

    public boolean isGeoidLoaded() {
        return geoid != null;
    }

    /**
     * 60"×90" 格子の4隅から双一次補間したジオイド高 (m)。未読込または隅が欠ける場合は 0.0。
     */
    public double calcGeoidHeight(double lat, double lon) {
        final Map<String, Double> g = geoid;
        if (g == null) return 0.0;

        final double bhbyo = lat * 3600.0;
        final double llbyo = lon * 3600.0;
        // Seconds snapped down to the 60" by 90" cell: 35.6812 N is 128452.32", giving 128400" and
        // alpha 0.872; 139.7671 E is 503161.56", giving 503100" and beta 0.684.
        final double bhb1 = Math.floor(bhbyo / 60.0) * 60.0;
        final double lbb1 = Math.floor(llbyo / 90.0) * 90.0;

        // dg1 to dg4 run south-west, south-east, north-east, north-west.
        final Double dg1 = heightAt(g, bhb1, lbb1);
        final Double dg2 = heightAt(g, bhb1, lbb1 + 90.0);
        final Double dg3 = heightAt(g, bhb1 + 60.0, lbb1 + 90.0);
        final Double dg4 = heightAt(g, bhb1 + 60.0, lbb1);
        if (dg1 == null || dg2 == null || dg3 == null || dg4 == null) return 0.0;

        final double alpha = (bhbyo - bhb1) / 60.0;
        final double beta  = (llbyo - lbb1) / 90.0;
        return (1.0 - beta) * (1.0 - alpha) * dg1
                + beta * (1.0 - alpha) * dg2
                + beta * alpha * dg3
                + (1.0 - beta) * alpha * dg4;
    }

    private static Double heightAt(Map<String, Double> g, double latSec, double lonSec) {
        final GeoidMeshcode gms = new GeoidMeshcode();
        gms.mesh(latSec, lonSec);
        return g.get(gms.code);
    }
}
