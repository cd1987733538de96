/*
 * Checks CustomHurlStack.UrlRewriter, which replaces the cloud's base URL or the module's address
 * with a base given in a system property. It also checks that a GET WebRequest sends its params as
 * the query string and a header without its trailing newline, both seen by a local HttpServer. The
 * After method clears both properties so other tests run with rewriting off.
 */
package fr.welmevio.solemwf.com.web;

import static org.junit.Assert.assertEquals;

import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.sun.net.httpserver.HttpServer;

import fr.welmevio.solemwf.data_model.App;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The setting that points the app at this machine; GET params sent as the query string, headers trimmed. */
@RunWith(RobolectricTestRunner.class)
public class CustomHurlStackTest {

    @After
    public void clearSettings() {
        // Clearing both properties after each test keeps rewriting off for the tests that follow.
        System.clearProperty(CustomHurlStack.UrlRewriter.PROPERTY_CLOUD);
        System.clearProperty(CustomHurlStack.UrlRewriter.PROPERTY_MODULE);
    }

    @Test
    public void urlsAreRewrittenOnlyWhenASettingAsks() {
        String cloud = WebConstants.getBaseUrl(App.getInstance()) + "/api/getUser";
        String module = "http://192.168.240.1/v1/module/7/status";
        // With no property set, the URL is returned unchanged.
        assertEquals(cloud, CustomHurlStack.UrlRewriter.rewrite(cloud));
        System.setProperty(CustomHurlStack.UrlRewriter.PROPERTY_CLOUD, "http://127.0.0.1:9");
        System.setProperty(CustomHurlStack.UrlRewriter.PROPERTY_MODULE, "http://127.0.0.1:10");
        assertEquals("http://127.0.0.1:9/api/getUser", CustomHurlStack.UrlRewriter.rewrite(cloud));
        assertEquals("http://127.0.0.1:10/v1/module/7/status", CustomHurlStack.UrlRewriter.rewrite(module));
        assertEquals("http://192.168.240.12/x", CustomHurlStack.UrlRewriter.rewrite("http://192.168.240.12/x"));
    }

    @Test
    public void getParamsTravelAsTheQueryString() throws Exception {
        AtomicReference<String> seen = new AtomicReference<>();
        // Port 0 lets the system pick a free port, read back when the property is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.set(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery()
                    + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            // The length 2 matches the two bytes of "{}".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        try {
            System.setProperty(CustomHurlStack.UrlRewriter.PROPERTY_CLOUD, "http://127.0.0.1:" + server.getAddress().getPort());
            // The space in "m 1" must arrive as "+" and the number 2 as text.
            JSONObject params = new JSONObject().put("id", "m 1").put("n", 2);
            WebRequest request = new WebRequest(Request.Method.GET, WebConstants.getBaseUrl(App.getInstance()) + "/api/getPrograms", null, null);
            request.addParams(params);
            // The trailing newline must be gone when the server reads the header.
            request.addHeaders(Collections.singletonMap("Authorization", "Basic YTpi\n"));
            HttpResponse response = new CustomHurlStack(new CustomHurlStack.UrlRewriter())
                    .executeRequest(request, Collections.<String, String>emptyMap());
            assertEquals(200, response.getStatusCode());
            assertEquals("GET id=m+1&n=2 Basic YTpi", seen.get());
        } finally {
            // Stops at once, with no delay for open exchanges.
            server.stop(0);
        }
    }
}
