/*
 * Tests switching the map to an offline source and how TTCache handles map files. offlineMap
 * writes an SQLite database with a CONFIG row of bounds, start point and zoom range, and a TILES
 * table holding one PNG tile. The tests check that the map takes its zoom limits and centre bounds
 * from that row and draws the stored tile. Downloads are served by a local HttpServer whose status
 * and body each test can change, and deleteDB is tried on files inside and outside the resource
 * folder.
 */
package com.obsatro.lbs.sdk;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.*;
import android.util.Base64;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

public class OfflineSourceTest extends MapTestBase {

    static final Coordinates START = new Coordinates(52.2, 4.9);

    /** An offline map of 52.0-52.6 N, 4.5-5.3 E at zooms 10 to 12 opening at START, whose tile there is magenta. */
    File offlineMap(String name) {
        File file = activity.getDatabasePath(name);
        file.getParentFile().mkdirs();
        // Removes any file left by another test, so the table rows are only those inserted here.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // SQLite accepts columns without types, so the values are stored as inserted.
        db.execSQL("CREATE TABLE CONFIG(minlat, minlon, maxlat, maxlon, initlat, initlon, minzoom, maxzoom)");
        db.execSQL("INSERT INTO CONFIG VALUES(52.0, 4.5, 52.6, 5.3, 52.2, 4.9, 10, 12)");
        db.execSQL("CREATE TABLE TILES(x, y, z, t)");
        // The tile is a 256x256 image in a single colour, stored in the t column as Base64 text of
        // its PNG.
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        double lat = Math.toRadians(START.latitude);
        int x = (int) ((START.longitude + 180) / 360 * 4096);
        // These are the tile column and row at zoom 12, which has 4096 tiles a side: (4.9 + 180) /
        // 360 * 4096 is about 2103.7, giving x = 2103, and the Mercator formula for 52.2 N gives a
        // y of about 1349.
        int y = (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * 4096);
        db.execSQL("INSERT INTO TILES VALUES(?, ?, 12, ?)",
                new Object[] {x, y, Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)});
        db.close();
        return file;
    }

    static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void offlineMapGivesZoomLimitsCentreAndTiles() throws Exception {
        map.setMapZoom(12); // the online tile there is shown first
        map.setMapCenter(START);
        assertTrue(until(() -> Color.green(pixel(START)) > 230));
        // Zoom 12 and START lie inside the CONFIG range and bounds, so switching keeps both.
        map.setAlternativeMapSource(activity, offlineMap("area.db").getPath());
        assertEquals(12, map.getZoom());
        assertCentre(START.latitude, START.longitude);
        assertTrue(until(() -> pixel(START) == Color.MAGENTA));
        map.setMapZoom(9);
        // Zooms outside CONFIG's 10 to 12 are clamped to those limits.
        assertEquals(10, map.getZoom());
        map.setMapZoom(18);
        assertEquals(12, map.getZoom());
    }

    @Test
    public void draggingKeepsTheCentreInsideTheMapBounds() {
        map.setAlternativeMapSource(activity, offlineMap("area.db").getPath());
        // The number of pixels between the view's centre row and 52.3 N at the current zoom.
        int north = 640 - map.toScreenPoisition(new Coordinates(52.3, 4.9)).y;
        touch(ACTION_DOWN, 360, 100);
        // Dragging down by that many pixels brings 52.3 N to the centre.
        touch(ACTION_MOVE, 360, 100 + north);
        assertCentre(52.3, 4.9);
        touch(ACTION_DOWN, 360, 100);
        // A fresh drag five times as long would pass the database's 52.6 N limit, and the centre
        // is expected to stop there.
        touch(ACTION_MOVE, 360, 100 + 5 * north);
        assertCentre(52.6, 4.9);
    }

    @Test
    public void downloadedMapIsKeptUnlessOverwrittenAndCanBeOpened() throws Exception {
        // The body sits in an array so the handler sees later replacements; first keeps the
        // original bytes for comparison.
        final byte[][] body = {read(offlineMap("area.db"))};
        byte[] first = body[0];
        final int[] status = {404};
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the current status and body.
            exchange.sendResponseHeaders(status[0], body[0].length);
            exchange.getResponseBody().write(body[0]);
            exchange.close();
        });
        server.start();
        final List<String> heard = new ArrayList<>();
        TTCache.TTCacheDownloadListener listener = new TTCache.TTCacheDownloadListener() {
            public void progress(long bytes) { }
            public void done() { heard.add("done"); }
            public void error(String error) { heard.add("error"); }
        };
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/maps/area.db";
            File local = new File(TTCache.getDBAbsoluteLocation(activity, url));
            local.delete();
            // The server answers 404, which must be reported as an error.
            TTCache.downloadResource(activity, url, listener, false);
            String refused;
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                // The socket is closed on leaving the try, so nothing listens on that port any
                // more and the download meets a refused connection.
                refused = "http://localhost:" + socket.getLocalPort() + "/refused.db";
            }
            TTCache.downloadResource(activity, refused, listener, false);
            assertEquals(Arrays.asList("error", "error"), heard);
            // Neither failure may leave a file behind.
            assertFalse(local.exists() || new File(local.getParentFile(), "refused.db").exists());
            status[0] = 200;
            map.addAlternativeResource(activity, url, false);
            assertArrayEquals(first, read(local));
            map.setAlternativeMapSource(activity, local.getPath());
            // The map was at zoom 14, above the database's maximum of 12, so opening it clamps the
            // zoom to 12.
            assertEquals(12, map.getZoom());
            body[0] = new byte[] {1, 2, 3};
            map.addAlternativeResource(activity, url, false);
            // Without overwrite, the file already there is kept even though the server now sends
            // other bytes.
            assertArrayEquals(first, read(local));
            map.addAlternativeResource(activity, url, true);
            assertArrayEquals(body[0], read(local));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void assetIsCopiedToWhereTheCacheSaysItIs() throws Exception {
        String asset = "trafficicons/traffic_01_1.png";
        File local = new File(TTCache.getDBAbsoluteLocation(activity, asset));
        local.delete();
        map.addAlternativeResource(activity, asset, false);
        assertTrue("not copied to " + local, local.exists());
        // The copy must match the asset's source file, read relative to the working directory.
        assertArrayEquals(read(new File("src/main/assets/" + asset)), read(local));
    }

    @Test
    public void deleteDBRemovesOnlyDatabasesInTheResourceFolder() throws Exception {
        File db = new File(TTCache.getDBAbsoluteLocation(activity, "old.db"));
        File folder = db.getParentFile();
        // keep.png shares the resource folder; victim.db lies one folder up.
        File png = new File(folder, "keep.png"), outside = new File(folder.getParentFile(), "victim.db");
        db.createNewFile();
        png.createNewFile();
        outside.createNewFile();
        assertFalse(TTCache.deleteDB(activity, png.getPath()));
        assertFalse(TTCache.deleteDB(activity, outside.getPath()));
        assertTrue(png.exists() && outside.exists());
        assertTrue(TTCache.deleteDB(activity, db.getPath()));
        assertFalse(db.exists());
        // A non-database file, a database outside the folder and a file that no longer exists all
        // give false; only the database inside the folder is deleted.
        assertFalse(TTCache.deleteDB(activity, db.getPath()));
    }
}
