/*
 * Runs LogReporter under Robolectric against local HTTP servers: a static URL handler sends every
 * https request to the URL in target, so each test points target at its own server before posting.
 * The tests cover the reply to a signed log, replies that are not accepted JSON, network
 * availability, and session expiry kept in the cocos_analytics preferences.
 */
package com.cocos.analytics.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.cocos.analytics.server.LogEndpoint;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

@RunWith(RobolectricTestRunner.class)
public class LogReporterTest {
    /** Where every https request of this JVM goes, so that nothing calls the real log host. */
    private static volatile String target;

    static {
        // The JVM accepts only one stream handler factory, so it is set once when the class loads;
        // returning null for other protocols, http included, keeps their default handlers, which
        // is why new URL(target) doesn't come back here.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL(target).openConnection();
            }
        });
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void postLogReturnsTheEndpointsVerdictOnTheSignedLog() throws Exception {
        String log = "{\"appID\":\"solitaire\",\"event\":\"start\"}";
        // The endpoint is built with AnalyticsConfig's own secret, so the first post is expected
        // to be accepted.
        LogEndpoint endpoint = new LogEndpoint("solitaire", AnalyticsConfig.getAppSecret());
        target = "http://127.0.0.1:" + endpoint.getPort() + "/";
        LogReporter accepted = LogReporter.postLog(log);
        endpoint.stop();
        assertTrue(accepted.isSuccess() && accepted.isValid());

        // A different secret makes the endpoint refuse, and the third CocosAnalytics message is
        // expected to name the sign error.
        endpoint = new LogEndpoint("solitaire", "another secret");
        target = "http://127.0.0.1:" + endpoint.getPort() + "/";
        LogReporter refused = LogReporter.postLog(log);
        endpoint.stop();
        assertFalse(refused.isSuccess() || refused.isValid());
        assertEquals("response failed: app sign error", ShadowLog.getLogsForTag("CocosAnalytics").get(2).msg);
    }

    @Test
    public void postLogGivesNullForAReplyThatIsNot200OrNotJson() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is drained before replying; the reply is "not json" with status 200
            // on /text and 500 on any other path.
            exchange.getRequestBody().readAllBytes();
            byte[] body = "not json".getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/text") ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        target = base + "/text";
        // Both a 200 with a non-JSON body and a 500 are expected to give null.
        assertNull(LogReporter.postLog("{}"));
        target = base + "/error";
        assertNull(LogReporter.postLog("{}"));
        server.stop(0);
    }

    @Test
    public void networkIsAvailableOnlyWithAContextAndAnActiveNetwork() {
        // Robolectric's ConnectivityManager starts with an active network, so the first check
        // holds until the test clears it.
        assertTrue(LogReporter.isNetworkAvailable(context));
        assertFalse(LogReporter.isNetworkAvailable(null));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(LogReporter.isNetworkAvailable(context));
    }

    @Test
    public void sessionTimesOutAnHourAfterItsSavedTime() {
        // A fresh preferences file has no session, and the test expects no timeout then.
        assertFalse(LogReporter.isSessionTimeout(context));
        String sessionId = LogReporter.createSessionId(context);
        assertTrue(sessionId.matches("[0-9a-f]{32}"));
        assertEquals(sessionId, context.getSharedPreferences("cocos_analytics", Context.MODE_PRIVATE)
                .getString("session_id", null));
        assertFalse(LogReporter.isSessionTimeout(context));
        // The save time is written in seconds: 3601 seconds ago is one hour (3600 s) plus one,
        // just past the timeout.
        new LocalStore(context).putLong("session_save_time", System.currentTimeMillis() / 1000L - 3601);
        assertTrue(LogReporter.isSessionTimeout(context));
    }
}
