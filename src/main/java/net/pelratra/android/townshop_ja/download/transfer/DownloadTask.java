package net.pelratra.android.townshop_ja.download.transfer;

import android.os.AsyncTask;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches url into file over HTTP in the background. The listener hears the bytes so far and, on
 * the main thread, status 4 when the file is complete; a failed download is only logged. The tag
 * tells the listener which download it is (-2 a file, -1 the icon, i the screenshot i).
 */
public class DownloadTask extends AsyncTask<Void, Long, Boolean> {
    private final String url;
    private final File file;
    private Object tag;
    private String header;
    private DownloadListener listener;

    /**
     * mode: 0 an image, 1 a file to keep.
     */
    public DownloadTask(String url, File file, int mode) {
        this.url = url;
        this.file = file;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Sent as the Authorization header.
     */
    public void setHeader(String header) {
        this.header = header;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public File getFile() {
        return file;
    }

    @Override // android.os.AsyncTask
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (header != null) {
                connection.setRequestProperty("Authorization", header);
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            long total = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                total += n;
                publishProgress(total);
            }
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override // android.os.AsyncTask
    protected void onProgressUpdate(Long... bytes) {
        listener.onProgress(this, bytes[0]);
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(Boolean complete) {
        if (complete) {
            listener.onStatusChanged(this, 4);
        }
    }
}
