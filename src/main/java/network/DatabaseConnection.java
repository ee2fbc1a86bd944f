/*
 * Collects form fields through the setters and sends them as one URL-encoded POST body in
 * fetchText, which returns the reply body as UTF-8 text. fetchJson calls fetchText and parses the
 * trimmed reply as a JSON object. Each instance holds one set of fields, so callers create a new
 * one per request.
 */
package network;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the backend: the setters collect the form fields, and fetchText or fetchJson
 * posts them, form-encoded, to an endpoint of ApiEndpoints.
 */
public class DatabaseConnection {
    /**
     * LinkedHashMap keeps insertion order, so the body lists fields in the order they were first
     * set. Calling a setter again replaces the value without moving it.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();

    public void setUserId(String userId) {
        fields.put("userId", userId);
    }

    public void setUserToken(String userToken) {
        fields.put("userToken", userToken);
    }

    public void setUserKey(String userKey) {
        fields.put("userKey", userKey);
    }

    public void setEmail(String email) {
        fields.put("email", email);
    }

    public void setCode(String code) {
        fields.put("code", code);
    }

    public void setPoints(String points) {
        fields.put("points", points);
    }

    public void setBonusPoints(String bonusPoints) {
        fields.put("bonusPoints", bonusPoints);
    }

    public void setWin1(String win1) {
        fields.put("win1", win1);
    }

    public void setEncryptedPoints(String encryptedPoints) {
        fields.put("encryptedPoints", encryptedPoints);
    }

    public void setEncryptedData(String encryptedData) {
        fields.put("encryptedData", encryptedData);
    }

    public void setLevelCount(String levelCount) {
        fields.put("levelCount", levelCount);
    }

    public void setAccountId(String accountId) {
        fields.put("accountId", accountId);
    }

    public void setAdvertiser(String advertiser) {
        fields.put("advertiser", advertiser);
    }

    public void setMacAddress(String macAddress) {
        fields.put("macAddress", macAddress);
    }

    public void setReferalUserId(String referalUserId) {
        fields.put("referalUserId", referalUserId);
    }

    public void setCoin(String coin) {
        fields.put("coin", coin);
    }

    public void setAddress(String address) {
        fields.put("address", address);
    }

    /** Posts the fields and returns the reply's text. */
    public String fetchText(String url, Context context) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // The ampersand goes only between pairs, giving for example userId=5&points=500. An
            // empty map sends an empty body.
            if (form.length() > 0) {
                form.append('&');
            }
            // Keys and values are URL-encoded, so spaces become + and an & or = inside a value
            // cannot split a pair. String.valueOf turns a null value into the text null.
            form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting and reading are each limited to 15 seconds, and a timeout reaches the
            // caller as an exception.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // With doOutput set, writing here sends the body, and the stream is closed before the
            // response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, other 2xx codes included, becomes an exception, so
            // callers only ever receive bodies of 200 replies.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream, and the condition also stops the loop on a
                // zero-length read.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            // Runs after the body is read or after any exception, so the connection is released on
            // every path.
            connection.disconnect();
        }
    }

    /** Posts the fields and parses the reply; an empty reply gives null. */
    public JSONObject fetchJson(String url, Context context) throws Exception {
        // A reply of only whitespace also yields null, and other text that is not a JSON object
        // makes the JSONObject constructor throw.
        String text = fetchText(url, context).trim();
        return text.isEmpty() ? null : new JSONObject(text);
    }
}
