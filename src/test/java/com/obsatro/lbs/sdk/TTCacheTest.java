/*
 * Tests TTCache's tile store: writing and reading tiles, dropping the oldest tiles once the index
 * is full, purging, reading tiles from a zoom archive, and keeping map databases through a purge.
 * AsyncTasks run on a paused executor, so a purge started by the cache waits until the test calls
 * runAll. Tile names carry a prefix unique to each test instance.
 */
package com.obsatro.lbs.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** TTCache keeps its folder and index across tests, so each test uses its own tile names. */
@RunWith(RobolectricTestRunner.class)
public class TTCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /** Runs the purge AsyncTask only when the test says so. */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * nanoTime differs for each instance, so each test's tile names are its own.
     */
    private final String prefix = "t" + System.nanoTime() + "_";

    @Before
    public void setUp() {
        // From here on, AsyncTasks queue on this executor instead of running on their own.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        background.runAll(); // a purge left pending would block every later purge
        background.shutdown();
    }

    private void add(Object name) {
        // Every tile is the single byte 7; only its name matters here.
        TTCache.addTile(context, new byte[] {7}, prefix + name);
    }

    private byte[] get(Object name) {
        return TTCache.getTile(context, prefix + name);
    }

    private void purgeAll() {
        // -1 is passed for a purge of everything, and the call must return true.
        assertTrue(TTCache.purge(context, -1));
        background.runAll();
        // Runs the purge task, then the main looper for the AsyncTask's completion step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tileIsWrittenAndReadBack() {
        // The first bytes of a PNG header serve as tile data.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        TTCache.addTile(context, png, prefix + "a");
        assertArrayEquals(png, get("a"));
        assertNull(get("never"));

        int size = TTCache.size();
        TTCache.addTile(context, null, prefix + "b");
        assertNull(get("b"));
        // A null tile stores nothing, and the cache size stays as it was.
        assertEquals(size, TTCache.size());
    }

    @Test
    public void the1025thTileDeletesThe128Oldest() {
        // Starts empty, so the counts below are exact.
        purgeAll();
        for (int i = 0; i < 1024; i++) add(i);
        // Rewriting tile 0 makes it the newest, so the oldest tiles are now 1 to 128.
        add(0); // rewritten: now the newest, not a second entry
        assertEquals(1024, TTCache.size());

        add(1024);
        background.runAll();
        // The 1025th tile starts a purge of the 128 oldest, leaving 897.
        assertEquals(1024 + 1 - 128, TTCache.size());
        assertNull(get(1));
        assertNull(get(128));
        assertNotNull(get(0));
        assertNotNull(get(129));
        assertNotNull(get(1024));
    }

    @Test
    public void purgeAllEmptiesTheCache() {
        add("a");
        add("b");
        purgeAll();
        assertEquals(0, TTCache.size());
        assertNull(get("a"));
        assertNull(get("b"));
    }

    @Test
    public void tileIsReadFromTheZoomsArchiveWhichIsThenClosed() throws Exception {
        // The archive is named for zoom 6 and placed where the cache looks for its resources.
        File archive = new File(TTCache.getDBAbsoluteLocation(context, "Map-6.bin"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry(prefix + "a"));
            zip.write(new byte[] {7, 8});
        }
        assertArrayEquals(new byte[] {7, 8}, TTCache.getTileFromResources(context, prefix + "a", 6));
        assertNull(TTCache.getTileFromResources(context, prefix + "b", 6));
        // The real path is what each descriptor's link under /proc/self/fd resolves to.
        String path = archive.toPath().toRealPath().toString();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            // On Linux each open descriptor is a link to its file, so no link to the archive means
            // the cache closed it after reading.
            assertFalse(fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(path);
                } catch (IOException e) {
                    return false; // closed meanwhile
                }
            }));
        }
    }

    @Test
    public void purgeAllKeepsDownloadedMapDatabases() throws Exception {
        add("a");
        // The database's place comes from its URL, the same way downloads are placed.
        File db = new File(TTCache.getDBAbsoluteLocation(context, "http://host/maps/" + prefix + ".db"));
        db.getParentFile().mkdirs();
        new FileOutputStream(db).close();
        purgeAll();
        assertNull(get("a"));
        assertTrue("tiles and databases share a folder: " + db, db.exists());
    }
}
