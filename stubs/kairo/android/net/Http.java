package kairo.android.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kairo.android.util.StreamUtil;

/**
 * Stands in for the engine's HTTP client: a GET of url (a POST when body is not null) through
 * HttpURLConnection, giving the response body. The third argument's meaning is not known; it is
 * not used.
 */
public final class Http {
    private Http() {}

    public static byte[] fetch(String url, byte[] body, boolean flag) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (body != null) {
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            if (c.getResponseCode() / 100 != 2)
                throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
            InputStream in = c.getInputStream();
            try {
                return StreamUtil.readAll(in);
            } finally {
                in.close();
            }
        } finally {
            c.disconnect();
        }
    }
}
