/*
 * Implements the game engine's platform interface on Android, bridging game code to Android
 * services: window flags, brightness, storage, network checks, dialogs, permission requests,
 * analytics, third-party login and update checks. It also acts as the data layer for study
 * progress, reading and writing chapter and class rows through a content provider. recordStudy
 * writes progress locally, queryUpdateData collects those rows for upload, and syncRecords merges
 * rows from the server back without overwriting rows still marked for sync. Most UI work is posted
 * to the activity's UI thread. Results for the game are posted back onto the engine thread with
 * Gdx.app.postRunnable.
 */
package com.elrotro.mgarden.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.baidu.aiupdatesdk.AIUpdateSDK;
import com.baidu.aiupdatesdk.CheckUpdateCallback;
import com.baidu.aiupdatesdk.UpdateInfo;
import com.elrotro.mgarden.AndroidLauncher;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.ui.MessageCenterActivity;
import com.elrotro.mgarden.utils.platform.AppPlatform;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.widgets.PdfView;
import com.orhanobut.logger.Logger;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A single instance reads the current engine application at construction, so it must be created
 * after Gdx.app is set to an AndroidApplication; otherwise the cast or the directory lookups below
 * fail during field initialisation.
 */
public class AppBridge implements AppPlatform {
	/**
	 * Used for every UI-thread hop and activity start that isn't given its own Application
	 * argument.
	 */
	private Activity activity = (AndroidApplication) Gdx.app;
	/**
	 * Both directory paths are resolved once, when the object is built, and end with a separator
	 * so callers can append file names directly; external storage must be mounted at that moment
	 * or getExternalFilesDir/getExternalCacheDir can return null.
	 */
	private String filesDirPath = activity.getExternalFilesDir("").getAbsolutePath() + File.separator;
	private String cacheDirPath = activity.getExternalCacheDir().getAbsolutePath() + File.separator;
	/**
	 * Read once in the constructor; getChannel maps a null or empty value to an empty string,
	 * while appendCommonParams passes the raw field.
	 */
	private String channel;


	public AppBridge() {
		channel = DeviceUtils.getChannel(MGardenApplication.instance);
	}



	/**
	 * Adds uid, token, client version, package name, channel and the stored classTypeList to a web
	 * page URL so the page can identify the user. The classTypeList comes from the engine
	 * preferences file "pageInfo", keyed by the user's uid.
	 */
	Uri appendCommonParams(Uri uri) {
		// With no logged-in user, uid and token are sent empty and classTypeList is looked up
		// under an empty key instead of a uid.
		if (UserInfo.get() == null) {
			return uri.buildUpon()
					.appendQueryParameter("uid", "")
					.appendQueryParameter("token", "")
					.appendQueryParameter("client_version", getClientVersion()+"")
					.appendQueryParameter("package_name", getPackageName())
					.appendQueryParameter("channel", channel)
					.appendQueryParameter("classTypeList", Gdx.app.getPreferences("pageInfo")
							.getString("", ""))
					.build();
		} else {
			// UserInfo.get() is called again for each parameter, so all of them assume the user
			// stays logged in while the URL is built.
			return uri.buildUpon()
					.appendQueryParameter("uid", UserInfo.get().getUid())
					.appendQueryParameter("token", UserInfo.get().getToken())
					.appendQueryParameter("client_version", getClientVersion()+"")
					.appendQueryParameter("package_name", getPackageName())
					.appendQueryParameter("channel", channel)
					.appendQueryParameter("classTypeList", Gdx.app.getPreferences("pageInfo")
							.getString(UserInfo.get().getUid(), ""))
					.build();
		}
	}

	@Override
	public PdfView createSession() {
		return new SessionImpl();
	}

