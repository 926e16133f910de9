package net.pelratra.android.townshop_ja.download;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * The detail screen of one item, built in code: icon, texts, screenshots, the buttons (tagged with
 * the Integer ButtonClickListener dispatches on, in a row that scrolls sideways), a progress bar
 * while the related items load, and the list of those items, of which this is the adapter.
 */
public class ItemAdapter extends BaseAdapter {
    private static final int[] BUTTON_TAGS = {1, 0, 2, 11, 21, 22, 23};
    private static final String[] BUTTON_LABELS = {"下载", "收藏", "不再提醒", "分享", "提醒我", "推荐给好友", "更多"};

    final LinearLayout content;
    private final Activity activity;
    private final ImageView icon;
    private final TextView title, name, caption, description, note, versionName, releaseDate, fileSize;
    private final LinearLayout screenshots;
    private final LinearLayout buttons;
    private final ProgressBar progress;
    private final ListView list;
    private List<DownloadInfo> items;

    public ItemAdapter(Activity activity) {
        this.activity = activity;
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        icon = new ImageView(activity);
        content.addView(icon);
        title = addText();
        name = addText();
        caption = addText();
        versionName = addText();
        releaseDate = addText();
        fileSize = addText();
        screenshots = new LinearLayout(activity);
        content.addView(screenshots);
        description = addText();
        note = addText();
        buttons = new LinearLayout(activity);
        for (int i = 0; i < BUTTON_TAGS.length; i++) {
            Button b = new Button(activity);
            b.setText(BUTTON_LABELS[i]);
            b.setTag(BUTTON_TAGS[i]);
            buttons.addView(b);
        }
        HorizontalScrollView row = new HorizontalScrollView(activity);
        row.addView(buttons);
        content.addView(row);
        progress = new ProgressBar(activity);
        progress.setVisibility(View.GONE);
        content.addView(progress);
        list = new ListView(activity);
        list.setAdapter(this);
        content.addView(list);
    }

    private TextView addText() {
        TextView t = new TextView(activity);
        content.addView(t);
        return t;
    }

    public void setScreenshotCount(int count) {
        for (int i = 0; i < count; i++) {
            screenshots.addView(new ImageView(activity));
        }
    }

    public void setScreenshot(Bitmap bitmap, int i) {
        ((ImageView) screenshots.getChildAt(i)).setImageBitmap(bitmap);
    }

    public void setIcon(Bitmap bitmap) {
        icon.setImageBitmap(bitmap);
    }

    public void setTitle(String s) {
        title.setText(s);
    }

    public void setName(String s) {
        name.setText(s);
    }

    public void setCaption(String s) {
        caption.setText(s);
    }

    public void setDescription(String s) {
        description.setText(s);
    }

    public void setNote(String s) {
        note.setText(s);
    }

    public void setVersionName(String s) {
        versionName.setText(s);
    }

    public void setReleaseDate(String s) {
        releaseDate.setText(s);
    }

    /**
     * size in bytes (as ButtonClickListener reads it), shown in KB.
     */
    public void setFileSize(int size) {
        fileSize.setText(size / 1024 + "KB");
    }

    public void showInstalled() {
        addText().setText("已安装");
    }

    public void setOnClickListener(View.OnClickListener listener) {
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).setOnClickListener(listener);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }

    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    public void setItems(List<DownloadInfo> items) {
        this.items = items;
    }

    public void refresh() {
        progress.setVisibility(View.GONE);
        notifyDataSetChanged();
    }

    /**
     * True once the related items are in.
     */
    public boolean isReady() {
        return items != null;
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override // android.widget.Adapter
    public DownloadInfo getItem(int position) {
        return items.get(position);
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        return position;
    }

    @Override // android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView t = convertView == null ? new TextView(activity) : (TextView) convertView;
        t.setText(getItem(position).name + (getItem(position).installed ? " (已安装)" : ""));
        return t;
    }
}
