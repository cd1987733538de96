/*
 * A Volley JSON request whose headers and body come from mutable fields instead of the
 * constructor's JSON argument. The constructor fills those fields from the WebConstants defaults,
 * turns off response caching and tags the request. getBody sends the body only when it holds keys,
 * and parseNetworkResponse accepts either a JSON object or a top-level array wrapped under
 * "values".
 */
package fr.welmevio.solemwf.com.web;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import fr.welmevio.solemwf.data_model.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebRequest extends JsonObjectRequest {

    private Map<String, String> mHeaders;
    private JSONObject mParams;

    public WebRequest(int method, String url, Response.Listener<JSONObject> listener,
                      Response.ErrorListener errorListener){
        // A null body is passed because getBody is overridden to send mParams instead.
        super(method, url, null, listener, errorListener);
        mHeaders = WebConstants.getDefaultHeaders();
        mParams = WebConstants.getDefaultParams();
        setShouldCache(false);
        setTag(WebConstants.defaultTag);
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public byte[] getBody() {
        try {
            return (mParams != null && mParams.length() > 0) ? mParams.toString().getBytes("utf-8") : null;
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    public void addHeaders(Map<String, String> pHeaders) {
        // Merges into the defaults, replacing any same-named key.
        mHeaders.putAll(pHeaders);
    }

    public void addParams(JSONObject pParams) {
        // Replaces the whole body rather than merging with it.
        mParams = pParams;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        JSONObject res;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            res = new JSONObject(parsed);
            // Objects carrying err are only logged and still returned as success; callers must
            // inspect err themselves.
            if (res.opt("err") != null)
                Log.e("error", res.toString(4));
            return Response.success(res, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            // When the body is not an object it is parsed again as an array, so "[1,2]" becomes
            // {"values":[1,2]}; anything else ends as a ParseError.
            try {
                parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                res = new JSONObject();
                JSONArray array = new JSONArray(parsed);
                res.put("values", array);
                return Response.success(res, HttpHeaderParser.parseCacheHeaders(response));
            }  catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }
    }
}