	@Override
	public void setKeepScreenOn(final boolean enable) {
		// Window flags may only be changed on the UI thread, and the engine calls this from its
		// render thread, so the change is posted.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (enable)
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	@Override
	public String getPlatformName() {
		return "android";
	}

	/**
	 * Hard-coded version code sent as client_version by appendCommonParams.
	 */
	@Override
	public int getClientVersion() {
		return 55;
	}

	/**
	 * Returns the value stored under "device_id" in the private device_id.xml preferences, or an
	 * empty string if nothing has been stored there.
	 */
	@Override
	public String getDeviceId() {
		String deviceId;
		SharedPreferences sp = MGardenApplication.instance.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
		deviceId = sp.getString("device_id", "");
		return deviceId;
	}

	@Override
	public String getAppVersion() {
		return "2.6.5";
	}

	@Override
	public String getFilesDirPath() {
		return filesDirPath;
	}

	@Override
	public String getCacheDirPath() {
		return cacheDirPath;
	}

	@Override
	public boolean isFeatureEnabled() {
		return true;
	}

	@Override
	public boolean isDebugMode() {
		return false;
	}

	/**
	 * The Application argument is ignored; the check always runs against the global application
	 * context.
	 */
	@Override
	public boolean isStorageReady(final Application application) {
		return DeviceUtils.isStorageReady(MGardenApplication.instance);
	}

	@Override
	public String getSystemModel() {
		return LocationHelper.getModel();
	}

	@Override
	public String getServerUrl() {
		return "http://www.garden.example:80/";
	}

	/**
	 * Merges server chapter and class rows into the local provider. For each server row, it looks
	 * up the local row by uid, class id and, for chapters, chapter id. If the local row has
	 * is_need_sync 0, it is overwritten. If there is no local row, a new one is inserted with
	 * is_need_sync 0. Rows with any other is_need_sync value keep their local data, so unsent
	 * local progress is never replaced by server data.
	 */
	@Override
	public void syncRecords(List<Map<String, String>> chapterRecords, List<Map<String, String>> classRecords) {
		ContentResolver contentResolver = MGardenApplication.instance.getContentResolver();
		Cursor query = null;
		try {
			// A null or empty list skips that table and is not an error.
			if (chapterRecords != null && chapterRecords.size() > 0) {
				for (Map<String, String> newChRecord : chapterRecords) {
					// A null cursor makes the row be skipped silently, with no update or insert.
					query = contentResolver.query(Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch"), null, "uid = ? AND u_cls_id = ? AND u_ch_id = ?", new String[]{newChRecord.get("uid"), newChRecord.get("u_cls_id"), newChRecord.get("u_ch_id")}, null);
					if (query != null) {
						if (query.moveToNext()) {
							String[] columns = query.getColumnNames();
							// Only the local table's columns are copied, taken from the cursor's
							// column names. Server keys with no matching column are dropped, and
							// local columns the server omits keep their values.
							if (query.getInt(query.getColumnIndex("is_need_sync")) == 0) {//如果is_need_sync=0覆盖
								ContentValues contentValues = new ContentValues();
								for (String column : columns) {
									//如果本地的字段服务器都有,就放入
									if (newChRecord.containsKey(column))
										contentValues.put(column, newChRecord.get(column));
								}
								// Writes go to the "/init" sub-path of the table URI, while the
								// lookup used the plain table URI.
								contentResolver.update(Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch/init"), contentValues, "uid = ? AND u_cls_id = ? AND u_ch_id = ?", new String[]{newChRecord.get("uid"), newChRecord.get("u_cls_id"), newChRecord.get("u_ch_id")});
							}
						} else {
							//如果没数据插入
							String[] columns = query.getColumnNames();
							// A new row is marked as already in sync, so the next queryUpdateData
							// upload still returns it, but a later syncRecords may overwrite it.
							ContentValues contentValues = new ContentValues();
							contentValues.put("is_need_sync", 0);
							for (String column : columns) {
								//如果本地的字段服务器都有,就放入
								if (newChRecord.containsKey(column))
									contentValues.put(column, newChRecord.get(column));
							}
							contentResolver.insert(Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch/init"), contentValues);
						}
						// Closed inside the loop so each record's cursor is released before the
						// next query reuses the variable.
						CursorUtil.close(query);
					}
				}
			}

			// Same merge rule as the chapter loop, keyed only by uid and class id.
			if (classRecords != null && classRecords.size() > 0) {
				for (final Map<String, String> newClsRecord : classRecords) {
					query = contentResolver.query(Uri.parse("content://com.elrotro.appstore.lo.provider/update_class"), null, "uid = ? AND u_cls_id = ?", new String[]{newClsRecord.get("uid"), newClsRecord.get("u_cls_id")}, null);
					if (query != null) {
						if (query.moveToNext()) {
							int unSync = query.getInt(query.getColumnIndex("is_need_sync"));
							String[] columns = query.getColumnNames();
							if (unSync == 0) {//如果is_need_sync=0覆盖
								ContentValues contentValues = new ContentValues();
								for (String column : columns) {
									//如果本地的字段服务器都有,就放入
									if (newClsRecord.containsKey(column))
										contentValues.put(column, newClsRecord.get(column));
								}
								contentResolver.update(Uri.parse("content://com.elrotro.appstore.lo.provider/update_class/init"), contentValues, "uid = ? AND u_cls_id = ?", new String[]{newClsRecord.get("uid"), newClsRecord.get("u_cls_id")});
							}
						} else {
							//如果没数据插入
							String[] columns = query.getColumnNames();
							ContentValues contentValues = new ContentValues();
							contentValues.put("is_need_sync", 0);
							for (String column : columns) {
								//如果本地的字段服务器都有,就放入
								if (newClsRecord.containsKey(column))
									contentValues.put(column, newClsRecord.get(column));
							}
							contentResolver.insert(Uri.parse("content://com.elrotro.appstore.lo.provider/update_class/init"), contentValues);
						}
						CursorUtil.close(query);
					}
				}
			}
		} finally {
			// Releases the last cursor if an exception left the loop before its own close ran.
			CursorUtil.close(query);
		}
	}

	/**
	 * Failures such as no activity to handle the URL are caught and only logged, so the caller
	 * gets no signal.
	 */
	@Override
	public void openBrowser(String url) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			((AndroidLauncher) Gdx.app).startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing without a logged-in user or with an empty uid. Otherwise it starts GameActivity
	 * with the uid, the class id, and the classes folder under the external files directory.
	 */
	@Override
	public void startGame(final String classId) {
		UserInfo userInfo = UserInfo.get();
		if (userInfo == null) return;
		final String uid = userInfo.getUid();
		if (TextUtils.isEmpty(uid)) return;
		final Intent intent = new Intent(activity, GameActivity.class);
		intent.putExtra("uid", uid);
		// For example, a files directory of ".../files/" gives ".../files/classes/" with a
		// trailing separator.
		intent.putExtra("classPath", getFilesDirPath() + "classes" + File.separator);
		intent.putExtra("classId", classId);
		// The intent is built on the caller's thread but started on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Records one finished study session for a class, always as chapter "ch1", across five tables.
	 * It updates or inserts the chapter totals and then the class totals. It then appends a
	 * chapter record, a class record and a coin entry. startTime and System.currentTimeMillis()
	 * give the session length; learnTime feeds only the class unlock experience on the update
	 * path.
	 */
	@Override
	public void recordStudy(String uid, String clsId, long startTime, long learnTime) {
		// Captured once so the chapter and class totals use the same duration; the record rows
		// below read the clock again for their end times.
		long endTime = System.currentTimeMillis();
		ContentResolver contentResolver = MGardenApplication.instance.getContentResolver();
		Cursor query = null;
		//完成章节,1.update_ch相加或者插入,2.update_class相加或者插入
		try {
			ContentValues contentValues = new ContentValues();
			int coinCanGet = 0;
			// The cursor is used without a null check, unlike syncRecords.
			query = contentResolver.query(Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch"), null, "uid=? AND u_cls_id = ? AND u_ch_id = ?", new String[]{uid, clsId,"ch1"}, null);
			if (query.moveToNext()) {
				//取出数据
				contentValues.put("u_ch_total_times",query.getInt(query.getColumnIndex("u_ch_total_times")) + 1);
				// Duration is added in milliseconds, e.g. a stored 60000 plus a 30000 ms session
				// stores 90000.
				contentValues.put("u_ch_total_time",query.getInt(query.getColumnIndex("u_ch_total_time")) + (endTime-startTime));
				int storedChCoinCanGet = query.getInt(query.getColumnIndex("u_ch_coin_can_get"));
				// Each replay gives 90% of the previous reward, truncated, with a floor of 3. For
				// example, 20 becomes 18, and 3 becomes (int)2.7 = 2 and is raised back to 3.
				contentValues.put("u_ch_coin_can_get", Math.max((int) (storedChCoinCanGet * 0.9f), 3));
				// Kept so the rec_ch and ch_coin rows below use the same reward just stored.
				coinCanGet = contentValues.getAsInteger("u_ch_coin_can_get");
				//update
				contentResolver.update(Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch"), contentValues, "uid=? AND u_cls_id = ? AND u_ch_id = ?", new String[]{uid, clsId,"ch1"});
			} else {
				// A first session inserts a completed chapter with top score 100 and a reward of
				// max((int)(100*0.9), 3) = 90.
				contentValues.put("uid", uid);
				contentValues.put("u_cls_id", clsId);
				contentValues.put("u_ch_id", "ch1");

				contentValues.put("uid", uid);
				contentValues.put("u_ch_is_comp", 1);//默认为1
				contentValues.put("u_ch_score_highest", 100);//默认为100
				contentValues.put("u_ch_coin_can_get", Math.max((int) (100 * 0.9f), 3));
				coinCanGet = contentValues.getAsInteger("u_ch_coin_can_get");
				contentValues.put("u_ch_total_times", 1);
				contentValues.put("u_ch_total_time", endTime - startTime);
				//insert
				contentResolver.insert(Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch"), contentValues);
			}
			// Closing the chapter cursor and clearing the values lets both be reused for the class
			// table.
			CursorUtil.close(query);
			contentValues.clear();

			// Class totals follow the same update-or-insert pattern as the chapter totals.
			query = contentResolver.query(Uri.parse("content://com.elrotro.appstore.lo.provider/update_class"), null, "uid=? AND u_cls_id = ?", new String[]{uid, clsId}, null);
			if (query.moveToNext()) {
				//取出数据,更新数据
				contentValues.put("u_cls_total_times", query.getInt(query.getColumnIndex("u_cls_total_times")) + 1);
				contentValues.put("u_cls_total_time", endTime - startTime + query.getInt(query.getColumnIndex("u_cls_total_time")));
				int storedClsCoinCanGet = query.getInt(query.getColumnIndex("u_cls_coin_can_get"));
				contentValues.put("u_cls_coin_can_get", Math.max((int) (storedClsCoinCanGet * 0.9f), 3));
				int totalTimes = contentValues.getAsInteger("u_cls_total_times");
				// On the update path, experience is 50 per session plus 1000, plus 10 per minute
				// of learnTime, capped at 2500. For example, 3 sessions and learnTime 600000 ms
				// (10 minutes) give 150 + 1000 + 100 = 1250.
				int unlockExp = Math.min((int) (totalTimes * 50 + 1000 + 10 * (learnTime / 60f / 1000f)), 2500);
				contentValues.put("u_cls_unlock_exp",unlockExp);
				contentValues.put("u_cls_max_exp",3200);
				contentValues.put("u_cls_is_comp",1);
				contentValues.put("u_cls_current_total_exp",unlockExp);
				// u_cls_id is also written into the values, along with the where-clause match.
				contentValues.put("u_cls_id",clsId);
				contentResolver.update(Uri.parse("content://com.elrotro.appstore.lo.provider/update_class"), contentValues, "uid = ? AND u_cls_id = ?", new String[]{uid, clsId});
			} else {
				//插入新数据
				contentValues.put("uid", uid);
				contentValues.put("u_cls_id", clsId);

				contentValues.put("u_cls_is_comp", 1);
				contentValues.put("u_cls_score_avg", 100);
				// On the insert path the first session counts as 1 and the reward starts at 90, as
				// for chapters.
				contentValues.put("u_cls_total_times", 1);
				contentValues.put("u_cls_total_time", endTime - startTime);
				contentValues.put("u_cls_coin_can_get", Math.max((int) (100 * 0.9f), 3));
				int totalTimes = contentValues.getAsInteger("u_cls_total_times");
				int exp = (int) (totalTimes * 50 + 1000 + 10 * (Long) contentValues.get("u_cls_total_time") / 1000L / 60L);
				// Only u_cls_unlock_exp is capped at 2500; u_cls_current_total_exp below gets the
				// raw value.
				if(exp<=2500) {
					contentValues.put("u_cls_unlock_exp",exp);
				} else {
					contentValues.put("u_cls_unlock_exp",2500);
				}
				contentValues.put("u_cls_max_exp",3200);
				contentValues.put("u_cls_current_total_exp",exp);
				contentResolver.insert(Uri.parse("content://com.elrotro.appstore.lo.provider/update_class"), contentValues);
			}
			CursorUtil.close(query);
			contentValues.clear();

			// Appends a per-session chapter record with fixed score 100, zero wrong answers and
			// the reward computed above.
			contentValues.put("uid",uid);
			contentValues.put("u_cls_id",clsId);
			contentValues.put("u_ch_id","ch1");
			contentValues.put("u_be_start_time",startTime);
			contentValues.put("u_be_end_time",System.currentTimeMillis());
			// Always written as 0 for sessions recorded here.
			contentValues.put("u_be_ch_is_exist",0);
			contentValues.put("u_ch_score",100);
			contentValues.put("u_ch_wrong_times",0);
			contentValues.put("u_ch_coin",coinCanGet);
			contentResolver.insert(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_ch"), contentValues);
			contentValues.clear();

			// Appends a per-session class record with the session length in milliseconds.
			contentValues.put("uid",uid);
			contentValues.put("u_cls_id",clsId);

			contentValues.put("u_be_start_time",startTime);
			contentValues.put("u_be_end_time",System.currentTimeMillis());
			contentValues.put("u_cls_study_time",endTime - startTime );
			contentResolver.insert(Uri.parse("content://com.elrotro.appstore.lo.provider/rec_class"), contentValues);
			contentValues.clear();

			contentValues.put("uid",uid);
			contentValues.put("u_cls_id",clsId);
			contentValues.put("u_ch_id","ch1");
			contentValues.put("u_time",System.currentTimeMillis());
			// Stores the step between the previous and current reward: coinCanGet/0.9 -
			// coinCanGet, at least 3. For example, 90 gives 100 - 90 = 10, and 18 gives 20 - 18 =
			// 2, which is raised to 3.
			contentValues.put("u_ch_coin", Math.max((int)(coinCanGet/0.9f-coinCanGet),3));
			contentResolver.insert(Uri.parse("content://com.elrotro.appstore.lo.provider/ch_coin"),contentValues);
		} finally {
			CursorUtil.close(query);
		}
	}


	/**
	 * Collects every update_class and update_ch row for a uid into a map with the keys "cls" and
	 * "chs". Each row becomes a column-to-string map. Both keys are always present, holding empty
	 * lists when nothing matches or a query returns null.
	 */
	@Override
	public Map<String, List<Map<String, String>>> queryUpdateData(String uid) {
		ContentResolver contentResolver = MGardenApplication.instance.getContentResolver();
		Cursor query = null;
		// Capacity 2 matches the two keys put into it.
		Map<String, List<Map<String, String>>> map = new HashMap<>(2);
		List<Map<String, String>> updateClsList;
		List<Map<String, String>> updateChList;

		try {
			updateClsList = new LinkedList<>();
			// The list is registered before it is filled, so the key exists even if the query
			// fails.
			map.put("cls", updateClsList);
			query = contentResolver.query(Uri.parse("content://com.elrotro.appstore.lo.provider/update_class"), null, "uid = ?", new String[]{uid}, null);
			if (query != null) {
				String[] cols = query.getColumnNames();

				while (query.moveToNext()) {
					// Every value is read as a string, whatever the column type; empty or null
					// values are left out, so consumers must treat a missing key as empty.
					Map<String, String> ucMaps = new HashMap<>(cols.length);
					updateClsList.add(ucMaps);
					for (String col : cols) {
						String val = query.getString(query.getColumnIndex(col));
						if (!TextUtils.isEmpty(val)) {
							ucMaps.put(col, val);
						}
					}
				}
				// Closed before the variable is reused for the chapter query; the finally block
				// handles an early exception.
				CursorUtil.close(query);
			}

			updateChList = new LinkedList<>();
			map.put("chs", updateChList);
			query = contentResolver.query(Uri.parse("content://com.elrotro.appstore.lo.provider/update_ch"), null, "uid = ?", new String[]{uid}, null);
			if (query != null) {
				String[] cols = query.getColumnNames();
				while (query.moveToNext()) {
					Map<String, String> ucMaps = new HashMap<>(cols.length);
					updateChList.add(ucMaps);
					for (String col : cols) {
						String val = query.getString(query.getColumnIndex(col));
						if (!TextUtils.isEmpty(val)) {
							ucMaps.put(col, val);
						}
					}
				}
				CursorUtil.close(query);
			}
		} finally {
			CursorUtil.close(query);
		}
		return map;
	}

	@Override
	public void dispose() {
	}

	/**
	 * Reads the system-wide brightness setting, 0 to 255. If the setting is missing, it returns 0.
	 * The Application argument is not used.
	 */
	@Override
	public int getScreenBrightness(Application application) {
		ContentResolver contentResolver = MGardenApplication.instance.getContentResolver();
		int screenBrightness = 0;
		try {
			screenBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException ignore) {

		}
		return screenBrightness;
	}

	/**
	 * Changes only this window's brightness, not the system setting, and must run on the UI
	 * thread.
	 */
	@Override
	public void setScreenBrightness(final Application application, final int value) {
		((AndroidApplication) Gdx.app).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WindowManager.LayoutParams lp = ((AndroidApplication) Gdx.app).getWindow().getAttributes();
				// Maps the 0–255 system scale to the window's 0–1 range; for example, 128 gives
				// about 0.502.
				lp.screenBrightness = value / 255f;
				((AndroidApplication) Gdx.app).getWindow().setAttributes(lp);
			}
		});
	}

	/**
	 * Opens the system package installer for the given file from the current activity.
	 */
	@Override
	public void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);

		if (Build.VERSION.SDK_INT > 23) {
			Uri contentUri = FileProvider.getUriForFile(MGardenApplication.instance, "com.elrotro.appstore.lo.fileProvider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		}

		activity.startActivity(intent);
	}

	/**
	 * Runs the update SDK's check on the UI thread and shows a dialog when an update exists. force
	 * only controls the progress and "already latest" toasts, so silent background checks show
	 * nothing when up to date. Exceptions from the SDK are swallowed.
	 */
	@Override
	public void checkUpdate(final Application application, final boolean force) {
		// Needs an Activity both for runOnUiThread and as the dialog context; other callers get no
		// check at all.
		if (application == null || !(application instanceof Activity)) return;
		((Activity) application).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (force) ToastUtils.show("检查版本更新...");
				try {
					AIUpdateSDK.updateCheck((Context) application, new CheckUpdateCallback() {
						@Override
						public void onCheckUpdateCallback(final UpdateInfo updateInfo) {
							if (updateInfo != null) {
								AlertDialog.Builder updateDialog = new AlertDialog.Builder((Context) application, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
								// The title shows the version and the size formatted by
								// FormatUtils; the change log is rendered as HTML.
								AlertDialog.Builder builder = updateDialog.setTitle("升级通知[" + updateInfo.getVersion() + ", " + FormatUtils.formatSize(updateInfo.getSize()) + "]")
										.setMessage(Html.fromHtml(updateInfo.getChangeLog()))
										.setPositiveButton("智能升级", null)
										.setCancelable(!updateInfo.isForceUpdate())
										.setOnKeyListener(new DialogInterface.OnKeyListener() {
											@Override
											public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
												// Consumes the back key in every case, so back never
												// closes the dialog; a forced update can't be
												// dismissed at all, and an optional one only through
												// the negative button.
												return keyCode == KeyEvent.KEYCODE_BACK;
											}
										});
								// The "later" button exists only for optional updates.
								if (!updateInfo.isForceUpdate()) {
									builder.setNegativeButton("暂不升级", null);
								}
								// The positive button's handler is replaced after show(). Because
								// setPositiveButton was given null, the default click would only
								// dismiss. The replaced handler starts the download and leaves the
								// dialog open, so a forced update stays on screen.
								AlertDialog ad = builder.show();
								Button positive = ad.getButton(Dialog.BUTTON_POSITIVE);
								positive.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										AIUpdateSDK.updateDownload((Context) application);
									}
								});
							} else {
								// Shown only for user-started checks.
								if (force) ToastUtils.show("已是最新版本，无需更新");
							}
						}
					});
				} catch (Exception ignore) {
				}

			}
		});
	}

