/*
 * Asks the server for loading-page settings, stores the show flag, display times and activity info
 * in AppPreferences, and downloads up to three images (background, ad, brand). Each image is saved
 * in the storage directory under its MD5 string as the file name. Each download runs on its own
 * thread. It is skipped when that file already exists with the recorded name and length. After a
 * fresh download it records the new name and length, marks first show, and deletes the previous
 * file.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingPageChecker {

	Activity activity;

	/**
	 * Only sends the request; all the work happens in the response listener.
	 */
	public void start() {
		requestLoadingPage();
	}

	private void requestLoadingPage() {
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.apiBaseUrl + "/get_app_loading_page/")
				.putParam("platform", "a")
				.putParam(
						"device_pixel",
						ObtezoUtils.getScreenWidth() + "x"
								+ ObtezoUtils.getScreenHeight())
				.setListeners(new ResponseListener<String>() {

					@Override
					public void onResponse(String response) {
						int status = ResponseDecoder.getFirstStatus(response);
						try {
							// Only status 0 proceeds; the response is then read as a JSON array
							// whose element 1 is the settings object and element 2 the activity
							// info.
							if (status == 0) {
								JSONArray array = new JSONArray(response);
								if (array.length() >= 2) {
									JSONObject object = new JSONObject(
											array.getString(1));
									int type = object.getInt("page_type");
									AppLog.logDebug("CheckLoadingPage ",
											"type " + type);
									// Only type 1 enables the loading page; any other type
									// disables it and records that type under last_showing.
									if (type == 1) {

										AppPreferences
												.getInstance()
												.putBoolean("show_loading", true)
												.applyChanges();

										// Defaults are 2000 and 1000 when the server omits these
										// fields.
										long firstShowTime = object.optLong(
												"first_show_time", 2000);
										long nextShowTime = object.optLong(
												"next_show_time", 1000);

										AppPreferences.getInstance()
												.putLong("loading_time_first",
														firstShowTime)
												.putLong("loading_time_next",
														nextShowTime)
												.applyChanges();

										//活动信息
										int show_activity = object.optInt("show_activity", 0);
										// Activity info is stored only when show_activity is 1 and
										// a third element exists; otherwise any earlier info is
										// removed.
										if (show_activity == 1 && array.length() >= 3) {
											String activity_info = array.getString(2);
											AppPreferences.getInstance()
													.putString("loading_activity_info", activity_info)
													.applyChanges();
										} else {
											if (AppPreferences.getInstance()
													.hasKey("loading_activity_info")) {
												AppPreferences.getInstance()
														.removeKey("loading_activity_info");
											}
										}

										// 背景图片
										String urlBG = object
												.getString("image_bg_url");
										String md5BG = object
												.getString("bg_md5");
										LoadingPageChecker.this.downloadLoadingImage(
												urlBG, md5BG,
												"SP_LOADINGPAGE_ADBG",
												"SP_LOADINGPAGE_ADBG_LENGTH");

										// 广告图片
										String urlAd = object
												.getString("image_ad_url");
										String md5AD = object
												.getString("ad_md5");
										LoadingPageChecker.this.downloadLoadingImage(
												urlAd, md5AD, "SP_LOADINGPAGE_AD",
												"SP_LOADINGPAGE_AD_LENGTH");

										// 公司广告标识
										String urlBrand = object
												.getString("image_brand_url");
										String md5Brand = object
												.getString("brand_md5");
										LoadingPageChecker.this.downloadLoadingImage(
												urlBrand, md5Brand,
												"SP_LOADINGPAGE_BRAND",
												"SP_LOADINGPAGE_BRAND_LENGTH");

									} else {
										AppPreferences.getInstance()
												.putBoolean("show_loading",
														false)
												.putInt("last_showing", type)
												.applyChanges();
									}
								}

							}
						} catch (JSONException e) {
							AppLog.logVerbose("CheckLoadingPage",
									"Check loading page error : " + e);
						}
					}
				}).build();
		NetworkManager.getInstance().addRequest(request);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	public void downloadLoadingImage(final String url, final String md5,
			final String imageName, final String length) {
		// Without a URL or MD5 there is nothing to name or fetch, so nothing happens.
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
			return;
		}
		AppLog.logDebug("CheckLoadingPage ", "Url " + url + " Md5 " + md5);
		Thread thread = new Thread() {
			public void run() {

				Context context = LeshangxueApplication.getGlobalContext();
				String rootdir = StorageUtils.getStorageDir(context);
				if (rootdir != null) {
					File md5file = new File(rootdir + File.separator + md5);
					// The MD5 string is used as a path, so a value that resolves outside rootdir,
					// e.g. "../x", ends the download.
					if (!isInsideDir(new File(rootdir), md5file)) {
						return;
					}
					String last_loading = AppPreferences.getInstance()
							.getString(imageName, "");
					long last_length = AppPreferences.getInstance().getLong(
							length, 0);
					AppLog.logDebug("CheckLoadingPage", "last_loading "
							+ last_loading + " last_length" + last_length);
					// Downloads again if the file is missing, the recorded MD5 differs, or the
					// file size differs from the recorded length.
					if (!md5file.exists() || !TextUtils.equals(md5, last_loading)
							|| md5file.length() != last_length) {
						InputStream is = null;
						OutputStream os = null;
						try {
							is = new URL(url).openConnection().getInputStream();
							File file = new File(rootdir);
							if (!file.exists()) {
								file.mkdirs();
							}
							os = new FileOutputStream(md5file);
							BufferedOutputStream bo = new BufferedOutputStream(
									os);
							BufferedInputStream bi = new BufferedInputStream(
									is);
							byte[] buffer = new byte[1024];
							int len = -1;
							while ((len = bi.read(buffer, 0, buffer.length)) != -1) {
								bo.write(buffer, 0, len);
							}
							bo.flush();
							bo.close();
							os.close();
							bi.close();
							is.close();
							// Recorded only after the streams are closed, so the stored length is
							// that of the complete file.
							AppPreferences
									.getInstance()
									.putString(imageName, md5)
									.putLong(length, md5file.length())
									.putBoolean("loading_is_first_show", true)
									.applyChanges();
							
							AppLog.logDebug("CheckLoadingPage", "iamgeName "
									+ imageName + " md5 " + md5 + " md5file "
									+ md5file.getAbsolutePath());
							File oldMD5 = new File(rootdir + File.separator
									+ last_loading);
							// The previous image is deleted only when it had a name, resolves
							// inside rootdir, exists and differs from the new one.
							if (!TextUtils.isEmpty(last_loading)
									&& isInsideDir(new File(rootdir), oldMD5)
									&& oldMD5.exists()
									&& !TextUtils.equals(last_loading, md5)) {
								oldMD5.delete();
							}
						} catch (MalformedURLException e) {
							 e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								if (is != null) {
									is.close();
								}
								if (os != null) {
									os.close();
								}
							} catch (Exception e) {
								AppLog.logVerbose("CheckLoadingPage",
										"IOException " + e);
							}
						}

					}
				}
			};
		};
		thread.start();
	}

	/**
	 * Canonical paths resolve ".." and symlinks. Appending the separator keeps "/data/app2" from
	 * matching base "/data/app". An IOException counts as outside, so the download is skipped.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
