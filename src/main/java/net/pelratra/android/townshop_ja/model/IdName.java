package net.pelratra.android.townshop_ja.model;

import net.pelratra.android.townshop_ja.sdk.common.JsonKeys;

import org.json.JSONObject;

public class IdName implements JsonModel {

	public int id;
	public String name;

	public String getKey() {
		return JsonKeys.FOURTH_KEY;
	}

	public String toString() {
		String string = "[" + this.id + ","+name+"]";
		return string;
	}

	/**
	 * A missing id becomes -1 and a missing name becomes null. A null jo throws, and the exception
	 * is printed, leaving the fields unchanged.
	 */
	public void fromJson(JSONObject jo) {
		try {
			this.id = jo.isNull(JsonKeys.FIRST_KEY)?-1:jo.getInt(JsonKeys.FIRST_KEY);
			this.name = jo.isNull(JsonKeys.SECOND_KEY)?null:jo.getString(JsonKeys.SECOND_KEY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
