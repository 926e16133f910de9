package net.pelratra.android.townshop_ja.model;

import org.json.JSONObject;

/**
 * Contract for ModelParser: getKey names the root entry, and fromJson fills fields.
 */
public interface JsonModel {
	public String getKey();

	public void fromJson(JSONObject jo);
}
