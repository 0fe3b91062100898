/*
 * Polls the server for a prize popup at most once per ten minutes and caches its image locally.
 * checkPopup calls requestPopup once nextPopupTime has passed; a successful response tags the
 * PrizeBean with the stored uid and hands it to downloadPrizeImage. That method saves the image
 * under the class path base, sets the bean's saveImgPath and notifies Observers with the bean.
 */
package com.elrotro.mgarden.utils.classcache;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.elrotro.mgarden.data.PrizeBean;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;
import com.elrotro.mgarden.utils.storage.StorageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.UUID;

public class PrizePopupManager extends Observable {

	static PrizePopupManager instance = new PrizePopupManager();

	public static PrizePopupManager getInstance() {
		return instance;
	}

	private PrizePopupManager() {
	}

	/**
	 * It starts at class-load time, so the first checkPopup requests at once; only a successful
	 * response moves it forward, so failed requests are retried on the next check.
	 */
	public static long nextPopupTime = System.currentTimeMillis();

	/**
	 * The download runs on AppServices.executor; non-200 responses, failures and cancellations end
	 * silently without notifying observers.
	 */
	void downloadPrizeImage(final PrizeBean prize) {
		if (prize == null)
			return;
		AppServices.executor.execute(new Runnable() {
			@Override
			public void run() {
				Net.HttpRequest httpGet = new Net.HttpRequest(Net.HttpMethods.GET);
				httpGet.setUrl(prize.getImgUrl());
				httpGet.setFollowRedirects(true);
				httpGet.setTimeOut(60 * 1000);
				AppServices.net.sendHttpRequest(httpGet, new Net.HttpResponseListener() {
					@Override
					public void handleHttpResponse(Net.HttpResponse httpResponse) {
						InputStream inputStream = null;
						FileOutputStream outputStream = null;
						if (httpResponse.getStatus().getStatusCode() == HttpURLConnection.HTTP_OK) {
							try {
								inputStream = httpResponse.getResultAsStream();
								// A name-based UUID of the URL bytes with dashes removed gives 32
								// hex characters, so the same URL always maps to the same file,
								// and a later response for it skips writing and reuses the saved
								// copy.
								String fileName = UUID.nameUUIDFromBytes(prize.getImgUrl().getBytes()) + "";
								fileName = fileName.replaceAll("-", "");
								File file = new File(StorageManager.getInstance().getPlatform().getClassPathBase() + "prize" + File.separator + fileName);
								if (!file.exists()) {
									File tempFile = new File(StorageManager.getInstance().getPlatform().getClassPathBase() + "prize" + File.separator + fileName + "_temp");
									if (!tempFile.getParentFile().exists()) {
										tempFile.getParentFile().mkdirs();
									}
									// Writing to a "_temp" file and then renaming it means the
									// final name appears only with complete content; if the rename
									// fails, observers are not notified.
									outputStream = new FileOutputStream(tempFile);
									byte[] buffer = new byte[2048];
									int len = 0;
									while ((len = inputStream.read(buffer)) != -1) {
										outputStream.write(buffer, 0, len);
									}
									outputStream.flush();
									// The stream is closed before the rename and set to null so
									// the finally block does not close it a second time.
									outputStream.close();
									outputStream = null;
									if (tempFile.renameTo(file)) {
										prize.setSaveImgPath(file.getAbsolutePath());
										setChanged();
										notifyObservers(prize);
									}
								} else {
									prize.setSaveImgPath(file.getAbsolutePath());
									setChanged();
									notifyObservers(prize);
								}

							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								if (inputStream != null) {
									try {
										inputStream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								if (outputStream != null) {
									try {
										outputStream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}

					@Override
					public void failed(Throwable t) {
					}

					@Override
					public void cancelled() {
					}
				});
			}
		});

	}

	void requestPopup() {
		Preferences preferences = Gdx.app.getPreferences("user");
		final Map<String, String> params = new HashMap<String, String>();
		// Credentials come from the "user" preferences and fall back to empty strings when absent.
		params.put("uid", preferences.getString("uid", ""));
		params.put("token", preferences.getString("token", ""));
		params.put("actionId", "4");
		NetClient.doPostBackground("myt_file/gameAction_getPopupWindow.do", params, new NetClient.NetCallback<PrizeBean>() {

			@Override
			public void success(PrizeBean result) {
				result.setUid(params.get("uid"));
				// The image download is queued first, and then nextPopupTime moves 600000 ms (10 *
				// 60 * 1000) ahead, so checks in between return early.
				downloadPrizeImage(result);
				// 每隔10分钟检查1次新的弹窗
				nextPopupTime = System.currentTimeMillis() + 10 * 60 * 1000;
			}

			@Override
			public void fail(NetResult result) {

			}
		});
	}

	/**
	 * 请求弹窗接口并把弹窗图片下载到本地，成功后10分钟内不再请求
	 */
	public void checkPopup() {
		// 是否到检查时间点
		if (System.currentTimeMillis() < nextPopupTime) {
			return;
		}
		requestPopup();
	}

}
