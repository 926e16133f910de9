package net.pelratra.android.townshop_ja.download;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Shown while an entry's related items load from the promotion server ("related/<id>", a JSON
 * array of DownloadInfo objects); then closes and hands them to the callback, none if the list
 * can't be had.
 */
public class DownloadDialog extends Dialog {
    private DownloadEntry entry;

    public DownloadDialog(Activity activity) {
        super(activity);
        setContentView(new ProgressBar(activity));
    }

    public void setEntry(DownloadEntry entry) {
        this.entry = entry;
        setTitle(entry.name);
    }

    /**
     * Starts loading the list of the entry set before.
     */
    public void setCallback(final ItemListCallback callback) {
        show();
        new AsyncTask<Void, Void, DownloadInfo[]>() {
            @Override // android.os.AsyncTask
            protected DownloadInfo[] doInBackground(Void... params) {
                return loadItems();
            }

            @Override // android.os.AsyncTask
            protected void onPostExecute(DownloadInfo[] items) {
                dismiss();
                callback.onItemsLoaded(items);
            }
        }.execute();
    }

    private DownloadInfo[] loadItems() {
        List<DownloadInfo> items = new ArrayList<>();
        String json = ApiClient.getInstance(getContext()).get("related/" + entry.id);
        try {
            JSONArray array = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                DownloadInfo info = new DownloadInfo();
                if (info.deserialize(array.getJSONObject(i).toString())) {
                    items.add(info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items.toArray(new DownloadInfo[0]);
    }
}
