package net.pelratra.android.townshop_ja.model;

import java.lang.reflect.Array;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelParser {

	/**
	 * Returns null if jsondata is null or shorter than two characters, if the model's key is
	 * absent, or on failure. clazz needs a no-arg constructor.
	 */
	public static JsonModel parseObject(Class clazz, String jsondata) {
		JsonModel gd = null;
		JSONObject jroot;
		if(jsondata != null && jsondata.length() >= 2) {
			try {
				jroot = new JSONObject(jsondata);
				// This instance is used only to read getKey.
				JsonModel rm = (JsonModel) clazz.newInstance();
				if (!jroot.isNull(rm.getKey())) {
					JSONObject ja = jroot.getJSONObject(rm.getKey());
					rm.fromJson(ja);
					gd = rm;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		}
		return gd;
	}	

	/**
	 * Follows the same rules as parseObject. A failure partway through returns the array with its
	 * later slots null.
	 */
	public static JsonModel[] parseArray(Class clazz, String jsondata) {
		JsonModel[] gde = null;
		JSONObject jroot;
		if(jsondata != null && jsondata.length() >= 2) {
			try {
				jroot = new JSONObject(jsondata);
				JsonModel rm = (JsonModel) clazz.newInstance();
				if (!jroot.isNull(rm.getKey())) {
					JSONArray ja = jroot.getJSONArray(rm.getKey());
					if(ja != null) {
						// The array's component type is clazz, so callers can cast the result to
						// that array type.
						gde = (JsonModel[]) Array.newInstance(clazz, ja.length());
						for(int i = 0; i < ja.length(); i++) {
							JSONObject jo = ja.getJSONObject(i);
							JsonModel nrm = (JsonModel) clazz.newInstance();
							nrm.fromJson(jo);
							gde[i] = nrm;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		}
		return gde;
	}	
}
