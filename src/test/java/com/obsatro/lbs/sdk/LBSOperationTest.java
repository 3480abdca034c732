/*
 * Tests LBSOperation against the LBS stub and local HTTP servers. They check how each type hands
 * its body to parseData and data, which failures still reach callListener, that construction needs
 * a developer key, and the order of requests with serial and parallel downloading. Op records what
 * the SDK hands it. run starts operations and idles the Robolectric main looper so that listener
 * callbacks posted there are delivered. slowServer logs when each request starts and ends so the
 * tests can check ordering.
 */
package com.obsatro.lbs.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.obsatro.LbsStub;
import com.obsatro.lbs.sdk.util.SDKContext;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LBSOperationTest {

    private static final String LBS = SDKContext.getRotatedBaseURL() + "/lbs/";
    /**
     * Targets end in "key=" because Op appends the key it is given.
     */
    private static final String TILE = LBS + "map/3/basic/1/5/16/10.png?key=";

    /** Records what the SDK hands the operation. */
    static class Op extends LBSOperation {
        final String target;
        String parsed;
        List<Object> payloads = new ArrayList<>();
        boolean onMain;

        Op(int type, String target) throws Exception {
            super(type, "payload");
            this.target = target;
        }

        @Override public String getTemplateUrl(String key) { return target + key; }
        @Override public void parseData(String result) { parsed = result; data = "parsed"; }
        @Override public void callListener(Object payload) {
            payloads.add(payload);
            // Records whether the callback ran on the main looper's thread.
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private CountDownLatch both = new CountDownLatch(2);
    private long waitMs;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        LbsStub.start();
    }

    @After
    public void tearDown() {
        // The download mode is a static flag, so a serial test would otherwise leave it set for
        // the tests after it.
        TTMapView.setMultiThreadDownload(true);
        if (server != null) server.stop(0);
    }

    /** Starts the operations, then waits until each has ended (status past START). */
    private static void run(Op... ops) throws Exception {
        for (Op op : ops) op.start();
        for (Op op : ops) {
            // Waits at most 500 × 20 ms = 10 s per operation. Idling is needed because callbacks
            // posted to the main looper run only when the test idles it.
            for (int i = 0; i < 500 && op.getStatus() == LBSOperation.START; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static String closedPort() throws Exception {
        // Port 0 picks a free port. The socket is closed on return, so nothing listens there and
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/x?key=";
        }
    }

    /** A local server that logs ">path" and "<path" around each request, which waits up to waitMs for a second one. */
    private String slowServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            events.add(">" + path);
            both.countDown();
            try {
                // When two requests arrive together, the second countdown releases both at once. A
                // lone request waits the full waitMs.
                both.await(waitMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            events.add("<" + path);
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void bodyComesBackAsTextBytesOrBitmap() throws Exception {
        Op text = new Op(LBSOperation.TYPE_TEXT, LBS + "traffic/3/tmi?key=");
        Op raw = new Op(LBSOperation.TYPE_RAW, TILE);
        Op bitmap = new Op(LBSOperation.TYPE_BITMAP, TILE);
        run(text, raw, bitmap);

        // The stub's tmi answer reaches parseData as text, unchanged.
        assertTrue(text.parsed, text.parsed.startsWith("{\"tmi\":"));
        assertEquals("parsed", text.data);
        byte[] png;
        // The same tile is fetched directly to compare its bytes with those of the RAW operation.
        try (InputStream in = new URL(TILE + SDKContext.getDeveloperKey()).openStream()) {
            png = in.readAllBytes();
        }
        assertArrayEquals(png, (byte[]) raw.data);
        assertEquals(256, ((Bitmap) bitmap.data).getWidth());
        for (Op op : Arrays.asList(text, raw, bitmap)) {
            assertEquals(LBSOperation.SUCCESS, op.getStatus());
            assertEquals(Arrays.asList("payload"), op.payloads);
            assertTrue(op.onMain);
        }
    }

    @Test
    public void failureCallsOnlyBitmapListenersWithNullData() throws Exception {
        Op text = new Op(LBSOperation.TYPE_TEXT, closedPort());
        Op raw = new Op(LBSOperation.TYPE_RAW, closedPort());
        Op bitmap = new Op(LBSOperation.TYPE_BITMAP, closedPort());
        // The stub does not serve this path, so the request fails with a non-OK status instead of
        // a refused connection.
        Op notFound = new Op(LBSOperation.TYPE_TEXT, LBS + "unknown?key=");
        // The stale value shows that a failed bitmap operation sets data back to null.
        bitmap.data = "stale";
        run(text, raw, bitmap, notFound);

        for (Op op : Arrays.asList(text, raw, bitmap, notFound)) assertEquals(LBSOperation.ERROR, op.getStatus());
        assertTrue(text.payloads.isEmpty() && notFound.payloads.isEmpty());
        assertNull(text.parsed);
        assertNull(notFound.parsed);
        assertTrue(raw.payloads.isEmpty());
        assertEquals(Arrays.asList("payload"), bitmap.payloads);
        assertNull(bitmap.data);
    }

    @Test
    public void noOperationWithoutDeveloperKey() {
        SDKContext.setDeveloperKey(null);
        assertThrows(Exception.class, () -> new Op(LBSOperation.TYPE_TEXT, TILE));
        SDKContext.setDeveloperKey("TEST_DEVELOPER_KEY");
    }

    @Test
    public void oneAtATimeStartsEachAfterThePreviousEnded() throws Exception {
        // In serial mode a's request waits 300 ms for a second one; because none arrives, the log
        // shows a ending before c starts.
        waitMs = 300; // nothing else may arrive meanwhile
        String url = slowServer();
        TTMapView.setMultiThreadDownload(false);
        Op a = new Op(LBSOperation.TYPE_TEXT, url + "/a?key=");
        Op failing = new Op(LBSOperation.TYPE_TEXT, closedPort());
        Op c = new Op(LBSOperation.TYPE_TEXT, url + "/c?key=");
        run(a, failing, c);

        // The failing operation leaves no events, because its connection is refused.
        assertEquals(Arrays.asList(">/a", "</a", ">/c", "</c"), events);
        assertEquals(LBSOperation.ERROR, failing.getStatus()); // and its failure let c start
        assertEquals(LBSOperation.SUCCESS, c.getStatus());
    }

    @Test
    public void parallelRunsAllAtOnce() throws Exception {
        // Both requests arrive at once, which releases the latch long before 5 s.
        waitMs = 5000; // released as soon as both requests are in
        String url = slowServer();
        Op a = new Op(LBSOperation.TYPE_TEXT, url + "/a?key=");
        Op b = new Op(LBSOperation.TYPE_TEXT, url + "/b?key=");
        run(a, b);

        assertEquals(4, events.size());
        // Two starts logged first mean both requests were in before either ended.
        assertTrue(events.toString(), events.get(0).startsWith(">") && events.get(1).startsWith(">"));
    }
}
