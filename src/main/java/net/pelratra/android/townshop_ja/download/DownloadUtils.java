package net.pelratra.android.townshop_ja.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import net.pelratra.android.townshop_ja.download.config.Constants;
import net.pelratra.android.townshop_ja.download.transfer.DownloadTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadUtils {

	protected static int unsetFlag = -99;

	/**
	 * 解決済みのクラスを保持します
	 */
	private static Class rvClass;
	private static Class plClass;
	private static Class vfsrClass;

	/**
	 * 保存件数とステータス一覧のプリファレンスを操作する際のロック用オブジェクトです
	 */
	private static Object prefLock = new Object();

	private static final String encodeKey = Constants.ENCODE_KEY;
	private static final Pattern numberPattern = Pattern
			.compile(Constants.NUMBER_PATTERN);
	protected final static String cachePrefsName = Constants.CACHE_PREFS_NAME;
	protected final static String settingsPrefsName = Constants.SETTINGS_PREFS_NAME;
	protected final static String pendingPrefsName = Constants.PENDING_PREFS_NAME;
	protected final static String pendingKeyName = Constants.PENDING_KEY_NAME;
	
	static Object pendingLock = new Object();

	private static Object spareLock = new Object();

	/**
	 * ビルドコードを返します
	 * @param context
	 * @return ビルドコード
	 */
	protected static int getBuildCode(Context context) {
		return 100061;
	}

	/**
	 * ディスプレイのピクセル密度｟DPI｠を取得します
	 * @param context
	 * @return ピクセル密度
	 */
	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * 指定された既定値をそのまま返します
	 * @param context
	 * @param s 設定名
	 * @param def 既定値
	 * @return 既定値
	 */
	protected static int selectInt(Context context, String s, int def) {
		return def;
	}

	/**
	 * カウントに１を足した値を返します
	 * @return 呼び出し時の整数に１を足した値
	 */
	public static int incrementCount(int count) {
		return count += 1;
	}

	/**
	 * ＤＰを変換して必要とするピクセルを算出します
	 * @param context
	 * @param n 変換するＤＰの値
	 * @return ピクセル値
	 */
	public static int dpToPx(final Context context, final int n) {
		return (int) (getDensity(context) * n + 0.5f);
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * 位置情報の文字列を返します（常に null）
	 * @param latitude
	 * @param longitude
	 * @return null
	 */
	static String toLocationString(final double latitude,
			final double longitude) {
		String ret = null;
		return ret;
	}

	/**
	 * 現在地の Location を返します（常に null）
	 * @param context
	 * @return null
	 */
	protected static Location getLastLocation(Context context) {
		Location ret = null;
		return ret;
	}

	public static Intent createOpenFileIntent(Context context,
			final File file, boolean onScreen) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(DownloadUtils.fileToUri(file), Constants.OPEN_FILE_TYPE); // ファイルのURIとタイプを設定します
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static Intent createOpenFileIntent(Context context,
			final File file, int id) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(DownloadUtils.fileToUri(file), Constants.OPEN_FILE_TYPE); // ファイルのURIとタイプを設定します
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private static void addNewTaskFlag(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	public static Intent getLaunchIntent(final Context context,
			final String packageName, final PackageManager pm) {
		Intent ret = null;
		if (packageName != null && packageName.trim().length() != 0) {
			final Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			ResolveInfo appInfo = null;
			List<ResolveInfo> infoList = pm.queryIntentActivities(
					launchIntent, 0);
			if (infoList != null) {
				for (ResolveInfo info : infoList) {
					if (packageName.equals(info.activityInfo.packageName)) {
						appInfo = info;
						break;
					}
				}
			}
			if (appInfo == null) {
				ret = null;
			} else {
				final ComponentName cn = new ComponentName(packageName,
						appInfo.activityInfo.name);
				ret = new Intent();
				ret.setComponent(cn);
				addNewTaskFlag(ret);
			}
		}
		return ret;
	}

	protected static boolean launchPackage(Context context, String packageName) {
		boolean result;
		final Intent launchIntent = getLaunchIntent(context, packageName,
				context.getPackageManager());
		if (launchIntent != null) {
			context.startActivity(launchIntent);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public static ApplicationInfo getAppInfo(Context context, PackageManager pm)
			throws NameNotFoundException {
		return pm.getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA);
	}

	/**
	 * アプリケーションのメタデータから値を取得します
	 * @param context
	 * @param pm
	 * @return メタデータの値（取得できない場合は null）
	 */
	public static String getAppMetaValue(Context context, PackageManager pm) {
		String ret;
		try {
			ret = getAppInfo(context, pm).metaData
					.getString(Constants.META_DATA_KEY);
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * 文字列をプリファレンスに保存します
	 * @param context
	 * @param toStore 保存する文字列
	 * @return 成功した場合は true 、 失敗の場合 は false
	 */
	protected static boolean storeString(Context context, String toStore) {
		boolean ret = false;
		if (toStore != null) {
			Editor editor = context.getSharedPreferences(
					Constants.STORED_META, 0)
					.edit();
			editor.putString(Constants.STORED_META, toStore);
			ret = editor.commit();
		}
		return ret;
	}

	/**
	 * アプリケーションのメタデータを返します
	 * @param context
	 * @param name メタデータ名
	 * @return メタデータ
	 */
	protected static String getMetaData(final Context context,
			final String name) {
		String ret = null;
		try {
			final PackageManager pm = context.getPackageManager();
			final ApplicationInfo appInfo = pm.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null) {
				final Bundle metaData = appInfo.metaData;
				if (metaData != null) {
					ret = metaData.getString(name);
				}
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * ファイルを開きます
	 * @param context
	 * @param fileName ファイル名
	 * @param metaData 空でないことを確認する文字列
	 * @param onScreen
	 */
	public static void openFile(Context context, String fileName,
			String metaData, boolean onScreen) {
		if (fileName != null && !"".equals(fileName) && metaData != null
				&& !"".equals(metaData)) {
			File file = new File(fileName);
			Intent intent = createOpenFileIntent(context, file, onScreen);
			context.startActivity(intent);
		}
	}

	/**
	 * ファイルを開きます
	 * @param context
	 * @param fileName ファイル名
	 * @param metaData 空でないことを確認する文字列
	 * @param launchFlags
	 */
	public static void openFile(Context context, String fileName,
			String metaData, int launchFlags) {
		if (fileName != null && !"".equals(fileName) && metaData != null
				&& !"".equals(metaData)) {
			File file = new File(fileName);
			Intent intent = createOpenFileIntent(context, file, launchFlags);
			context.startActivity(intent);
		}
	}

	/**
	 * 指定URLからダウンロードして外部ストレージに保存します
	 * @param url 取得URL
	 * @param fileName 未使用
	 * @throws IOException
	 */
	public static void downloadFile(final String url, final String fileName)
			throws IOException {
		int count;
		final URL targetUrl = new URL(url);
		targetUrl.openConnection().connect();
		InputStream input = new BufferedInputStream(targetUrl.openStream()); // ストリーミング開始(バイトストリーム取得)

		OutputStream output;
		byte data[] = new byte[1024];
		long total = 0;
		String externalDir = Constants.DOWNLOAD_DIR
				+ Constants.UPDATE_DIR;
		File dir = new File(Environment.getExternalStorageDirectory(),
				externalDir); // ストリーミング保存先のディレクトリの作成処理
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(Environment.getExternalStorageDirectory(),
				externalDir+ Constants.UPDATE_FILE);
		output = new FileOutputStream(file);
		while ((count = input.read(data)) != -1) {
			total += count;
			output.write(data, 0, count); // ストリーミングしたデータをバイト単位で出力
		}
		output.flush();
		output.close();
		input.close();
	}

	private static boolean saveDailyState(Context context, int state) {
		Editor editor = context.getSharedPreferences(
				Constants.DAILY_PREFS, 0)
				.edit();
		editor.putInt(Constants.DAILY_STATE_KEY, state);
		final Calendar current = Calendar.getInstance();
		final long now = currentTimeMillis();
		current.setTimeInMillis(now);
		String d = current.get(Calendar.YEAR) + "-"
				+ current.get(Calendar.MONTH) + "-"
				+ current.get(Calendar.DATE);
		editor.putString(Constants.DAILY_DATE_KEY, d);
		return editor.commit();
	}

	/**
	 * 保存された日付のチェックを実行します
	 * @param context
	 * @return 状態コード
	 */
	protected static int getDailyState(final Context context) {
		int ret = 0;
		SharedPreferences pref = context.getSharedPreferences(
				Constants.DAILY_PREFS, 0);
		int scheduledTaskStatus = pref.getInt(Constants.DAILY_STATE_KEY, 1);
		if (scheduledTaskStatus != 1) {
			final Calendar current = Calendar.getInstance();
			final long now = currentTimeMillis();
			current.setTimeInMillis(now);
			String d = current.get(Calendar.YEAR) + "-"
					+ current.get(Calendar.MONTH) + "-"
					+ current.get(Calendar.DATE);
			String saved = pref.getString(Constants.DAILY_DATE_KEY, d);
			if (!saved.equals(d)) {
				ret = 1;
			} else {
				String refreshKey = pref.getString(Constants.REFRESH_KEY, null);
				if (refreshKey != null) {
					ret = 2;
				} else {
					ret = -1;
				}
			}
		}
		return ret;
	}

	/**
	 * タイムスタンプを保存します
	 * @param ts
	 */
	protected static void saveTimestamp(final long ts) {
		final String fileName = Constants.DOWNLOAD_DIR + Constants.TIMESTAMP_FILE;
		final String data = String.valueOf(ts);
		writeStringFile(fileName, data);
	}

	/**
	 * タイムスタンプを読み込みます
	 * @return タイムスタンプ（読み込めない場合は 60）
	 */
	protected static long loadTimestamp() {
		final String fileName = Constants.DOWNLOAD_DIR + Constants.TIMESTAMP_FILE;
		Long val = -1l;
		try {
			val = Long.valueOf(readStringFile(fileName));
		} catch (Exception e) {
		}
		return val == -1 ? 60 : val;
	}

	/**
	 * 保存先を決めてダウンロードを開始します
	 * @param context
	 * @param e ダウンロードするEntry
	 */
	public static void prepareDownload(final Context context,
			final DownloadEntry e) {
		File toSave = null;
		int sizeInKB = e.fileSize / 1024;
		boolean externalAvailable = (int) getExternalFreeSpace() > sizeInKB;
		if (externalAvailable) {
			toSave = getExternalFile(context, e.name
					+ Constants.FILE_SUFFIX, e.id);
		} else {
			boolean appAvailable = getDownloadFreeSpace() > sizeInKB;
			if (!appAvailable) {
				Toast.makeText(context, Constants.NO_SPACE_MESSAGE,
						3000).show();
				return;
			} else {
				toSave = new File(Constants.DATA_DIR
						+ context.getPackageName() + "/" + e.name
						+ Constants.FILE_SUFFIX);
				final File dir = toSave.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
		}
		DownloadTask task = new DownloadTask(e.url, toSave, 1);
		if (e.needsHeader == 1) {
			task.setHeader(NotificationHelper.getAuthHeader(context));
		}
		task.setTag(Integer.valueOf(-2));
		int iconId = android.R.drawable.stat_sys_download;
		// ダウンロード中の通知表示
		NotificationHelper.showNotification(iconId, context,
							   Constants.DOWNLOADING_TITLE, e.id, 16,
							   new Intent(), e.label, 0);

		// タスクの開始
		DownloadNotifier notifier = new DownloadNotifier(context, e, null);
		NotificationHelper.startDownload(context, task, notifier);

	}

	/**
	 * 文字列ファイルを読み込みます
	 * @param path（ファイル名）
	 * @return 読み込んだ文字列
	 */
	protected static String readStringFile(String path) {
		FileInputStream fileinputstream = null;
		DataInputStream datainputstream = null;
		String fileName = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			final File file = new File(
					Environment.getExternalStorageDirectory(), path);
			if (file.exists()) {
				try {
					fileinputstream = new FileInputStream(file);
					datainputstream = new DataInputStream(fileinputstream);
					fileName = datainputstream.readUTF();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (datainputstream != null) {
						try {
							datainputstream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (fileinputstream != null) {
						try {
							fileinputstream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return fileName;
	}

	
	/**
	 * 文字列ファイルを書き込みます
	 * @param path（ファイル名）
	 * @param fileData 書き込む文字列
	 * @return 書き込みに成功した場合は true
	 */
	public static boolean writeStringFile(String path, String fileData) {
		FileOutputStream fileoutputstream = null;
		DataOutputStream dataoutputstream = null;
		boolean result = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			final File file = new File(
					Environment.getExternalStorageDirectory(), path);
			final File parent = new File(file.getParent());
			if (!parent.exists()) {
				parent.mkdirs();
			} else {
				if (file.exists()) {
					file.delete(); // 必要に応じてファイルを削除します
				}
			}
			boolean success = false;
			try {
				success = file.createNewFile(); // ファイルの作成を実行します
				if (success) {
					fileoutputstream = new FileOutputStream(file);
					dataoutputstream = new DataOutputStream(fileoutputstream);
					dataoutputstream.writeUTF(fileData);
					dataoutputstream.flush();
					result = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (dataoutputstream != null) {
					try {
						dataoutputstream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fileoutputstream != null) {
					try {
						fileoutputstream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/**
	 * 外部ストレージ上のファイルパスを取得します
	 * @param fileName ファイル名
	 * @param id
	 * @return ファイルが存在する場合はパス、それ以外は null
	 */
	protected static String getExternalPath(final String fileName, final int id) {
		String ret = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			final String externalDir = Constants.DOWNLOAD_DIR + id
					+ "/" + fileName;
			final File file = new File(
					Environment.getExternalStorageDirectory(), externalDir);
			if (file.exists()) {
				ret = file.getPath();
			}
		}
		return ret;
	}

	/**
	 * ＩＤごとのディレクトリを作成し、その中のファイルを返します
	 * @param context
	 * @param fileName ファイル名
	 * @param id
	 * @return ファイル（外部ストレージが使えない場合は null）
	 */
	protected static File getExternalFile(final Context context,
			final String fileName, final int id) {
		File result = null;
		boolean beAvailable = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		if (!beAvailable) {
		} else {
			final String externalDir = Constants.DOWNLOAD_DIR + id;
			final File dir = new File(Environment.getExternalStorageDirectory(),
					externalDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			result = new File(Environment.getExternalStorageDirectory(),
					externalDir + "/" + fileName);
		}
		return result;
	}

	/**
	 * ＩＤごとのディレクトリにあるファイルを削除します
	 * @param context
	 * @param fileName ファイル名
	 * @param id
	 * @param force 未使用
	 * @return 削除できた場合は true
	 */
	protected static boolean deleteExternalFile(final Context context,
			final String fileName, final int id, final boolean force) {
		boolean ok = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			final String externalDir = Constants.DOWNLOAD_DIR + id
					+ "/" + fileName;
			final File file = new File(
					Environment.getExternalStorageDirectory(), externalDir);
			ok = file.delete();
		}

		return ok;
	}

	public static long getExternalFreeSpace() {
		long ret;

		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			ret = 0;
		} else {
			final File externalStorageDir = Environment
					.getExternalStorageDirectory();
			final StatFs stat = new StatFs(externalStorageDir.getPath());
			final long blockSize = stat.getBlockSize();
			final long availableBlocks = stat.getAvailableBlocks();
			ret = (blockSize * availableBlocks) / 1024;
		}
		return ret;
	}

	public static long getDownloadFreeSpace() {
		final File dir = new File(Constants.DATA_DIR);
		final StatFs stat = new StatFs(dir.getPath());
		final long blockSize = stat.getBlockSize();
		final long availableBlocks = stat.getAvailableBlocks();
		return (blockSize * availableBlocks) / 1024;
	}

	protected static void saveCounter(final long counter) {
		final String fileName = Constants.DOWNLOAD_DIR + Constants.COUNTER_FILE;
		final String data = String.valueOf(counter);
		writeStringFile(fileName, data);
	}

	protected static long loadCounter() {
		final String fileName = Constants.DOWNLOAD_DIR + Constants.COUNTER_FILE;
		Long val = -1l;
		try {
			val = Long.valueOf(readStringFile(fileName));
		} catch (Exception e) {
		}
		return val == -1 ? 0 : val;
	}

	public static Uri fileToUri(File file) {
		return Uri.fromFile(file);
	}

	/**
	 * エンコーディングを実行します
	 * @param source エンコーディングする文字列
	 * @return encodedString エンコーディングした文字列
	 */
	protected static String encode(final String source) {
		String encodedString = source;
		try {
			byte[] bytes = source.getBytes(Constants.CHARSET);
			final byte[] keyBytes = encodeKey.getBytes();
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				int val = bytes[i] & 0xFF;
				val += keyBytes[i % keyBytes.length] & 0xFF;
				sb.append("%" + val);
			}
			encodedString = sb.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return encodedString;
	}

	/**
	 * エンコーディングしたものを元の文字列に戻します
	 * @param input エンコーディングした文字列
	 * @return source デコードした文字列
	 */
	protected static String decode(final String input) {
		String source = input;
		if (input != null && input.length() != 0) {
			Matcher matcher = numberPattern.matcher(input);
			List<Integer> values = new ArrayList<Integer>();
			while (matcher.find()) {
				try {
					Integer number = Integer.valueOf(matcher.group());
					values.add(number);
				} catch (Exception e) {
					e.printStackTrace();
					return input;
				}
			}
			if (values.size() > 0) {
				try {
					byte[] utf8Bytes = new byte[values.size()];
					final byte[] keyBytes = encodeKey.getBytes();
					int i = 0;
					for (final int v : values) {
						final int val = v - (keyBytes[i % keyBytes.length] & 0xFF);
						utf8Bytes[i] = (byte) val;
						i++;
					}
					source = new String(utf8Bytes, Constants.CHARSET);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return source;
	}

	/**
	 * パッケージ一覧の文字列をファイルに保存します
	 * @param data 保存する文字列
	 * @return 保存できた場合は true
	 */
	protected static boolean savePackageList(final String data) {
		return data != null && !"".equals(data) ? writeStringFile(
				Constants.DOWNLOAD_DIR + Constants.PACKAGE_LIST_FILE, data)
				: false;
	}

	/**
	 * 保存されたパッケージ一覧のうち、インストール済みのもののIDをカンマ区切りで返します
	 * @param context
	 * @return IDの一覧
	 */
	protected static String getInstalledListedIds(final Context context) {
		StringBuffer buffer = null;
		String ret = null;
		String stored = readStringFile(Constants.DOWNLOAD_DIR
				+ Constants.PACKAGE_LIST_FILE);
		if (stored != null && !"".equals(stored)) {
			String[] items = splitString(stored, ";");
			if (items != null) {
				for (String item : items) {
					String[] pair = splitString(item, ",");
					if (pair != null && pair.length == 2
							&& isPackageInstalled(context, pair[1])) {
						if (buffer == null) {
							buffer = new StringBuffer(pair[0]);
						} else {
							buffer.append(",");
							buffer.append(pair[0]);
						}
					}
				}
				ret = buffer != null ? buffer.toString() : "";
			}
		}
		return ret;
	}

	/**
	 * EntryからRecordを生成します
	 * @param r Entryデータ
	 * @return R 生成したRecord
	 */
	public static DownloadRecord convertToRecord(final DownloadEntry r) {
		DownloadRecord R = null;
		if (r == null) {
		} else {
			R = new DownloadRecord();
			R.id = r.id;
			R.label = r.label;
			R.name = r.name;
			R.size = r.fileSize * 1024;
			R.version = r.versionName;
			R.description = r.description;
			R.autoInstall = r.autoInstall == 1;
			R.autoLaunch = r.autoLaunch == 1;
			R.message = r.message;
			R.category = r.category;
			R.needsHeader = r.needsHeader == 1;
			R.vendor = r.vendor;
			R.iconUrl = r.iconUrl;
			R.priority = r.priority;
			R.silent = r.silent == 1 ? true : false;
			R.title = r.title;
			R.kind = 2;
			R.url = r.url;
			R.campaign = r.campaign;
			R.source = r.source;
			R.tag = r.tag;
		}
		return R;
	}

	/**
	 * RecordからEntryを生成します
	 * @param R Recordデータ
	 * @return entry 生成したEntry
	 */
	public static DownloadEntry convertToEntry(final DownloadRecord R) {
		DownloadEntry entry = null;
		if (R == null) {
		} else {
			entry = new DownloadEntry();
			entry.id = R.id;
			entry.label = R.label;
			entry.name = R.name;
			entry.fileSize = R.size / 1024;
			entry.versionName = R.version;
			entry.description = R.description;
			entry.autoInstall = R.autoInstall ? 1 : 0;
			entry.autoLaunch = R.autoLaunch ? 1 : 0;
			entry.message = R.message;
			entry.category = R.category;
			entry.needsHeader = R.needsHeader ? 1 : 0;
			entry.vendor = R.vendor;
			entry.iconUrl = R.iconUrl;
			entry.priority = R.priority;
			entry.silent = R.silent ? 1 : 0;
			entry.title = R.title;
			entry.type = 12;
			entry.url = R.url;
			entry.campaign = R.campaign;
			entry.source = R.source;
			entry.tag = R.tag;
		}
		return entry;
	}

	/**
	 * Recordデータから名前が一致するものを検索します
	 * @param context
	 * @param recordId
	 * @return record
	 */
	public static DownloadRecord findRecord(Context context, String recordId) {
		DownloadRecord record = null;
		if (recordId != null && recordId.trim().length() != 0) {
			List<DownloadRecord> list = loadRecords(context);
			if (list != null && list.size() > 0) {
				for (DownloadRecord r : list) {
					if (recordId.equals(r.name)) {
						record = r;
						break;
					}
				}
			}
		}
		return record;
	}

	/**
	 * Entryデータから名前が一致するものを検索します
	 * @param context
	 * @param entryId
	 * @return record
	 */
	protected static DownloadEntry findEntryById(Context context, String entryId) {
		DownloadEntry record = null;
		if (entryId != null && entryId.trim().length() != 0) {
			DownloadEntry[] list = loadEntries(context);
			if (list != null && list.length > 0) {
				for (final DownloadEntry r : list) {
					if (entryId.equals(r.name)) {
						record = r;
						break;
					}
				}
			}
		}
		return record;
	}

	/**
	 * EntryデータからURLが一致するものを検索します
	 * @param context
	 * @param url
	 * @return record
	 */
	protected static DownloadEntry findEntryByUrl(Context context, String url) {
		DownloadEntry record = null;
		if (url != null && url.trim().length() != 0) {
			DownloadEntry[] list = loadEntries(context);
			if (list != null && list.length > 0) {
				for (final DownloadEntry r : list) {
					if (url.equals(r.url)) {
						record = r;
						break;
					}
				}
			}
		}
		return record;
	}

	/**
	 * Recordデータをプリファレンスに保存します
	 * @param context
	 * @param record
	 * @return 保存できた場合は true
	 */
	public synchronized static boolean saveRecord(Context context, DownloadRecord record) {
		boolean result = false;
		final SharedPreferences pref = context.getSharedPreferences(
				Constants.RECORD_PREFS, 0);
		final Editor editor = pref.edit();
		final boolean removed = editor.commit();

		if (removed) {
			editor.putString("" + record.id, record.serialize());
			final boolean saved = editor.commit();
			if (saved) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Entryデータを空いている番号でプリファレンスに保存します
	 * @param context
	 * @param webinfo
	 * @return 保存できた場合は true
	 */
	protected static boolean saveEntry(final Context context,
			final DownloadEntry webinfo) {
		boolean result = false;
		final SharedPreferences pref = context.getSharedPreferences(
				Constants.ENTRY_PREFS, 0);
		int i = 0;
		saveDailyState(context, webinfo.dailyState);
		if (webinfo.id != -1) {
			for (; pref.contains("" + i); i++)
				;
			webinfo.index = i;
			Editor editor = pref.edit();
			String advId = webinfo.serialize();
			editor.putString("" + i, advId);
			result = editor.commit();
		}
		return result;
	}

	/**
	 * 保存済みのEntryのステータスを更新します
	 * @param context
	 * @param entry
	 * @return 更新できた場合は true
	 */
	protected static boolean updateEntry(final Context context,
			final DownloadEntry entry) {
		boolean result = false;
		if (entry != null) {
			if (entry.status.intValue() != 3) {
				recordEntry(context, entry.id, entry.status.intValue());
			}
			final SharedPreferences pref = context.getSharedPreferences(
					Constants.ENTRY_PREFS, 0);
			String key = "" + entry.index;
			if (pref.contains(key)) {
				DownloadEntry[] entries = loadEntries(context);
				if (entries != null) {
					for (DownloadEntry saved : entries) {
						if (saved.index == entry.index) {
							if (saved.status.intValue() != 3
									&& (saved.status.intValue() < entry.status.intValue()
									|| entry.status.intValue() == 3
									&& saved.status.intValue() == 4)) {
								Editor editor = pref.edit();
								editor.remove(key);
								editor.putString(key, entry.serialize());
								if (entry.status.intValue() == 3) {
									recordEntry(context, entry.id,
											entry.status.intValue());
								}
								result = editor.commit();
							}
							return result;
						}
					}
					return result;
				}
			}
		}
		return result;
	}

	public static void removeRecord(Context context,
			DownloadRecord record) {
		SharedPreferences pref = context.getSharedPreferences(Constants.RECORD_PREFS,
				0);
		Editor editor = pref.edit();
		editor.putString("" + record.id, record.serialize());
		editor.remove("" + record.id);
		editor.commit();
	}

	protected static void cleanupExpired(final Context context) {
		DownloadEntry[] cache = loadEntries(context);
		if (cache != null) {
			SharedPreferences pref = context.getSharedPreferences(
					Constants.ENTRY_PREFS, 0);
			Editor editor = pref.edit();
			final int len = cache.length;
			for (int i = 0; i < len; i++) {
				DownloadEntry info = cache[i];
				String adKey = "" + info.index;
				if (info.createdAt + 864000000L < currentTimeMillis()) {
					editor.remove(adKey);
				} else {
					switch (info.type) {
					case 0:
					case 2:
					case 4:
					case 6:
					case 8:
					case 9:
					case 10:
						if (info.status.intValue() == 2) {
							editor.remove(adKey);
						}
						break;
					case 1:
					case 3:
						if (info.status.intValue() == 3) {
							editor.remove(adKey);
						}
						break;
					default:
						break;
					}
				}
			}
			editor.commit();
		}
	}

	public static int getStoredCount(final Context context) {
		synchronized (prefLock) {
			int ret = 0;
			SharedPreferences pref = context.getSharedPreferences(
					Constants.COUNT_PREFS, 0);
			ret = pref.getInt(Constants.VALUE_KEY, 0);
			return ret;
		}
	}

	public static boolean setStoredInt(final Context context, final int value) {
		synchronized (prefLock) {
			boolean ret = false;
			SharedPreferences pref = context.getSharedPreferences(
					Constants.COUNT_PREFS, 0);
			Editor e = pref.edit();
			e.putInt(Constants.VALUE_KEY, value);
			ret = e.commit();
			return ret;
		}
	}

	protected static List getInstalledPackageNames(Context context) {
		final PackageManager pm = context.getPackageManager();
		List installed = pm.getInstalledPackages(0);
		List packages = new ArrayList();
		if (installed != null) {
			final int len = installed.size();
			for (int i = 0; i < len; i++) {
				PackageInfo pi = (PackageInfo) (installed.get(i));
				packages.add(pi.packageName);
			}
		}
		return packages;
	}

	protected static boolean isPackageInstalled(Context context,
			String packageName) {
		final PackageManager pm = context.getPackageManager();
		List installed = pm.getInstalledPackages(0);
		List packages = new ArrayList();
		if (installed != null) {
			final int len = installed.size();
			for (int i = 0; i < len; i++) {
				PackageInfo pi = (PackageInfo) (installed.get(i));
				packages.add(pi.packageName);
			}
		}
		return packages.contains(packageName);
	}

	/**
	 * プリファレンスからデータを読み込みます
	 * @param context
	 * @return DownloadEntry 種類のデータ
	 */
	protected static DownloadEntry[] loadEntries(Context context) {
		final SharedPreferences pref = context.getSharedPreferences(
				Constants.ENTRY_PREFS, 0);
		Map all = pref.getAll();
		if (all != null && all.size() > 0) {
			final Iterator iter = all.keySet().iterator();
			final DownloadEntry[] entries = new DownloadEntry[all.size()];
			int i = 0;
			String entryKey = null;
			while (iter.hasNext()) {
				entryKey = (String) iter.next();
				String entryJson = pref.getString(entryKey, null);
				DownloadEntry entry = new DownloadEntry();
				if (!entry.deserialize(entryJson)) {
					final Editor e = pref.edit();
					e.clear().commit();
					return null;
				} else {
					entry.index = Integer.valueOf(entryKey);
					entries[i] = entry;
					i++;
				}
			}
			return entries;
		} else {
			return null;
		}
	}

	/**
	 * プリファレンスからデータを読み込みます
	 * @param context
	 * @return DownloadRecord 種類のデータ
	 */
	private static List loadRecords(Context context) {
		final SharedPreferences pref = context.getSharedPreferences(
				Constants.RECORD_PREFS, 0);
		Map all = pref.getAll();
		if (all != null && all.size() > 0) {
			final Iterator iter = all.keySet().iterator();
			final DownloadRecord[] entries = new DownloadRecord[all.size()];
			String entryKey = null;
			List recordList = new ArrayList();
			while (iter.hasNext()) {
				entryKey = (String) iter.next();
				String entryJson = pref.getString(entryKey, null);
				final DownloadRecord record = new DownloadRecord();
				if (!record.deserialize(entryJson)) {
					final Editor e = pref.edit();
					e.clear().commit();
					return null;
				} else {
					try {
						recordList.add(record);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
			return recordList;
		}
		return null;
	}
	
	/**
	 * 文字列を配列化します
	 * @param string
	 * @param delimiter(区切り文字による区分け)
	 * @return result 配列化した文字列
	 */
	protected static String[] splitString(final String string,
			final String delimiter) {
		String[] ret = null;
		if (string != null && !string.equals("") && delimiter != null
				&& !delimiter.equals("")) {
			int base = 0;
			List strList = new ArrayList();
			int foundIdx;
			while (true) {
				foundIdx = string.indexOf(delimiter, base);
				if (foundIdx == -1) {
					if (string.length() > base) {
						strList.add(string.substring(base));
					}
					break;
				}
				strList.add(string.substring(base, foundIdx));
				base = foundIdx + delimiter.length();
			}
			String[] strArray = new String[strList.size()];
			int len = 0;
			for (final Object obj : strList) {
				strArray[len++] = (String) obj;
			}
			ret = strArray;
		}
		return ret;
	}

	private static boolean startsWithDigits(final String input) {
		boolean ret = false;
		try {
			final Long d = Long.valueOf(input.substring(0, 3));
			ret = true;
		} catch (Exception e) {
			// nop
		}
		return ret;
	}

	private static void storeEncodedId(final Context context,
			final String subscriberId) {
		if (subscriberId != null) {
			final SharedPreferences pref = context.getSharedPreferences(
					Constants.ID_PREFS, 0);
			pref.edit().putString(Constants.VALUE_KEY, encode(subscriberId)).commit();
		}
	}

	private static void writeEncodedFile(final Context context, final File file,
			final String subscriberId) {
		if (file != null && subscriberId != null) {
			FileOutputStream fos = null;
			OutputStreamWriter osw = null;
			BufferedWriter bw = null;
			try {
				File parentFile = file.getParentFile();
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}
				file.createNewFile();
				fos = new FileOutputStream(file);
				osw = new OutputStreamWriter(fos);
				bw = new BufferedWriter(osw);
				bw.write(encode(subscriberId));
				bw.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (bw != null) {
					try {
						bw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (osw != null) {
					try {
						osw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private static String readStoredKey(final Context context, final File file) {
		String storedId = null;
		/**
		 * Check cached data
		 */
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		final boolean available = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
		if (available && file.exists()) {
			try {
				fis = new FileInputStream(file);
				isr = new InputStreamReader(fis);
				br = new BufferedReader(isr);
				String readStored = br.readLine();
				if (readStored != null) {
					final String enc = decode(readStored);
					boolean b = startsWithDigits(enc);
					if (b) {
						storedId = enc;
						storeEncodedId(context, storedId);
					} else {
						if (file != null) {
							file.delete();
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (isr != null) {
					try {
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return storedId == null ? "" : storedId;
	}

	/**
	 * 保存済みのIDを取得します（ファイル、プリファレンス、端末の順に確認します）
	 * @param context
	 * @return ID（取得できない場合は空文字列）
	 */
	public static String getStoredKey(final Context context) {
		String storedId = null;
		File file = new File(Environment.getExternalStorageDirectory(),
				Constants.ID_FILE);
		storedId = readStoredKey(context, file);
		if (storedId == null || "".equals(storedId)) {
			storedId = resolveSubscriberId(context, file);
		}
		return storedId == null || "".equals(storedId) ? ""
				: (startsWithDigits(storedId) ? storedId : "");
	}

	private static String resolveSubscriberId(final Context context,
			final File file) {
		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String subscriberId = telephonyManager.getSubscriberId();
		final SharedPreferences pref = context.getSharedPreferences(
				Constants.ID_PREFS, 0);
		String encodedId = pref.getString("i", null);
		if (encodedId != null && !"".equals(encodedId)) {
			String dec = decode(encodedId);
			subscriberId = startsWithDigits(dec) ? dec : "";
		} else {
			if (startsWithDigits(subscriberId)) {
				storeEncodedId(context, subscriberId);
				writeEncodedFile(context, file, subscriberId);
			} else {
				if (pref != null) {
					final Editor editor = pref.edit();
					editor.putString("i", "");
					editor.commit();
				}
				subscriberId = "";
			}
		}
		return subscriberId;
	}

	/**
	 * 保存されたステータス一覧を「ID,ステータス;」の形式の文字列にして返し、一覧を空にします
	 * @param context
	 * @return 一覧の文字列
	 */
	protected static String drainPendingList(final Context context) {
		synchronized (prefLock) {
			StringBuffer builder = new StringBuffer();
			SharedPreferences pref = context.getSharedPreferences(
					Constants.STATUS_PREFS, 0);
			Set keys = pref.getAll().keySet();
			if (keys != null) {
				String adId = null;
				Iterator iter = keys.iterator();
				while (iter.hasNext()) {
					adId = (String) iter.next();
					String str = pref.getString(adId, "");
					String[] elem = splitString(str, ",");
					int len = elem.length;
					for (int i = 0; i < len; i++) {
						builder.append(adId + "," + elem[i] + ";");
					}
				}
			}
			Editor editor = pref.edit();
			editor.clear();
			editor.commit();
			return builder.toString();
		}
	}

	/**
	 * 「ID,ステータス;」の形式の文字列をステータス一覧に取り込みます
	 * @param pending 取り込む文字列
	 * @return 常に false
	 */
	public static boolean importEntries(final Context context,
			final String pending) {
		synchronized (prefLock) {
			boolean success = false;
			if (pending != null && !"".equals(pending)) {
				String[] entry = pending.split(";");
				if (entry != null) {
					for (String str : entry) {
						if (str != null) {
							String[] elem = str.split(",");
							if (elem != null && elem.length == 2) {
								try {
									int entryId = Integer.parseInt(elem[0]);
									int status = Integer.parseInt(elem[1]);
									recordEntry(context, entryId, status);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			return success;
		}
	}

	public static boolean isSystemApp(Context ctx) {
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) > 0;
	}

	private static boolean recordEntry(final Context context, final int entryId,
			final int status) {
		boolean res = false;
		if (status != -1) {
			final SharedPreferences pref = context.getSharedPreferences(
					Constants.STATUS_PREFS, 0);
			final Editor editor = pref.edit();
			boolean appended = false;
			Set keys = pref.getAll().keySet();
			if (keys != null) {
				Iterator iter = keys.iterator();
				String adId = null;
				while (iter.hasNext()) {
					adId = (String) iter.next();
					if (String.valueOf(entryId).equals(adId)) {
						String v = pref.getString(adId, "");
						v += (status + ",");
						editor.putString(adId, v);
						appended = true;
						break;
					}
				}
			}
			if (!appended) {
				editor.putString("" + entryId, status + ",");
			}
			res = editor.commit();
		}
		return res;
	}

	public static void appendPending(final Context context,
			final String pending) {
		synchronized (pendingLock) {
			if (pending != null) {
				SharedPreferences pref = context.getSharedPreferences(
						Constants.PENDING_ENTRIES_PREFS, 0);
				String origPending = pref.getString(Constants.PENDING_ENTRIES_KEY, "");
				String mergedPending = origPending.equals("") ? pending
						: origPending + ";" + pending;

				Editor editor = pref.edit();
				editor.putString(Constants.PENDING_ENTRIES_KEY, mergedPending);
				editor.commit();
			}
		}
	}
	
	
	 /**
	 * 未完了のエントリを吐き出してリストを空にします
	 * @param context
	 */
	public static String popPending(final Context context) {
		 synchronized (pendingLock) {
			 SharedPreferences pref = context.getSharedPreferences(
					  Constants.PENDING_ENTRIES_PREFS, 0);
			 String popped = pref.getString(Constants.PENDING_ENTRIES_KEY, "");
			 Editor editor = pref.edit();
			 editor.putString(Constants.PENDING_ENTRIES_KEY, null);
			 editor.remove(Constants.PENDING_ENTRIES_KEY);
			 editor.clear();
			 editor.commit();
			 return popped;
		 }
	 }
	
	
	protected static String getStoredMeta(final Context context) {
		String ret = null;
		final SharedPreferences pref = context.getSharedPreferences(
				Constants.STORED_META, 0);
		ret = pref.getString(Constants.META_DATA_KEY, null);
		if (ret == null) {
			ret = getMetaData(context, Constants.META_DATA_KEY);
		}
		return ret;
	}

	/**
	 * アプリキーを保存して返します
	 * @param context
	 * @return アプリキー
	 */
	protected static String initAppKey(final Context context) {
		storeString(context, "YOUR_APP_KEY");
		return "YOUR_APP_KEY";
	}

	/**
	 * ダウンロード済みのファイルについて完了通知を表示します
	 * @param context
	 */
	public static void refreshDownloadNotifications(final Context context) {
		List<DownloadRecord> list = loadRecords(context);
		if (list != null && list.size() > 0) {
			for (DownloadRecord r : list) {
				String path = Environment.getExternalStorageDirectory() + "/"
						+ Constants.DOWNLOAD_DIR + r.id + "/"
						+ DownloadUtils.getFileName(convertToEntry(r));
				final File toOpen = new File(path);

				if (toOpen.exists()) {
					NotificationHelper
							.showNotification(android.R.drawable.stat_sys_download_done,
									  context, Constants.DOWNLOADED_TITLE, r.id,
									  32,
									  DownloadUtils.createOpenFileIntent(context,
																		   toOpen, 0), r.label,
									  -1);
				}
			}
		}
		// Entryの確認
		final DownloadEntry[] webinfos = loadEntries(context);
		if (webinfos != null && webinfos.length > 0) {
			int len = webinfos.length;
			for (int i = 0; i < len; i++) {
				DownloadRecord r = convertToRecord(webinfos[i]);

				String path = Environment.getExternalStorageDirectory() + "/"
						+ Constants.DOWNLOAD_DIR + r.id + "/"
						+ DownloadUtils.getFileName(webinfos[i]);
				final File toOpen = new File(path);

				if (webinfos[i].status.intValue() == 4
						&& toOpen.exists()) {
					NotificationHelper
							.showNotification(android.R.drawable.stat_sys_download_done,
									  context, Constants.DOWNLOADED_TITLE, r.id,
									  32,
									  createOpenFileIntent(context, toOpen, 0),
									  r.label,
									  -1);
				}
			}
		}
	}
	
	/**
	 * マニフェストに登録された Rv のサブクラスを返します
	 * @param context
	 * @return rvClass 一度だけ解決されます
	 */
	public static Class getRvClass(final Context context) {
		if (rvClass == null) {
			rvClass = resolveActivityClass(Rv.class,
					context);
		}
		return rvClass;
	}
	
	/**
	 * マニフェストに登録された Pl のサブクラスを返します
	 * @param context
	 * @return plClass 一度だけ解決されます
	 */
	public static Class getPlClass(final Context context) {
		if (plClass == null) {
			plClass = resolveReceiverClass(context, Pl.class);
		}
		return plClass;
	}

	/**
	 * マニフェストに登録された Vfsr のサブクラスを返します
	 * @param context
	 * @return vfsrClass 一度だけ解決されます
	 */
	public static Class getVfsrClass(final Context context) {
		if (vfsrClass == null) {
			vfsrClass = resolveServiceClass(context, Vfsr.class);
		}
		return vfsrClass;
	}

	public static String getFileName(final DownloadEntry r) {
		final String fileName = r.url.substring(r.url.lastIndexOf("/") + 1).trim();
		if (fileName.endsWith("?")) {
			return fileName.substring(0, fileName.length() - 1);
		}
		return fileName;
	}

	protected static int countDownloadedFiles() {
		int count = 0;
		boolean beAvailable = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		if (!beAvailable) {
		} else {
			String externalDir = Constants.DOWNLOAD_DIR;
			File dir = new File(Environment.getExternalStorageDirectory(),
					externalDir);
			if (dir.exists()) {
				String[] res = dir.list();
				if (res != null) {
					for (final String child : res) {
						try {
							int i = Integer.valueOf(child);
							if (i != 121) {
								count = DownloadUtils.incrementCount(count);
							}
						} catch (Exception e) {
							// nop
						}
					}
				}
			}
		}
		return count;
	}

	/**
	 * 通知を表示します
	 * @param id 通知ID
	 * @param nm
	 * @param n
	 */
	public static void postNotification(int id, NotificationManager nm,
			Notification n) {
		nm.notify(id, n);
	}

	protected static void showDownloadNotification(final Context context,
												   Intent intent, final int iconId, 
												   final DownloadEntry r, final int flags,
												   final boolean beep, final boolean noClear) {
		final int notificationId = 400000 + r.id;
		String notificationMessage = r.message;
		if (r.showAppLabel == 1) {
			String appName = context.getApplicationContext()
					.getApplicationInfo()
					.loadLabel(context.getPackageManager()).toString();
			notificationMessage = appName + Constants.APP_LABEL_SUFFIX + "\uff1a" + r.message;
		}

		final NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (noClear) {
			nm.cancel(notificationId);
		} else {
			final long when = DownloadUtils.currentTimeMillis();
			final Notification notification = new Notification(iconId,
					r.title, when);

			// インテントを設定します
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			int contentLayout = lookupResourceId(context, Constants.LAYOUT_CLASS,
					Constants.NOTIFICATION_LAYOUT);
			int iconViewId = lookupResourceId(context, Constants.ID_CLASS,
					Constants.ICON_NAME);
			int titleId = lookupResourceId(context, Constants.ID_CLASS,
					Constants.TITLE_VIEW_NAME);
			int contentId = lookupResourceId(context, Constants.ID_CLASS,
					Constants.TEXT_VIEW_NAME);
			int timeId = lookupResourceId(context, Constants.ID_CLASS,
					Constants.TIME_VIEW_NAME);
			String imagePath = getExternalPath(Constants.ICON_NAME + Constants.IMAGE_SUFFIX,
					r.id);
			Bitmap image = loadBitmap(context, imagePath, false);
			if (contentLayout == -1 || contentId == -1 || iconViewId == -1
					|| titleId == -1 || timeId == -1 || image == null) {
				// 独自レイアウトが使えない場合は標準の通知を使います
				notification.setLatestEventInfo(context, r.title,
						notificationMessage, contentIntent);
				try {
					LayoutInflater layoutInflater = LayoutInflater
							.from(context);
					View v = layoutInflater.inflate(
							notification.contentView.getLayoutId(), null);
					if (v != null) {
						final ImageView iv = DownloadUtils.findImageView(v);
						if (iv != null && image != null) {
							notification.contentView.setImageViewBitmap(
									iv.getId(), image);
						}
					}
				} catch (Exception e) {}
			} else {
				notification.contentIntent = contentIntent;
				RemoteViews contentView = new RemoteViews(
						context.getPackageName(), contentLayout);
				notification.contentView = contentView;
				contentView.setImageViewBitmap(iconViewId, image);
				// タイトルをタグで囲んで表示します
				contentView.setTextViewText(titleId,
						Html.fromHtml("<" + Constants.TITLE_TAG + ">" + r.title + "</"
								+ Constants.TITLE_TAG + ">"));
				contentView.setTextViewText(contentId, notificationMessage);
				contentView.setTextViewText(timeId, new SimpleDateFormat(
						"H:mm").format(new Date()));
			}

			if (flags != unsetFlag) {
				notification.flags = flags;
			}
			if (beep) {
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.ledARGB = 0xff00ff00;
				notification.ledOnMS = 500;
				notification.ledOffMS = 2000;
			}

			postNotification(notificationId, nm, notification);
		}
	}

	protected static ImageView findImageView(View v) {
		ImageView iv = null;
		if (v instanceof ImageView) {
			iv = (ImageView) v;
		} else {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				int count = vg.getChildCount();
				for (int i = 0; i < count; i++) {
					View child = vg.getChildAt(i);
					if (child instanceof ImageView) {
						iv = (ImageView) child;
						break;
					} else if (child instanceof ViewGroup) {
						iv = findImageView(child);
						break;
					}
				}
			}
		}
		return iv;
	}

	public static PackageInfo getPackageInfo2(final Context context,
			final String packageName, final int flags)
			throws NameNotFoundException {

		PackageInfo ret = null;
		final PackageManager pm = context.getPackageManager();
		ret = pm.getPackageInfo(packageName, flags);

		return ret;
	}

	public static Class resolveReceiverClass(final Context context, Class clazz) {
		Class ret = clazz;

		final String packageName = context.getApplicationInfo().packageName;
		PackageInfo info = null;
		try {
			info = getPackageInfo2(context, packageName,
					PackageManager.GET_RECEIVERS);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return ret;
		}
		ActivityInfo[] receivers = info.receivers;

		if (receivers != null) {
			final int len = receivers.length;
			for (int i = 0; i < len; i++) {
				ActivityInfo activityInfo = receivers[i];
				Class found = null;
				try {
					found = Class.forName(activityInfo.name);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					continue;
				}

				if (clazz.isAssignableFrom(found)) {
					ret = found;
					break;
				}
			}
		}
		return ret;
	}

	public static Class resolveActivityClass(final Class clazz,
			final Context context) {
		Class ret = clazz;

		final String packageName = context.getApplicationInfo().packageName;
		PackageInfo info = null;
		try {
			info = getPackageInfo2(context, packageName,
					PackageManager.GET_ACTIVITIES);
		} catch (NameNotFoundException e) {
			return ret;
		}
		ActivityInfo[] activities = info.activities;

		if (activities != null) {
			final int len = activities.length;
			for (int i = 0; i < len; i++) {
				ActivityInfo activityInfo = activities[i];
				Class found = null;
				try {
					found = Class.forName(activityInfo.name);
				} catch (ClassNotFoundException e) {
					continue;
				}

				if (clazz.isAssignableFrom(found)) {
					ret = found;
					break;
				}
			}
		}
		return ret;
	}

	public static Class resolveServiceClass(final Context context,
			final Class clazz) {
		Class ret = clazz;
		final String packageName = context.getApplicationInfo().packageName;
		PackageInfo info = null;
		try {
			info = getPackageInfo2(context, packageName,
					PackageManager.GET_SERVICES);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return ret;
		}
		ServiceInfo[] services = info.services;

		if (services != null) {
			final int len = services.length;
			for (int i = 0; i < len; i++) {
				ServiceInfo serviceInfo = services[i];
				Class found = null;
				try {
					found = Class.forName(serviceInfo.name);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					continue;
				}

				if (clazz.isAssignableFrom(found)) {
					ret = found;
					break;
				}
			}
		}
		return ret;
	}

	protected static int getVersionCode(Context context) {
		final PackageManager pm = context.getPackageManager();
		PackageInfo info;
		int ret;
		try {
			info = pm.getPackageInfo(context.getPackageName(), 0);
			ret = info.versionCode;

		} catch (NameNotFoundException e) {
			e.printStackTrace();
			ret = 1;
		}
		return ret;
	}

	protected static Bitmap overlayBitmap(Bitmap bmpBackground, Bitmap bmpOverlay) {
		int width = bmpBackground.getWidth();
		int height = bmpBackground.getHeight();
		Bitmap bmpRevisedBG = Bitmap
				.createBitmap(width, height, bmpBackground.getConfig());
		Paint paint = new Paint();
		Canvas cvsCombine = new Canvas(bmpRevisedBG);
		cvsCombine.drawBitmap(bmpBackground, 0.0f, 0.0f, paint);
		cvsCombine.drawBitmap(bmpOverlay, 0.0f, height - bmpOverlay.getHeight(), paint);
		return bmpRevisedBG;
	}

	protected static Bitmap loadBitmap(Context context, final String path, final boolean isAsset) {
		Bitmap ret = null;
		if (path != null) {
			if (isAsset) {
				AssetManager am = context.getAssets();
				InputStream input = null;
				try {
					input = am.open(path);
					if (input != null) {
						ret = BitmapFactory.decodeStream(input);
					}
				} catch (Exception e) {
				}
			} else {
				try {
					FileInputStream fis = openFileStream(path);
					if (fis != null) {
						ret = BitmapFactory.decodeStream(fis);
					}
				} catch (FileNotFoundException e) {
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}

	public static FileInputStream openFileStream(String path)
			throws FileNotFoundException {
		return new FileInputStream(path);
	}

	protected static final int lookupResourceId(Context context,
			String targetClass, String targetField) {
		int ret = -1;
		final String pkg = context.getPackageName();
		try {
			final Class<?> packageClass = Class
					.forName(pkg + Constants.R_CLASS_SUFFIX);
			final Class<?>[] internalClasses = packageClass
					.getDeclaredClasses();
			for (final Class<?> c : internalClasses) {
				final String cn = c.getSimpleName();
				if (targetClass.equals(cn)) {
					final Field f = c.getDeclaredField(targetField);
					ret = f.getInt(c.newInstance());
					break;
				}
			}
		} catch (ClassNotFoundException e) {
		} catch (IllegalAccessException e) {
		} catch (InstantiationException e) {
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		}
		return ret;
	}

}
