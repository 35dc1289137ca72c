package jp.evdarix.kabuto.csvconverter;

/**
 * Picks a zone number from longitude bands, checked in order.
 */
public class CoordinateSystemSelector {

    /**
     * 緯度・経度から平面直角座標系番号(1~19)を判定する。
     */
    public static int selectKei(double lat, double lon) {
        // 系19
        if (lon >= 153.0) return 19;

        // 系13
        if (lon >= 148.0 && lon < 153.0) return 13;

        // 系12
        if (lon >= 145.0 && lon < 148.0) return 12;

        // 系12/13 (北緯42度で分割)
        if (lon >= 142.0 && lon < 145.0) {
            // North of 42 degrees this band goes to zone 13; south of 28 degrees it falls through
            // to the zone 14 check; otherwise 12.
            if (lat >= 42.0) return 13;
            else if (lat >= 28.0) return 12;
        }
        // 系11 (経度140.25E)
        if (lon >= 140.0 && lon < 142.0) {
            // South of 42 degrees this case does not return and falls through to the later checks.
            if (lat >= 42.0) return 11;
        }

        // 系12
        if (lon >= 141.5 && lat >= 42.0) return 12;

        // 系14 (経度142.00E)
        if (lon >= 140.0 && lon < 143.0 && lat < 28.0) return 14;

        // 系16 (経度124.00E)
        if (lon >= 122.0 && lon < 126.0) return 16;

        // 系15 (経度127.50E)
        if (lon >= 124.0 && lon < 130.0 && lat < 30.0) return 15;
        // Checks overlap, so order matters: a point at 129.2E, 29N returns 15 here before the zone
        // 1 check is reached.
        if (lon >= 129.0 && lon < 130.5 && lat < 30.0) return 15;

        // 系17 (経度131.00E)
        if (lon >= 130.0 && lon < 132.0 && lat < 30.0) return 17;

        // 系1: 経度129.50E
        if (lon >= 129.0 && lon < 130.5) return 1;

        // 系2: 経度131.00E
        if (lon >= 130.5 && lon < 132.0) return 2;

        // 系3: 経度132.17E
        if (lon >= 131.0 && lon < 133.5) return 3;

        // 系4: 経度133.50E
        if (lon >= 132.5 && lon < 134.5) {
            // Bands overlap the previous band; the earlier check wins, so this only catches 133.5
            // up to 134.5.
            if (lat < 34.5) return 4;
            else return 5;
        }

        // 系5: 経度134.33E
        if (lon >= 133.5 && lon < 135.0) return 5;

        // 系6: 経度136.00E
        if (lon >= 134.5 && lon < 136.5) {
            if (lat >= 34.0) return 6;
            else return 5;
        }

        // 系7: 経度137.17E
        if (lon >= 136.0 && lon < 138.0) return 7;

        // 系8: 経度138.50E
        if (lon >= 137.5 && lon < 139.5) return 8;

        // 系9/系10 (北緯38度で分割)
        if (lon >= 139.0 && lon < 141.0) {
            if (lat >= 38.0) return 10;
            else return 9;
        }

        // 系10: 経度140.83E
        if (lon >= 140.5 && lon < 141.5 && lat >= 38.0) return 10;

        // 系9
        if (lon >= 139.5 && lon < 141.5 && lat < 38.0) return 9;

        // 系10
        if (lon >= 141.0 && lon < 142.5 && lat >= 38.0 && lat < 42.0) {
            // Any point not matched by a band, including one west of 122E, gets zone 9.
            return 10;
        }

        // デフォルト: 系9
        return 9;
    }
}