	@Override
	public boolean checkStorageState(Application application) {
		return DeviceUtils.checkStorageState(MGardenApplication.instance);
	}

	/**
	 * True only when the stored preload flag is set and a network is available; either one alone
	 * is not enough.
	 */
	@Override
	public boolean isH5PreloadReady(Application application) {
		return SpUtils.get(MGardenApplication.instance, "SP_IS_H5_PRELOAD_OK", false) && NetworkUtils.isNetworkAvailable(MGardenApplication.instance);
	}

	/**
	 * Checks only the active network, so a connected Wi-Fi that isn't the active network reports
	 * false.
	 */
	@Override
	public boolean isWifiConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo mWifi = connectivityManager.getActiveNetworkInfo();
			return mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI && mWifi.getState() == NetworkInfo.State.CONNECTED;
		}
		return false;
	}

	/**
	 * Returns free space on primary external storage in whole MiB, truncated by the 1048576-byte
	 * divisor; for example, 5,242,880,000 bytes gives 5000.
	 */
	@Override
	public int getAvailableStorageMb() {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		int availableMegs;
		// getAvailableBytes exists only from API 18; older devices multiply block count by block
		// size instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			availableMegs = (int) (statFs.getAvailableBytes() / 1048576L);
		} else {
			long blockSize = statFs.getBlockSize();
			@SuppressWarnings("deprecation")
			long availableBlocks = statFs.getAvailableBlocks();
			availableMegs = (int) (availableBlocks * blockSize / 1048576L);
		}
		return availableMegs;
	}

	/**
	 * Shows a native date picker and reports the result to the engine listener. It parses and
	 * returns dates in the same year-month-day format with Chinese unit characters, so the game
	 * can pass its own label back in. Cancel and back-press both call canceled().
	 */
	@Override
	public void showDatePicker(final String title, final String currentDateString, final Input.TextInputListener listener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
				dialogBuilder.setTitle(title);
				final DatePicker datePicker = new DatePicker(activity);
				// The input must match this pattern exactly, digits followed by the Chinese year,
				// month and day characters; anything else falls back to the defaults below.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
				// Fallback values used when parsing fails; m is a zero-based Calendar month.
				int y = 2016, m = 1, d = 1;
				try {
					Date date = sdf.parse(currentDateString);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					y = calendar.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based, matching what DatePicker.init expects, so no
					// adjustment is needed here.
					m = calendar.get(Calendar.MONTH);
					d = calendar.get(Calendar.DAY_OF_MONTH);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A null listener means no callbacks while the user scrolls; only the dialog
				// buttons report.
				datePicker.init(y, m, d, null);
				dialogBuilder.setView(datePicker);
				dialogBuilder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Listener calls are posted to the engine thread because game code is not
						// thread-safe with the UI thread.
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								// Adds 1 to the zero-based month and writes no leading zeros, so
								// output can differ in padding from the parsed input while still
								// parsing back the same way.
								listener.input(datePicker.getYear() + "年" + (datePicker.getMonth() + 1) + "月" + datePicker.getDayOfMonth() + "日");
							}
						});
					}
				});
				dialogBuilder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								listener.canceled();
							}
						});
					}
				});

				// Covers back-press and outside taps, which don't go through the negative button.
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								listener.canceled();
							}
						});
					}
				});
				dialogBuilder.show();
			}
		});
	}

	/**
	 * Succeeds only when the engine application is the AndroidLauncher activity; it then hands the
	 * callback over on the UI thread and returns true before that has run.
	 */
	@Override
	public boolean launchLauncher(final Application application, final LauncherCallback launcherCallback) {
		if (application == null || !(application instanceof AndroidLauncher)) {
			return false;
		}
		((AndroidLauncher) application).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((AndroidLauncher) application).setLauncherCallback(launcherCallback);
			}
		});
		return true;
	}

	/**
	 * Starts another activity through a custom action; the true result means only that the start
	 * was scheduled, not that a handler exists.
	 */
	@Override
	public boolean launchStoryApp(final Application application) {
		if (application == null || !(application instanceof Activity)) {
			return false;
		}
		((Activity) application).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setAction("com.elrotro.story.launcher");
				// SINGLE_TOP reuses the target if it is already on top of the stack instead of
				// stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				((Activity) application).startActivity(intent);
			}
		});
		return true;
	}

	@Override
	public boolean requestPermissions(final Application application) {
		// Only asked once: requests the listed runtime permissions the app declares but has not been granted
		if (application != null && application instanceof Activity && !SpUtils.get(MGardenApplication.instance, "isFirstPermission", false)) {
			// The flag is saved before the request runs, so even if the request never reaches the
			// user it won't be tried again.
			SpUtils.put(MGardenApplication.instance, "isFirstPermission", true);
			((Activity) application).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Runtime permissions exist only from Android 6.0; earlier versions grant them
					// at install, so nothing is requested.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						HashSet<String> declared = new HashSet<>();
						try {
							for (String permission : MGardenApplication.instance.getPackageManager()
									.getPackageInfo("com.elrotro.appstore.lo", PackageManager.GET_PERMISSIONS).requestedPermissions) {
								// Only manifest permissions that PermissionHelper lists as runtime
								// ones are considered; normal permissions need no request.
								if (PermissionHelper.RUNTIME_PERMISSIONS.contains(permission)) {
									declared.add(permission);
								}
							}
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						HashSet<String> notGranted = new HashSet<>();
						for (String permission : declared) {
							// Already granted permissions are dropped so the system dialog lists
							// only what is missing.
							if (ContextCompat.checkSelfPermission(MGardenApplication.instance, permission) != PackageManager.PERMISSION_GRANTED) {
								notGranted.add(permission);
							}
						}
						if (notGranted.size() > 0) {
							Object[] objects = notGranted.toArray();
							String[] permissions = new String[objects.length];
							// Copies the set into the String[] that requestPermissions needs.
							for (int i = 0; i < objects.length; i++) {
								permissions[i] = "" + objects[i];
							}
							// Request code 1; the answer arrives in the activity's
							// onRequestPermissionsResult, not here.
							ActivityCompat.requestPermissions((Activity) application, permissions, 1);
						}
					}
				}
			});
		}
		// Returns true whether or not anything was requested.
		return true;
	}

	/**
	 * Clears stored QQ and WeChat authorisation when it is valid, then asks the launcher to log
	 * out. That last step runs only when the application is the AndroidLauncher and storage is
	 * ready.
	 */
	@Override
	public boolean logoutThirdParty(final Application application) {
		Platform qqPlat = ShareSDK.getPlatform(QQ.NAME);
		if (qqPlat != null && qqPlat.isAuthValid()) {
			qqPlat.removeAccount(true);
		}

		Platform wechatPlat = ShareSDK.getPlatform(Wechat.NAME);
		if (wechatPlat != null && wechatPlat.isAuthValid()) {
			wechatPlat.removeAccount(true);
		}

		if (application != null && application instanceof AndroidLauncher && AppBridge.this.isStorageReady(application)) {
			((AndroidLauncher) application).logout();
		}

		return true;
	}

	@Override
	public String getPackageName() {
		return "com.elrotro.appstore.lo";
	}

	/**
	 * Never returns null: a missing channel becomes an empty string.
	 */
	@Override
	public String getChannel() {
		return TextUtils.isEmpty(channel) ? "" : channel;
	}

	/**
	 * Sends a custom analytics event through the Umeng agent, with optional string parameters.
	 */
	@Override
	public void trackEvent(final Application application, final String eventId, final Map<String, String> params) {
		if (application == null || !(application instanceof Activity)) return;
		// Null or empty event ids are dropped rather than sent.
		if (eventId == null || eventId.length() == 0) return;
		if (params != null) {
			MobclickAgent.onEvent((Activity) application, eventId, params);
		} else {
			MobclickAgent.onEvent((Activity) application, eventId);
		}
	}

	/**
	 * Stores the uid and token in shared preferences under fixed keys; userInfo must not be null.
	 */
	@Override
	public void saveUserInfo(UserInfo userInfo) {
		SpUtils.put(MGardenApplication.instance, "SP_UID_KEY", userInfo.getUid());
		SpUtils.put(MGardenApplication.instance, "SP_TOKEN_KEY", userInfo.getToken());
	}

	/**
	 * Opens an arbitrary URL in the in-app message web view on the UI thread.
	 */
	@Override
	public void openUrl(final Application application, final String url) {
		if (application == null || !(application instanceof Activity)) return;
		((Activity) application).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Uri target = Uri.parse(url);
					// Compares hosts case-insensitively; a URL without a host never matches.
					String serverHost = Uri.parse(getServerUrl()).getHost();
					// The uid and token are added only for links to the app's own server host;
					// URLs on other hosts are opened unchanged.
					if (serverHost != null && serverHost.equalsIgnoreCase(target.getHost())) {
						target = AppBridge.this.appendCommonParams(target);
					}
					// Parse or start failures are only logged.
					MessageCenterActivity.start((Activity) application, target.toString(), MessageCenterActivity.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Opens one of two course-center pages with the common parameters; pageId "1" and "2" are
	 * compared case-insensitively, and any other id does nothing.
	 */
	@Override
	public void openCourseCenter(final Application application, String pageId) {
		if (application == null || !(application instanceof Activity)) return;
		if (pageId.equalsIgnoreCase("1")) {
			((Activity) application).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Uri uri = Uri.parse("http://www.garden.example/market/CourseCenter/CourseHome.html");
					Uri appendedUri = AppBridge.this.appendCommonParams(uri);
					if (appendedUri != null) {
						CourseCenterActivity.start((Activity) application, appendedUri.toString(), CourseCenterActivity.class);
					}
				}
			});
		} else if (pageId.equalsIgnoreCase("2")) {
			((Activity) application).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Uri uri = Uri.parse("http://www.garden.example/market/CourseCenter/CourseCenter.html");
					Uri appendedUri = AppBridge.this.appendCommonParams(uri);
					if (appendedUri != null) {
						CourseCenterActivity.start((Activity) application, appendedUri.toString(), CourseCenterActivity.class);
					}
				}
			});
		}
	}

	/**
	 * Opens the message page with the common parameters in the message web view.
	 */
	@Override
	public void openMessageCenter(final Application application) {
		if (application == null || !(application instanceof Activity)) return;
		((Activity) application).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Uri uri = Uri.parse("http://www.garden.example/market/CourseCenter/MessageCenter.html");

				Uri appendedUri = AppBridge.this.appendCommonParams(uri);
				if (appendedUri != null) {
					MessageCenterActivity.start((Activity) application, appendedUri.toString(), MessageCenterActivity.class);
				}
			}
		});
	}

	@Override
	public void openFavorableCourses(final Application application) {
		if (application == null || !(application instanceof Activity)) return;
		((Activity) application).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Uri uri = Uri.parse("http://www.garden.example/market/CourseCenter/html/favorable.html");

				Uri appendedUri = AppBridge.this.appendCommonParams(uri);
				if (appendedUri != null) {
					CourseCenterActivity.start((Activity) application, appendedUri.toString(), CourseCenterActivity.class);
				}
			}
		});
	}

	/**
	 * Opens the journal page only when the user has both a uid and a token. Unlike the other
	 * pages, only uid is appended, and the page is opened without refresh.
	 */
	@Override
	public void openJournal(final Application application) {
		if (application == null || !(application instanceof Activity)) return;
		((Activity) application).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Uri uri = Uri.parse("http://www.garden.example/das/journal/journal.html");

				// If either value is empty, nothing is opened and the caller is not told.
				if (UserInfo.get() != null && !TextUtils.isEmpty(UserInfo.get().getToken()) && !TextUtils.isEmpty(UserInfo.get().getUid())) {
					Uri appendedUri = uri.buildUpon()
							.appendQueryParameter("uid", UserInfo.get().getUid())
							.build();
					if (appendedUri != null) {
						MessageCenterActivity.startWithRefresh((Activity) application, appendedUri.toString(), MessageCenterActivity.class, false);
					}
				}
			}
		});
	}

	/**
	 * Opens the WeChat guide page with the common parameters.
	 */
	@Override
	public void openWeixinGuide(final Application application) {
		if (application == null || !(application instanceof Activity)) return;
		((Activity) application).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Uri uri = Uri.parse("http://www.garden.example/market/CourseCenter/html/weixin.html");
				Uri appendedUri = AppBridge.this.appendCommonParams(uri);
				if (appendedUri != null) {
					MessageCenterActivity.start((Activity) application, appendedUri.toString(), MessageCenterActivity.class);
				}
			}
		});

	}

	/**
	 * Opens the coupon page with the common parameters in the message web view.
	 */
	@Override
	public void openCoupon(final Application application) {
		if (application == null || !(application instanceof Activity)) return;
		((Activity) application).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Uri uri = Uri.parse("http://www.garden.example/market/CourseCenter/html/coupon.html");
				Uri appendedUri = AppBridge.this.appendCommonParams(uri);
				if (appendedUri != null) {
					MessageCenterActivity.start((Activity) application, appendedUri.toString(), MessageCenterActivity.class);
				}
			}
		});

	}

	/**
	 * Starts a WeChat login through ShareSDK on the UI thread. Outcomes are reported only through
	 * toasts and logs, and the return value is true in every case.
	 */
	@Override
	public boolean loginWechat(final Application application) {
		if (application == null || !(application instanceof Activity)) return true;

		((Activity) application).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The WeChat API client is built with the app id from DeviceUtils and is used only
				// for the two checks below.
				IWXAPI wxapi = WXAPIFactory.createWXAPI(activity, DeviceUtils.getWxAppId(MGardenApplication.instance));
				if (!wxapi.isWXAppInstalled()) {
					ToastUtils.show("登录失败：未安装微信");
				} else if (wxapi.getWXAppSupportAPI() < 570425345) {
					ToastUtils.show("登录失败：当前微信版本不支持第三方登录");
				} else {
					Platform wechatPlat = ShareSDK.getPlatform(Wechat.NAME);
					// The listener is set on the shared platform object, so it replaces any
					// listener an earlier call registered.
					wechatPlat.setPlatformActionListener(new PlatformActionListener() {
						@Override
						public void onCancel(Platform platform, int i) {
							ToastUtils.show("取消登录");
						}

						@Override
						public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
							// A successful login is only logged here; the user data in hashMap is
							// not stored or passed on by this method.
							Logger.i("微信登录--->" + hashMap);
						}

						@Override
						public void onError(Platform platform, int i, Throwable throwable) {
							ToastUtils.show("登录失败：" + throwable.getMessage());
						}
					});
					// A null argument asks for the current user's own profile, which triggers
					// authorisation when none is held.
					wechatPlat.showUser(null);
				}
			}
		});

		return true;
	}

}
