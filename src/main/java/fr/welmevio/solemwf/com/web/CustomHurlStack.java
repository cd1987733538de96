package fr.welmevio.solemwf.com.web;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Volley stack of the app's request queue (App.getRequestQueue). On top of HurlStack it
 * rewrites URLs through {@link UrlRewriter} and, because HttpURLConnection sends no body for GET
 * and DELETE, it sends the JSON params of such requests as the query string instead. Header values
 * are sent trimmed.
 */
public class CustomHurlStack extends HurlStack {

    /** Query string of the request being executed on this thread, or null. */
    private static final ThreadLocal<String> sPendingQuery = new ThreadLocal<>();

    public CustomHurlStack(HurlStack.UrlRewriter urlRewriter) {
        super(urlRewriter);
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        String query = null;
        int method = request.getMethod();
        if (method == Request.Method.GET || method == Request.Method.DELETE) {
            query = toQueryString(request.getBody());
        }
        // Base64.DEFAULT ends the Basic credentials with a line feed, which HttpURLConnection refuses
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            if (header.getValue() != null && !header.getValue().equals(header.getValue().trim())) {
                header.setValue(header.getValue().trim());
            }
        }
        sPendingQuery.set(query);
        try {
            return super.executeRequest(request, additionalHeaders);
        } finally {
            sPendingQuery.remove();
        }
    }

    /**
     * Called by HurlStack with the already rewritten URL; appends the pending query string, if any.
     */
    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        String query = sPendingQuery.get();
        if (query != null && !query.isEmpty()) {
            String spec = url.toString();
            url = new URL(spec + (spec.contains("?") ? "&" : "?") + query);
        }
        return super.createConnection(url);
    }

    /**
     * "key=value&..." from the top-level keys of a JSON object body, URL-encoded in UTF-8. String
     * values are sent as they are, other values as their JSON text. Returns null when there is no
     * body or it is not a JSON object.
     */
    static String toQueryString(byte[] body) {
        if (body == null || body.length == 0) {
            return null;
        }
        try {
            JSONObject params = new JSONObject(new String(body, Charset.forName("UTF-8")));
            StringBuilder query = new StringBuilder();
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = params.get(key);
                String text = (value instanceof String) ? (String) value : String.valueOf(value);
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(text, "UTF-8"));
            }
            return query.toString();
        } catch (JSONException | UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Redirects the cloud and the module to other hosts when the Java system properties ask for it:
     * <ul>
     * <li>{@code solemwf.cloud} (e.g. http://127.0.0.1:8480) replaces the leading
     * "https://" + R.string.urlProd of a URL;</li>
     * <li>{@code solemwf.module} (e.g. http://127.0.0.1:8481) replaces the leading
     * "http://192.168.240.1" (the module's own address in installation mode).</li>
     * </ul>
     * Without the property, URLs pass unchanged. The prefix must end the host part (it is followed
     * by '/', ':', '?' or nothing), so e.g. 192.168.240.12 is not taken for 192.168.240.1.
     */
    public static class UrlRewriter implements HurlStack.UrlRewriter {
        public static final String PROPERTY_CLOUD = "solemwf.cloud";
        public static final String PROPERTY_MODULE = "solemwf.module";
        private static final String MODULE_PREFIX = "http://192.168.240.1";

        @Override
        public String rewriteUrl(String originalUrl) {
            return rewrite(originalUrl);
        }

        public static String rewrite(String url) {
            if (url == null) {
                return null;
            }
            String cloud = System.getProperty(PROPERTY_CLOUD);
            if (cloud != null && !cloud.isEmpty()) {
                String cloudPrefix = getCloudPrefix();
                if (cloudPrefix != null && startsWithHost(url, cloudPrefix)) {
                    return cloud + url.substring(cloudPrefix.length());
                }
            }
            String module = System.getProperty(PROPERTY_MODULE);
            if (module != null && !module.isEmpty() && startsWithHost(url, MODULE_PREFIX)) {
                return module + url.substring(MODULE_PREFIX.length());
            }
            return url;
        }

        /** "https://" + R.string.urlProd, or null when the app is not there to read it. */
        private static String getCloudPrefix() {
            try {
                App app = App.getInstance();
                return (app != null) ? "https://" + app.getString(R.string.urlProd) : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        private static boolean startsWithHost(String url, String prefix) {
            if (!url.startsWith(prefix)) {
                return false;
            }
            if (url.length() == prefix.length()) {
                return true;
            }
            char next = url.charAt(prefix.length());
            return next == '/' || next == ':' || next == '?' || next == '#';
        }
    }
}
