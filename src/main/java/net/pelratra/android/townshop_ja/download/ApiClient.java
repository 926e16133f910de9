package net.pelratra.android.townshop_ja.download;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.pelratra.android.townshop_ja.R;
import net.pelratra.android.townshop_ja.download.config.Constants;

/**
 * HTTP client of the promotion/statistics server. Its address is a setting: SERVER_KEY in
 * SETTINGS_PREFS_NAME, else the string resource download_server.
 */
public class ApiClient {
    static ApiClient instance = null;
    private final Context context;

    private ApiClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    private String server() {
        return context.getSharedPreferences(Constants.SETTINGS_PREFS_NAME, 0).getString(Constants.SERVER_KEY, context.getString(R.string.download_server));
    }

    /**
     * Reports "id,status[;id,status…]"; null if the server can't be reached.
     */
    public ApiResponse fetchInfo(String query) {
        return post("report", query);
    }

    /**
     * POSTs body to path; the answer, or null if the server can't be reached.
     */
    ApiResponse post(String path, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(server() + path).openConnection();
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return new ApiResponse(new JSONObject(read(connection.getInputStream())));
        } catch (Exception e) {
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }

    /**
     * The text at path, or null.
     */
    String get(String path) {
        try {
            return read(new URL(server() + path).openStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
