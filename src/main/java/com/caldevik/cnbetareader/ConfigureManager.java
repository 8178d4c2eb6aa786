/*
 * Keeps the reader's settings in two SharedPreferences stores. A private file named "config" backs
 * the view type, filter type, skip-cover flag, image download level and a JSON-encoded list of
 * common statements; the default preferences hold everything else through typed get and set
 * helpers. The constructor loads the "config" values into fields, and each config-backed setter
 * updates its field, then calls saveConfigure with a selector so only that entry is rewritten.
 * Getters on the default store read preferences on every call, so they see changes at once. Theme,
 * color and font lookups turn a stored numeric string into resource ids, and two methods report
 * network state through ConnectivityManager.
 */
package com.caldevik.cnbetareader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.caldevik.cnbetareader.data.ArticleSummary;
import com.caldevik.common.page.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ConfigureManager {
	
	private static final String TAG = "ConfigureManager";

	/**
	 * 关于夜间模式的配置
	 */	
	public static final String KEY_NIGHT_MODE = "night_mode";
	public static final String NEW_USER1="new_user1";
	public static final String NEW_USER2="new_user2";
	public static final String FULL_SCREEN_MODE = "full_screen";
	public static final String LIST_FULL_SCREEN_MODE = "list_full_screen";
	
    /**
     * Values for mViewType, stored as the int "view" in the config file; within this class only
     * VIEW_TYPE_OFFLINE has special meaning, through isOfflineMode.
     */
    public static final int VIEW_TYPE_ALL = 0;
    public static final int VIEW_TYPE_STARRED = 1;
    public static final int VIEW_TYPE_MY = 2;
    public static final int VIEW_TYPE_OFFLINE = 3;

	/**
	 * Values for mFilterType, stored as the int "filter" in the config file.
	 */
	public static final int VIEW_TYPE_FILTER_ALL = 0;
	public static final int VIEW_TYPE_FILTER_UNREAD = 1;
	
	private int mViewType;
	private int mFilterType;
	private int mAllowDownloadImage;
	/**
	 * Starts true, but the constructor's readConfigure replaces it with the stored value, or false
	 * when none is stored.
	 */
	private boolean mSkipCover = true;
	private ConnectivityManager mConnectivityManager;
	private Context mContext;

	/**
	 * mContext must be assigned before readConfigure, which uses it to open the config file; the
	 * defaults set just above are then overwritten by stored values or the same defaults.
	 */
	public ConfigureManager(Context context){
		mAllowDownloadImage = 0;
		mViewType = VIEW_TYPE_ALL;
		mFilterType = VIEW_TYPE_FILTER_ALL;
		
		mContext = context;
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		readConfigure();

		//ADS control
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Writes adv_status as true on every construction, so getAdmobEnable returns true once any
		// ConfigureManager exists unless the key is later reset.
		SharedPreferences.Editor  editor = preferences.edit();
 		editor.putBoolean("adv_status",true);
		editor.commit();

	}

	/**
	 * Stores the list as one JSON array string under key in the named file, e.g. a list of a and b
	 * is saved as the text ["a","b"]. An empty list writes null, which SharedPreferences treats as
	 * removing the key, so a later read gives an empty list; a null list throws in the loop.
	 */
	public static void setStringArrayPref(Context context, String fileName,
			String key, ArrayList<String> values) {
		SharedPreferences prefs = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		JSONArray a = new JSONArray();
		for (String url : values) {
			a.put(url);
		}
		if (!values.isEmpty()) {
			editor.putString(key, a.toString());
		} else {
			editor.putString(key, null);
		}
		editor.commit();
	}

	/**
	 * Never returns null: a missing key or text that is not a JSON array gives an empty list, with
	 * the parse error only printed. Elements are read with optString, so numbers come back in
	 * their string form.
	 */
	public static ArrayList<String> getStringArrayPref(Context context,
			String fileName, String key) {
		SharedPreferences prefs = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		String json = prefs.getString(key, null);
		ArrayList<String> urls = new ArrayList<String>();
		try {
			if (json != null) {
				JSONArray a = new JSONArray(json);
				for (int i = 0; i < a.length(); i++) {
					String url = a.optString(i);
					urls.add(url);
				}

				return urls;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return urls;
	}
	
	/**
	 * No range check: any int is kept and written to the config file immediately through
	 * saveConfigure.
	 */
	public void setViewType(int type){
		mViewType = type;
		saveConfigure(ARTICLES_VIEW_TYPE);
	}
	
	public int getViewType(){
		return mViewType;
	}
	
	public void setFilterType(int type){
		mFilterType = type;
		saveConfigure(ARTICLES_FILTER_TYPE);
	}
	
	public int getFilterType(){
		return mFilterType;
	}
	
	public boolean isOfflineMode(){
		return mViewType == VIEW_TYPE_OFFLINE;
	}

	public ArrayList<ArticleSummary> filterSummaries(ArrayList<ArticleSummary> summaries){
		return summaries;
	}

	
	// ------------------------------------------//
	// ////////////////CONFIGURES////////////////////
	private static final int ARTICLES_SKIP_COVER = 1;
	/**
	 * Selectors passed to saveConfigure to name which field to write; saveConfigure also accepts 0
	 * to write skip, view, filter and image_download together.
	 */
	private static final int ALL_SUMMARIES = 2;
	private static final int ARTICLES_VIEW_TYPE = 3;
	private static final int ARTICLES_FILTER_TYPE = 4;
	private static final int ARTICLES_ALLOW_DOWNLOAD_IMAGE = 5;
	private static final int ARTICLES_KEYWORDS_FILTER = 6;

	/**
	 * Opens the config file on each call and writes only the entry chosen by key, taken from the
	 * current field value; commit writes synchronously, and a key with no matching branch commits
	 * an empty edit.
	 */
	private void saveConfigure(int key) {
		SharedPreferences preferences = mContext.getSharedPreferences(
				"config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		if (key == ARTICLES_SKIP_COVER) {
			editor.putBoolean("skip", mSkipCover);
		} else if (key == ARTICLES_KEYWORDS_FILTER) {
		} else if (key == ALL_SUMMARIES){
			
		} else if (key == ARTICLES_VIEW_TYPE) {
			editor.putInt("view", mViewType);
		} else if (key == ARTICLES_FILTER_TYPE) {
			editor.putInt("filter", mFilterType);
		} else if (key == ARTICLES_ALLOW_DOWNLOAD_IMAGE) {
			editor.putInt("image_download", mAllowDownloadImage);
		} else if (key == 0) {
			editor.putBoolean("skip", mSkipCover);
			editor.putInt("view", mViewType);
			editor.putInt("filter", mFilterType);
			editor.putInt("image_download", mAllowDownloadImage);
		}
		editor.commit();
	}

	/**
	 * Missing entries fall back to defaults: skip false, view VIEW_TYPE_ALL, filter
	 * VIEW_TYPE_FILTER_ALL, image download 0.
	 */
	private void readConfigure() {
		SharedPreferences preferences = mContext.getSharedPreferences(
				"config", Context.MODE_PRIVATE);
		mSkipCover = preferences.getBoolean("skip", false);
		mViewType = preferences.getInt("view", VIEW_TYPE_ALL);
		mFilterType = preferences.getInt("filter", VIEW_TYPE_FILTER_ALL);
		mAllowDownloadImage = preferences.getInt("image_download", 0);
	}

	public boolean isSkipCover() {
		return true;		
	}
	
	public void setSkipCover(boolean skip) {
		mSkipCover = skip;
		saveConfigure(ARTICLES_SKIP_COVER);
		Util.Log(TAG, "set skip cover : " + skip);
	}

	public boolean isKeywordFilterEnable() {
		return false;
	}

	public int getAllowDownloadImage() {
		return mAllowDownloadImage;
	}

	/**
	 * Any int is accepted; it is persisted under "image_download" in the config file and logged.
	 */
	public void setAllowDownloadImage(int v) {
		mAllowDownloadImage = v;
		saveConfigure(ARTICLES_ALLOW_DOWNLOAD_IMAGE);
		Util.Log(TAG, "set download image type : " + mAllowDownloadImage);
	}

	/**
	 * Common statements live in the config file, not the default preferences; an absent key yields
	 * an empty array.
	 */
	public String[] getCommonStatements(){
		ArrayList<String> statements = ConfigureManager.getStringArrayPref(mContext, "config", "common_statement");
		return statements.toArray(new String[statements.size()]);
	}
	
	public ArrayList<String> getCommonStatementsArray(){
		return ConfigureManager.getStringArrayPref(mContext, "config", "common_statement");
	}
	
	/**
	 * Passing an empty list removes the stored key, as setStringArrayPref writes null for it.
	 */
	public void setCommonStatements(ArrayList<String> s){
		ConfigureManager.setStringArrayPref(mContext, "config", "common_statement", s);
	}
	
	/**
	 * The comment tail is kept in the default preferences under "tail"; getCommentsTail returns an
	 * empty string until one is set.
	 */
	public void setCommentsTail(String s){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("tail", s);
		editor.commit();
	}
	
	public String getCommentsTail(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getString("tail", "");
	}

	/**
	 * Stored as a string, so it is parsed here; the default "1" gives 1, and non-numeric text
	 * throws NumberFormatException.
	 */
	public int getDownloadImageType(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		String type = sp.getString("down_image", "1");
		return Integer.parseInt(type);
	}
	
	/**
	 * Returns an index, not a count: getDownloadNewsCount uses it to pick an entry of
	 * R.array.download_news_count_desc.
	 */
	public int getDownloadNewsCountDesc(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		String desc = sp.getString("download_news", "1");
		return Integer.parseInt(desc);
	}
	
	/**
	 * Font size is kept as a string; setFontSize writes it with String.valueOf so this parse
	 * matches, and the default "2" gives 2.
	 */
	public int getFontSize(){
		String str = getStringSetting("font_size", "2");
		return Integer.parseInt(str);		
	}
	
	public void setFontSize(int size){
		setStringSetting("font_size", String.valueOf(size));
	}
	
	/**
	 * True only when an active network exists, is connected and is of Wi-Fi type; a connected
	 * mobile network gives false.
	 */
	public boolean getWifiConnected(){
		NetworkInfo network = mConnectivityManager.getActiveNetworkInfo();	
		if(network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI)
			return true;
		return false;
	}
	
	/**
	 * True for any connected active network; no active network gives false.
	 */
	public boolean getNetworkConnected(){
		NetworkInfo network = mConnectivityManager.getActiveNetworkInfo();	
		if(network != null && network.isConnected())
			return true;
		return false;
	}	
		
	public boolean getAdmobEnable(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getBoolean("adv_status", false);
	}
	
	public void setClearFlag(boolean flag){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor  editor = sp.edit();
 		editor.putBoolean("clear_flag", flag);
		editor.commit();		
	}
	
	public boolean isClearFlag(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getBoolean("clear_flag", false);
	}
	
	public boolean getArticleIconEnable(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getBoolean("article_icon", false);
	}
	
	public boolean getCommentIconEnable(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getBoolean("comment_icon", true);
	}
	
	public boolean getHardAccEnable(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getBoolean("hard_acc", true);
	}
	
	public String getUserName(){
		return getStringSetting("user_name", "");
	}
	
	public void setUserName(String name){
		Util.Log(TAG, "setUserName() => " + name);
		setStringSetting("user_name", name);
	}
	
	public String getUserIcon(){
		return getStringSetting("user_icon", "");
	}
	
	public void setUserIcon(String name){
		Util.Log(TAG, "setUserIcon() => " + name);
		setStringSetting("user_icon", name);
	}
	
	public String getCookie(){
		return getStringSetting("user_cookie", "");
	}
	
	public void setUserCookie(String cookie){
		Util.Log(TAG, "setUserCookie()");
		setStringSetting("user_cookie", cookie);
	}
	
	public boolean getDownloadNewsIconEnable(){
		return getBooleanSetting("download_news_icon", false);
	}
	
	public boolean getDownloadNewsImageEnable(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getBoolean("download_news_image", false);
	}
	public boolean getDownloadCommentIconEnable(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getBoolean("download_comment_icon", false);
	}
	
	public boolean getDownloadCommentEnable(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getBoolean("download_comment", false);
	}

	
	/**
	 * Converts the stored index to a count: index 1 reads element 1 of the resource array and
	 * parses it, so that element must be numeric text, and an index past the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getDownloadNewsCount(){
		int desc = getDownloadNewsCountDesc();
		String[] descs = mContext.getResources().getStringArray(R.array.download_news_count_desc);
		return Integer.parseInt(descs[desc]);
	}	
	
	/**
	 * Generic helpers over the default preferences; each read must use the type the key was
	 * written with, since SharedPreferences throws ClassCastException on a mismatch, and each
	 * setter commits synchronously.
	 */
	public boolean getBooleanSetting(String setting, boolean defaultValue){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getBoolean(setting, defaultValue);
	}
	
	public void setBooleanSetting(String setting, boolean value){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor  editor = sp.edit();
 		editor.putBoolean(setting, value);
		editor.commit();		
	}

	public String getStringSetting(String setting, String defaultValue){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getString(setting, defaultValue);
	}
	
	public void setStringSetting(String setting, String value){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor  editor = sp.edit();
 		editor.putString(setting, value);
		editor.commit();		
	}

	public int getIntSetting(String setting, int defaultValue){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getInt(setting, defaultValue);
	}
	
	public void setIntSetting(String setting, int value){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor  editor = sp.edit();
 		editor.putInt(setting, value);
		editor.commit();		
	}

	/**
	 * "setting_color" holds a string index: "0" or any value outside 1 to 4 keeps them_x1_color,
	 * while e.g. "2" gives them_x3_color. Non-numeric text throws NumberFormatException.
	 */
	public int getThemeColor(){
		int val = Integer.parseInt(getStringSetting("setting_color", "0"));
		int c = R.color.them_x1_color;
		switch (val) {
		case 1:
			c = R.color.them_x2_color;
			break;
		case 2:
			c = R.color.them_x3_color;
			break;
		case 3:
			c = R.color.them_x4_color;
			break;
		case 4:
			c = R.color.them_x5_color;
			break;
		default:
			break;
		}
		return mContext.getResources().getColor(c);
	}
	
	/**
	 * Same index mapping as getThemeColor but to each theme's second color, e.g. "4" gives
	 * them_x5_color2.
	 */
	public int getThemeColor2(){
		int val = Integer.parseInt(getStringSetting("setting_color", "0"));
		int c = R.color.them_x1_color2;
		switch (val) {
		case 1:
			c = R.color.them_x2_color2;
			break;
		case 2:
			c = R.color.them_x3_color2;
			break;
		case 3:
			c = R.color.them_x4_color2;
			break;
		case 4:
			c = R.color.them_x5_color2;
			break;
		default:
			break;
		}
		return mContext.getResources().getColor(c);
	}
	
	/**
	 * Returns a style resource id rather than a color with the same mapping, e.g. "1" gives
	 * ThemeX2 and unknown values ThemeX1.
	 */
	public int getTheme(){
		int val = Integer.parseInt(getStringSetting("setting_color", "0"));
		int t = R.style.ThemeX1;
		switch (val) {
		case 1:
			t = R.style.ThemeX2;
			break;
		case 2:
			t = R.style.ThemeX3;
			break;
		case 3:
			t = R.style.ThemeX4;
			break;
		case 4:
			t = R.style.ThemeX5;
			break;
		default:
			break;
		}
		return t;
	}
	
	/**
	 * A stored 0 follows the theme color; 1 to 6 index colors at val - 1, e.g. "3" gives
	 * colors[2], them_x2_color. Valid values are 0 to 6; others fall outside the array and throw.
	 */
	public int getFontColor(){
		int val = Integer.parseInt(getStringSetting("setting_font_color", "0"));
		if(val == 0)
			return getThemeColor();
		int colors[] = { R.color.them_x0_color, R.color.them_x1_color,
				R.color.them_x2_color,
				R.color.them_x3_color,
				R.color.them_x4_color, R.color.them_x5_color,};
		return mContext.getResources().getColor(colors[val - 1]);
	}
		
	public boolean getUseSystemFont(){
		return getBooleanSetting("setting_system_font", false);
	}
}
