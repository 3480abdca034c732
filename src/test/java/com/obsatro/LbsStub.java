package com.obsatro;

import com.obsatro.lbs.sdk.util.SDKContext;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Starts the LBS stub (stubs/LbsServer.java) at the SDK's base URL for the test run, unless one
 * answers there already, and sets the developer key the SDK needs.
 */
public final class LbsStub {

    private LbsStub() {
    }

    public static synchronized void start() throws Exception {
        SDKContext.setDeveloperKey("TEST_DEVELOPER_KEY");
        URL probe = new URL(SDKContext.getRotatedBaseURL() + "/lbs/traffic/3/tmi?key=probe");
        if (answers(probe)) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process stub = new ProcessBuilder(java, "stubs/LbsServer.java", String.valueOf(probe.getPort()))
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        for (int i = 0; i < 100 && !answers(probe); i++) {
            Thread.sleep(200);
        }
    }

    private static boolean answers(URL url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(500);
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
