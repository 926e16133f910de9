package net.pelratra.android.townshop_ja.download;

import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * A promoted item as the server sends it and the record store keeps it (size in bytes).
 * serialize() writes every public field as JSON keyed by the field's name; deserialize() reads
 * them back and is false for anything that isn't such JSON.
 */
public class DownloadRecord {
    public int id;
    public int size;
    public int kind;
    public int priority;
    public boolean autoInstall;
    public boolean autoLaunch;
    public boolean needsHeader;
    public boolean silent;
    public String label;
    public String name;
    public String version;
    public String description;
    public String message;
    public String category;
    public String vendor;
    public String iconUrl;
    public String title;
    public String url;
    public String campaign;
    public String source;
    public String tag;

    public String serialize() {
        return toJson(this);
    }

    public boolean deserialize(String json) {
        return fromJson(this, json);
    }

    static String toJson(Object o) {
        JSONObject json = new JSONObject();
        try {
            for (Field f : o.getClass().getFields()) {
                json.put(f.getName(), f.get(o));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    static boolean fromJson(Object o, String s) {
        try {
            JSONObject json = new JSONObject(s);
            for (Field f : o.getClass().getFields()) {
                if (json.has(f.getName())) {
                    f.set(o, json.get(f.getName()));
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
