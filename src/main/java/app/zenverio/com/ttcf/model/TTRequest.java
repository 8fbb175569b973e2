package app.zenverio.com.ttcf.model;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the params as a form, with the session identity as headers, and parses the reply into a
 * JSONObject. uid, token and usertype are the session: set by a login reply, never cleared here;
 * it starts as a guest (usertype "0").
 */
public class TTRequest extends Request<JSONObject> {
    public static String uid = "";
    public static String token = "";
    public static String usertype = "0";

    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;

    public TTRequest(String url, HashMap<String, String> params,
                     Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.params = params == null ? new HashMap<String, String>() : params;
        this.listener = listener;
        setShouldCache(false);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Uid", uid);
        headers.put("Token", token);
        headers.put("Usertype", usertype);
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
