/*
 * STAND-IN for the pay library's HTTP client (no served package): written from its caller,
 * PaymentPresenter. A real HTTP POST of the pay parameters and the order id, form-encoded.
 */
package app.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClientFactory {

    public static HttpClientFactory create() {
        return new HttpClientFactory();
    }

    public void request(ResultCallback callback, String url, Map<String, String> params, String orderId) {
        try {
            StringBuilder form = new StringBuilder("orderId=").append(URLEncoder.encode(orderId == null ? "" : orderId, "UTF-8"));
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    form.append('&').append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) body.write(buffer, 0, read);
                in.close();
            }
            callback.onResult(code == 200 ? 0 : code, body.toString("UTF-8"));
        } catch (Exception e) {
            callback.onResult(-1, String.valueOf(e.getMessage()));
        }
    }
}
