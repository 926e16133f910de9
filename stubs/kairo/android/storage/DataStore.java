package kairo.android.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kairo.android.ui.UiLayer;
import kairo.android.util.StreamUtil;

/**
 * Stands in for the engine's record stores and asset reader. Record rec of store n (ids from 1)
 * is the file store{n}/{rec}.dat in the app's private files; when that file is missing it is
 * read from the app's assets at the same path, e.g. assets/store1/7.dat for record 7 of store 1
 * (the game's resources are store 1, its save is store 0). {@link #load} reads assets/{name}.
 * The app's context is the one of the screen view (see UiLayer.getView()).
 */
public final class DataStore {
    private final int store;

    private DataStore(int store) {
        this.store = store;
    }

    /** Deletes every record kept in the private files. */
    public static void reset() {
        File[] dirs = context().getFilesDir().listFiles();
        if (dirs != null)
            for (File dir : dirs)
                if (dir.getName().startsWith("store") && dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    if (files != null)
                        for (File f : files)
                            f.delete();
                }
    }

    public static DataStore open(int store) {
        return new DataStore(store);
    }

    /** Records are plain files, so nothing stays open. */
    public static void closeStore() {
    }

    public static byte[] readRecord(int store, int rec) throws IOException {
        File f = file(store, rec);
        InputStream in = f.exists() ? new FileInputStream(f) : context().getAssets().open("store" + store + "/" + rec + ".dat");
        try {
            return StreamUtil.readAll(in);
        } finally {
            in.close();
        }
    }

    public byte[] read(int rec) throws IOException {
        return readRecord(store, rec);
    }

    /** Replaces record rec of store with data, as its private file. */
    public static void writeRecord(int store, int rec, byte[] data) throws IOException {
        File f = file(store, rec);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** Appends an empty record under the lowest number from 1 that has no private file yet. */
    public void addRecord() throws IOException {
        int rec = 1;
        while (file(store, rec).exists())
            rec++;
        File f = file(store, rec);
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
    }

    public static byte[] load(String name) throws IOException {
        InputStream in = context().getAssets().open(name);
        try {
            return StreamUtil.readAll(in);
        } finally {
            in.close();
        }
    }

    private static File file(int store, int rec) {
        return new File(context().getFilesDir(), "store" + store + "/" + rec + ".dat");
    }

    private static Context context() {
        return UiLayer.getInstance().getView().getContext();
    }
}
