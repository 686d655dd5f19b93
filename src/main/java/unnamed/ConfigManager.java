/*
 * Downloads XML config files over HTTP into the storage root on a background thread, then posts a
 * message to a Handler that parses the saved file with SAX into the registered ConfigBase objects.
 * A static AtomicInteger flag allows one download at a time. The flag is released either by the
 * download thread, when no parse was posted, or by the handler after loading. The Last-Modified
 * time of the latest response is held in a field and saved per file name in shared preferences
 * after loading. It is sent back as If-Modified-Since, so an unchanged file yields no body and the
 * saved copy is kept.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ConfigBase;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.cookie.Cookie;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigManager {

	/**
	 * Preferences file that holds one last-modified time per config file name.
	 */
	public final static String PREFS_NAME = "CONFIG_SP_";

	/**
	 * Used only as a prefix: the stored key is this plus "_" plus the file name, e.g.
	 * "LAST_MODIFIED_test.xml".
	 */
	public static final String KEY_LAST_MODIFIED = "LAST_MODIFIED";// 上次更新的时间，返回的时间毫秒数

	public static final String KEY_QUESTIONDETAIL = "QUESTIONDETAIL";

	// 白板
	public static final String KEY_WHITEBOARD = "WHITEBOARD";
	
	//个性化配置
	public static final String KEY_PERSONALITY = "PERSONALITY";
	
	//账户信息
	public static final String KEY_ACCOUNT = "ACCOUNT";

	private static final int MSG_LOAD_CONFIG = 3;
	/**
	 * 0 means idle, 1 means a download or its posted parse is in progress; being static, it is
	 * shared by every download call.
	 */
	private static AtomicInteger downloading = new AtomicInteger(0);

	/**
	 * The instance is created on the first getInstance call, and class initialization guarantees
	 * it is created once.
	 */
	static class SingletonHolder {
		static ConfigManager instance = new ConfigManager();
	}

	public static ConfigManager getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Keyed by upper-case root element name; the XML handler upper-cases tag names before lookup,
	 * so root tags match case-insensitively.
	 */
	private Map<String, ConfigBase> configs;
	/**
	 * Written by the download thread before the status is checked and read by loadConfigFile, so
	 * it always holds whatever the latest connection reported.
	 */
	private long lastModified = 0;

	/**
	 * Bound to the looper of the thread that first created the singleton; parsing runs there, and
	 * the download flag is cleared only after the file has been loaded.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOAD_CONFIG: {
				Bundle data = msg.getData();
				loadConfigFile(data.getString("path"), data.getString("fileName"));
				downloading.set(0);
				break;
			}
			}
		}
	};

	/**
	 * Only these two configs are registered, so getConfig returns null for the other KEY_ names
	 * and their XML sections are not treated as roots.
	 */
	public ConfigManager() {
		this.configs = new HashMap<String, ConfigBase>();
		this.configs.put(KEY_PERSONALITY, new ConfigBase(KEY_PERSONALITY,ConfigBase.Straterty.ROOT));
		this.configs.put(KEY_ACCOUNT,new ConfigBase(KEY_ACCOUNT, ConfigBase.Straterty.ROOT));
	}

	/**
	 * 读取本地的测试配置文件
	 */
	public void parseLocalTestConfig() {
		// Loads test.xml from the storage root without downloading; the personality download saves
		// to that same file name.
		Message msg = Message.obtain();
		msg.what = MSG_LOAD_CONFIG;
		Bundle bundle = new Bundle();
		bundle.putString("path", StorageUtils2.getRootDir().getPath());
		bundle.putString("fileName", "test.xml");
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * 获取配置，不存在时返回null
	 */
	public ConfigBase getConfig(String name) {
		if (configs.containsKey(name)) {
			return configs.get(name);
		}
		return null;
	}

	/**
	 * 下载个性化配置文件
	 */
	public void downloadPersonalityConfig() {
		String url=LeshangxueApplication.getGlobalContext().getString(R.string.config_personal_host)+"/image_search/get_app_personal_config/";
		String dir = StorageUtils2.getRootDir().getAbsolutePath();
		downloadConfig(url, dir,"test.xml");
	}
	/**
	 * 下载学币的配置文件
	 */
	public void downloadXuebiConfig(){
		
		String url=LeshangxueApplication.getGlobalContext().getString(R.string.config_file_host)+"/afanti/image/default/xuebi.xml";
		String dir = StorageUtils2.getRootDir().getAbsolutePath();
		downloadConfig(url, dir, "xuebi.xml");
	}

	/**
	 * 下载配置文件到指定目录，成功后交给handler解析
	 */
	public void downloadConfig(final String configUrl, final String dir,
			final String fileName) {
		new Thread() {
			public void run() {
				// getAndSet returns the previous value, so a second call made while a download is
				// running exits at once and its request is dropped, not queued.
				int isDownloading = downloading.getAndSet(1);
				if (isDownloading == 0) {
					boolean loadPosted = false;
					HttpURLConnection connection = null;
					try {
						URL url = new URL(configUrl);
						connection = (HttpURLConnection) url.openConnection();
						connection.setRequestProperty("User-Agent",
								UserAgentManager.getUserAgent());
						// Cookies are joined as "name=value; name=value"; with no cookies an empty
						// Cookie header is still set.
						List<Cookie> cookies = CookieManager2.getCookies();
						String cookieValue = "";
						if (cookies != null && !cookies.isEmpty()) {
							for (Cookie cookie : cookies) {
								if (!TextUtils.isEmpty(cookieValue)) {
									cookieValue = cookieValue + "; ";
								}
								String domain = cookie.getDomain();
								cookieValue = cookieValue + cookie.getName()
										+ "=" + cookie.getValue();
							}
						}
						connection.setRequestProperty("Cookie", cookieValue);
						// Sends 0 when this file has never been loaded.
						connection.setIfModifiedSince(LeshangxueApplication
								.getGlobalContext()
								.getSharedPreferences(PREFS_NAME,
										Context.MODE_PRIVATE)
								.getLong(KEY_LAST_MODIFIED + "_" + fileName, 0));
						lastModified = connection.getLastModified();
						int code = connection.getResponseCode();

						// 304时使用缓存中的内容
						if (code != 304 && code / 100 == 2) {
							try {
								DataInputStream in = new DataInputStream(
										connection.getInputStream());
								DataOutputStream out = new DataOutputStream(
										new FileOutputStream(new File(dir,
												fileName)));
								// Copies the body in 1 KB chunks, overwriting any earlier file of
								// the same name.
								int bufferSize = 1024;
								byte[] buffer = new byte[bufferSize];
								int length = 0;
								while ((length = in.read(buffer)) != -1) {
									out.write(buffer, 0, length);
								}
								in.close();
								out.close();
								Message msg = Message.obtain();
								msg.what = MSG_LOAD_CONFIG;
								Bundle bundle = new Bundle();
								bundle.putString("path", dir);
								bundle.putString("fileName", fileName);
								msg.setData(bundle);
								handler.sendMessage(msg);
								// From here the handler owns releasing the flag, after it has
								// parsed the file.
								loadPosted = true;
							} catch (IOException e) {
								 e.printStackTrace();
							}
						}
					} catch (MalformedURLException e) {
						 e.printStackTrace();
					} catch (IOException e) {
						 e.printStackTrace();
					}
					// 没有交给handler加载时，释放下载标记
					if (!loadPosted) {
						downloading.set(0);
					}
				}
			}
		}.start();
	}

	/**
	 * Parses the file only if it exists, but always records lastModified afterwards, even when the
	 * file is missing or parsing failed.
	 */
	public void loadConfigFile(String path,String fileName) {
		SharedPreferences config = LeshangxueApplication.getGlobalContext()
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();   
			File configFile = new File(path,fileName);
			if (configFile != null && configFile.exists()) {
				parser.parse(new FileInputStream(configFile),
						new ConfigXmlHandler());
			}
		} catch (Exception e) {
			 e.printStackTrace();
		}
		config.edit()
				.putLong(KEY_LAST_MODIFIED + "_" + fileName, lastModified)
				.commit();
	}

	/**
	 * 解析xml格式的配置字符串。
	 */
	public void parseConfigXml(String xml) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			parser.parse(new ByteArrayInputStream(xml.getBytes()),
					new ConfigXmlHandler());
		} catch (Exception e) {
			 e.printStackTrace();
		}
	}

	/**
	 * Expects a registered root element, e.g.
	 * <PERSONALITY><home><item><type>string</type><key>title</key><value>Hi</value></item></home></PERSONALITY>.
	 * Here "home" becomes currentTag, TYPE sets valueType 2, KEY builds "home_title", and VALUE
	 * calls putString("home_title", "Hi") on the PERSONALITY config.
	 */
	class ConfigXmlHandler extends DefaultHandler {
		private StringBuilder sb;
		private String currentKey = "";
		private String currentTag = "";
		// 记录当前处理的配置
		private ConfigBase currentConfig;
		// 0,boolean,1,int,2string,3long,4float
		private int valueType;
		private Map<String, String> pendingValues;

		/**
		 * Slot names not yet seen as child tags of the current activity element.
		 */
		Set<String> activityNames;

		/**
		 * These tags never change currentTag, so keys are prefixed by the enclosing section tag.
		 */
		public boolean isSkippedTag(String tag) {
			return tag.toUpperCase().equals("TYPE")
					|| tag.toUpperCase().equals("KEY")
					|| tag.toUpperCase().equals("VALUE")
					|| tag.toUpperCase().equals("ITEM");
		}

		/**
		 * 是否是活动item
		 */
		private boolean isActivityTag(String tag) {
			// An activity tag only counts inside the PERSONALITY config.
			return tag.toUpperCase().equals("ACTIVITY")
					&& currentConfig != null
					&& currentConfig.name.equals(KEY_PERSONALITY);
		}

		// 不加载外部实体
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Every external entity resolves to empty input, so nothing outside the document is
			// read.
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			sb = new StringBuilder();
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
			// Sent at the end of every parsed document, even when no registered config was
			// matched.
			sendPersonalityBroadcast();
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// Text may arrive in several chunks, so it is accumulated until the next element
			// boundary.
			sb.append(ch, start, length);
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// 1. 判断是否是配置项的根元素
			if (ConfigManager.this.getConfig(localName.toUpperCase()) != null) {
				this.currentConfig = ConfigManager.this
						.getConfig(localName.toUpperCase());
				currentTag = "";
			} else if (!isSkippedTag(localName)) {
				// 2. 如果当前tag是activity标签
				if (isActivityTag(localName)) {
					// Each activity element starts again with all five slot names.
					this.activityNames = new HashSet<String>();
					activityNames.add("one");
					activityNames.add("two");
					activityNames.add("three");
					activityNames.add("four");
					activityNames.add("five");
				}

				if (this.activityNames != null) {
					// Each child tag seen, e.g. <one>, removes its name, leaving only the missing
					// slots.
					activityNames.remove(localName);
				}

				currentTag = localName;
			}

			// Clearing here means that, at an end tag, sb holds only the text since the most
			// recent start tag.
			sb.setLength(0);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			// Type names match case-insensitively; an unknown type leaves valueType unchanged.
			if (localName.toUpperCase().equals("TYPE")) {
				if (sb.toString().toUpperCase().equals("BOOLEAN")) {
					this.valueType = 0;
				} else if (sb.toString().toUpperCase().equals("INT")) {
					this.valueType = 1;
				} else if (sb.toString().toUpperCase().equals("STRING")) {
					this.valueType = 2;
				} else if (sb.toString().toUpperCase().equals("LONG")) {
					this.valueType = 3;
				} else if (sb.toString().toUpperCase().equals("FLOAT")) {
					this.valueType = 4;
				}
			} else if (localName.toUpperCase().equals("KEY")) {
				// Items placed directly under the root element have no current tag, so their key
				// gets no prefix.
				if (!TextUtils.isEmpty(currentTag)) {
					this.currentKey = currentTag + "_" + sb.toString();
				} else {
					this.currentKey = sb.toString();
				}
			} else if (localName.toUpperCase().equals("VALUE")) {
				if (currentConfig != null) {
					// 如果值为空，则移除对应的配置项
					String value = sb.toString();
					if (!TextUtils.isEmpty(value)) {
						// Unparsable text, e.g. "abc" for an int, is swallowed and leaves the
						// existing entry unchanged.
						try {
							switch (valueType) {
							case 0:
								currentConfig.putBoolean(currentKey,Boolean.valueOf(value));
								break;
							case 1:
								currentConfig.putInt(currentKey,Integer.valueOf(value));
								break;
							case 2:
								currentConfig.putString(currentKey, value);
								break;
							case 3:
								currentConfig.putLong(currentKey,Long.valueOf(value));
								break;
							case 4:
								currentConfig.putFloat(currentKey,Float.valueOf(value));
								break;
							default:
								break;
							}
						} catch (Exception e) {
						}
					} else {
						// An empty value removes the key.
						currentConfig.remove(currentKey);
					}

				}
			} else if (isActivityTag(localName)) {
				// For example, if an activity lists only <one> and <two>, then three_leftText,
				// four_leftText and five_leftText are set to null.
				if (this.activityNames != null) {
					for (String activityKey : activityNames) {
						currentConfig.putString(activityKey + "_leftText", null);
					}
				}
			}
		}
	}

	private void sendPersonalityBroadcast(){
		// Broadcast through the application context, so any receiver registered for this action
		// string gets it.
		Intent intent=new Intent();
		intent.setAction("ACTION_PERSIONALITY");
		LeshangxueApplication.getGlobalContext().sendBroadcast(intent);
	}
}
