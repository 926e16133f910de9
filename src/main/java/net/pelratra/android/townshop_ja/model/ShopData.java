package net.pelratra.android.townshop_ja.model;

import java.io.Serializable;

import net.pelratra.android.townshop_ja.sdk.common.JsonKeys;

import org.json.JSONObject;

/**
 * Read from the object under JsonKeys.SECOND_KEY in a response. Only fromJson fills it, and there
 * is no toJson.
 */
public class ShopData implements Serializable, JsonModel {
	private static final String TAG = JsonKeys.LOG_TAG;

	public String name;
	public String ownerName;
	public String summary = "";
	public String description;
	public String imageUrl;
	public String iconUrl;
	public String region;
	/**
	 * fromJson never sets minLevel, maxLevel or selected, so they keep these initial values.
	 */
	public int minLevel = 0;
	public int maxLevel = 0;
	public int level = 0;
	public String category;
	public String tag;
	public boolean visible;
	public boolean locked;
	public boolean enabled;
	public boolean selected = false;
	public String color;
	public boolean premium;
	public int priority;
	public int rank;
	public int count;
	public String startTime;
	public int durationSeconds;
	public String endTime;
	public String url;
	public String extra;
	public String note = "";

	public ShopData()
	{
	}

	public String getKey() {
		return JsonKeys.SECOND_KEY;
	}

	public String toString() {
		String string = "";
		return string;
	}

	/**
	 * A null jo leaves every field unchanged. Keys that are absent or JSON null get defaults:
	 * strings become null, priority, level and durationSeconds become -1, count and rank become 0,
	 * enabled and visible become true, and locked and premium become false.
	 */
	public void fromJson(JSONObject jo) {

		// Any exception, such as a value of the wrong type, is printed and stops reading. Fields
		// after the failing key keep their earlier values.
		try {
			if(jo != null) {
				this.name = jo.isNull(JsonKeys.FIRST_KEY)?null:jo.getString(JsonKeys.FIRST_KEY);
				this.description = jo.isNull(JsonKeys.SECOND_KEY)?null:jo.getString(JsonKeys.SECOND_KEY);
				this.priority = jo.isNull(JsonKeys.THIRD_KEY)?-1:jo.getInt(JsonKeys.THIRD_KEY);
				this.imageUrl = jo.isNull(JsonKeys.FOURTH_KEY)?null:jo.getString(JsonKeys.FOURTH_KEY);
				this.level = jo.isNull(JsonKeys.FIFTH_KEY)?-1:jo.getInt(JsonKeys.FIFTH_KEY);
				this.category = jo.isNull(JsonKeys.SIXTH_KEY)?null:jo.getString(JsonKeys.SIXTH_KEY);
				this.region = jo.isNull(JsonKeys.SEVENTH_KEY)?null:jo.getString(JsonKeys.SEVENTH_KEY);
				this.startTime = jo.isNull(JsonKeys.EIGHTH_KEY)?null:jo.getString(JsonKeys.EIGHTH_KEY);
				this.durationSeconds = jo.isNull(JsonKeys.NINTH_KEY)?-1:jo.getInt(JsonKeys.NINTH_KEY);
				this.endTime = jo.isNull(JsonKeys.TENTH_KEY)?null:jo.getString(JsonKeys.TENTH_KEY);
				this.ownerName = jo.isNull(JsonKeys.ELEVENTH_KEY)?null:jo.getString(JsonKeys.ELEVENTH_KEY);
				this.url = jo.isNull(JsonKeys.TWELFTH_KEY)?null:jo.getString(JsonKeys.TWELFTH_KEY);
				this.enabled = jo.isNull(JsonKeys.THIRTEENTH_KEY)?true:jo.getBoolean(JsonKeys.THIRTEENTH_KEY);
				this.visible = jo.isNull(JsonKeys.FOURTEENTH_KEY)?true:jo.getBoolean(JsonKeys.FOURTEENTH_KEY);
				this.locked = jo.isNull(JsonKeys.FIFTEENTH_KEY)?false:jo.getBoolean(JsonKeys.FIFTEENTH_KEY);
				this.iconUrl = jo.isNull(JsonKeys.SIXTEENTH_KEY)?null:jo.getString(JsonKeys.SIXTEENTH_KEY);
				this.premium = jo.isNull(JsonKeys.SEVENTEENTH_KEY)?false:jo.getBoolean(JsonKeys.SEVENTEENTH_KEY);
				this.tag = jo.isNull(JsonKeys.EIGHTEENTH_KEY)?null:jo.getString(JsonKeys.EIGHTEENTH_KEY);
				this.color = jo.isNull(JsonKeys.NINETEENTH_KEY)?null:jo.getString(JsonKeys.NINETEENTH_KEY);
				this.count = jo.isNull(JsonKeys.TWENTIETH_KEY)?0:jo.getInt(JsonKeys.TWENTIETH_KEY);
				this.rank = jo.isNull(JsonKeys.TWENTY_FIRST_KEY)?0:jo.getInt(JsonKeys.TWENTY_FIRST_KEY);
				// A missing key replaces the "" initial value with null, the same as for summary.
				this.note = jo.isNull(JsonKeys.TWENTY_SECOND_KEY)?null:jo.getString(JsonKeys.TWENTY_SECOND_KEY);
				this.summary = jo.isNull(JsonKeys.TWENTY_THIRD_KEY)?null:jo.getString(JsonKeys.TWENTY_THIRD_KEY);
				this.extra = jo.isNull(JsonKeys.TWENTY_FOURTH_KEY)?null:jo.getString(JsonKeys.TWENTY_FOURTH_KEY);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
