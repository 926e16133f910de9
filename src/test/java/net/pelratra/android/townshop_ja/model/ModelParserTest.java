package net.pelratra.android.townshop_ja.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import net.pelratra.android.townshop_ja.sdk.common.JsonKeys;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ModelParserTest {

	@Test
	public void parsesShopDataWithDefaultsForMissingKeys() throws Exception {
		JSONObject shop = new JSONObject()
				.put(JsonKeys.FIRST_KEY, "Bakery")
				.put(JsonKeys.THIRD_KEY, 7)
				.put(JsonKeys.TWELFTH_KEY, "http://localhost/shop")
				.put(JsonKeys.FIFTEENTH_KEY, true)
				.put(JsonKeys.TWENTY_FIRST_KEY, 3);
		String json = new JSONObject().put(JsonKeys.SECOND_KEY, shop).toString();

		ShopData d = (ShopData) ModelParser.parseObject(ShopData.class, json);

		assertEquals("Bakery", d.name);
		assertEquals(7, d.priority);
		assertEquals("http://localhost/shop", d.url);
		assertTrue(d.locked);
		assertEquals(3, d.rank);
		assertNull(d.description);
		assertEquals(-1, d.level);
		assertTrue(d.enabled);
		assertFalse(d.premium);
	}

	@Test
	public void parsesIdNameArray() throws Exception {
		JSONArray a = new JSONArray()
				.put(new JSONObject().put(JsonKeys.FIRST_KEY, 4).put(JsonKeys.SECOND_KEY, "four"))
				.put(new JSONObject().put(JsonKeys.SECOND_KEY, "none"));
		String json = new JSONObject().put(JsonKeys.FOURTH_KEY, a).toString();

		IdName[] items = (IdName[]) ModelParser.parseArray(IdName.class, json);

		assertEquals(2, items.length);
		assertEquals(4, items[0].id);
		assertEquals("four", items[0].name);
		assertEquals(-1, items[1].id);
		assertEquals("[-1,none]", items[1].toString());
	}

	@Test
	public void badInputGivesNull() {
		assertNull(ModelParser.parseObject(ShopData.class, "{not json"));
		assertNull(ModelParser.parseObject(ShopData.class, "{}"));
		assertNull(ModelParser.parseArray(IdName.class, null));
		// DeviceInfo has no no-arg constructor, so the parser can't make one.
		assertNull(ModelParser.parseObject(DeviceInfo.class, "{\"" + JsonKeys.FIRST_KEY + "\":{}}"));
	}

	@Test
	public void deviceInfoRoundTripsThroughJson() {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		DeviceInfo info = new DeviceInfo(app);
		assertEquals(app.getPackageName(), info.packageName);
		assertEquals("townshop", info.appLabel);
		assertTrue(info.screenWidth > 0);

		DeviceInfo copy = new DeviceInfo(app);
		copy.screenWidth = 0;
		copy.packageName = null;
		copy.fromJson(info.toJson());

		assertEquals(info.packageName, copy.packageName);
		assertEquals(info.sdkVersion, copy.sdkVersion);
		assertEquals(info.appVersionCode, copy.appVersionCode);
		assertEquals(info.screenWidth, copy.screenWidth);
		assertEquals(info.screenHeight, copy.screenHeight);
		assertEquals(info.language, copy.language);
		assertEquals(info.appLabel, copy.appLabel);
		assertEquals(info.networkAvailable, copy.networkAvailable);
		assertEquals(info.connectionType, copy.connectionType);
		assertEquals(info.timeout, copy.timeout);
	}
}
