/*
 * Shows the app's settings screen and keeps the stored configuration and its on-screen summaries
 * in step. The activity sets the stored theme, routes resource lookups through an accent helper,
 * builds a custom action bar and hosts a preference fragment that can be swiped away from the left
 * edge. The fragment fills each list preference's summary and value from ConfigureManager, then
 * reacts to every later change through a listener the activity registers only between onResume and
 * onPause. It also keeps the editable list of common statements, records icon changes in the
 * activity result, recreates the screen when the color changes, and offers dialogs for clearing
 * data, donating and reading an info note.
 */
package com.caldevik.cnbetareader.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldelix.holoaccent.AccentHelper;
import com.caldelix.holoaccent.dialog.AccentAlertDialog;
import com.caldevik.cnbetareader.ConfigureManager;
import com.caldevik.cnbetareader.MainApplication;
import com.caldevik.cnbetareader.R;
import com.caldevik.cnbetareader.XCnbetaManager;
import com.caldevik.common.page.Util;

import java.util.ArrayList;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class SettingsActivity extends SwipeBackActivity {
    public final static int RESULT_THEME_CHANGED = 1;
    public final static int RESULT_ICON_CHANGED = 2;

    /**
     * Every resource lookup made through this activity's getResources goes through this helper.
     */
    private final AccentHelper mAccentHelper = new AccentHelper();
    private SwipeBackLayout mSwipeBackLayout;
    private SettingsFragment mSettingsFragment;

    @Override
    public Resources getResources() {
        // Returns whatever the helper builds from the base Resources, so views inflated by this
        // activity resolve resources through it.
        return mAccentHelper.getResources(this, super.getResources());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate creates the window and views; set
        // afterwards, the stored theme would not apply to this screen.
        this.updateTheme();
        super.onCreate(savedInstanceState);
        this.initActionBar();

        mSettingsFragment = new SettingsFragment();
        // The fragment replaces the whole content area and is kept in a field so onResume and
        // onPause can register and unregister it as the preference listener.
        getFragmentManager().beginTransaction().replace(android.R.id.content, mSettingsFragment).commit();

        mSwipeBackLayout = getSwipeBackLayout();
        // Restricts the swipe-to-close gesture to the left edge only.
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Swaps in the back animations, so both the hardware back key and the custom back icon
        // close the screen the same way.
        overridePendingTransition(R.anim.anim_view_back_in, R.anim.anim_view_back_out);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        // Inflated with no parent; the MATCH_PARENT layout params are supplied in setCustomView
        // instead.
        View customView = getLayoutInflater().inflate(R.layout.actionbar_layout, null);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        // Only the custom view is shown, hiding the default title and home icon.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        ImageView actionBack = (ImageView) customView.findViewById(R.id.ab_back);
        TextView title = (TextView) customView.findViewById(R.id.ab_title);
        title.setText("设置");
        actionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to onBackPressed so the custom back animation also plays here.
                onBackPressed();
            }
        });
        ConfigureManager cm = ((MainApplication) getApplication()).getCnbetaManager().getConfigureManager();
        // Paints the custom bar with the color read from ConfigureManager.
        customView.setBackgroundColor(cm.getThemeColor());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while visible and removed in onPause, so the fragment never updates
        // summaries or restarts the activity while paused.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mSettingsFragment);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mSettingsFragment);
    }

    private void updateTheme() {
        ConfigureManager cm = ((MainApplication) getApplication()).getCnbetaManager().getConfigureManager();
        // A theme resource id read from the stored configuration and passed straight to setTheme.
        int theme = cm.getTheme();
        this.setTheme(theme);
    }

    /**
     * Settings page built from R.xml.settings; it is also the SharedPreferences listener, so every
     * stored change passes through onSharedPreferenceChanged.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        private static final String TAG = "SettingsActivity";
        /**
         * Request code passed with both login launches.
         */
        private final static int USER_CHANGED = 1;

        private ListPreference mListPreferenceDel;
        private ListPreference mListPreferenceView;
        private ListPreference mListPreferenceFont;
        private ListPreference mListPreferenceImage;
        private ListPreference mListPreferenceDownloadCount;

        XCnbetaManager mCnbetaManager;
        /**
         * One intent collects every flag set during this visit and is passed to setResult again
         * after each icon change, so a caller receives all flags set so far, not just the last
         * one.
         */
        private Intent mChangedData = new Intent();


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences must be loaded from XML before init, because findPreference returns null
            // for keys not yet in the hierarchy.
            this.addPreferencesFromResource(R.xml.settings);
            this.init();
        }

        protected void init() {
            mCnbetaManager = ((MainApplication) getActivity().getApplication()).getCnbetaManager();

            mListPreferenceDel = (ListPreference) findPreference("delete_st");
            mListPreferenceView = (ListPreference) findPreference("view_st");
            mListPreferenceFont = (ListPreference) findPreference("font_size");
            mListPreferenceImage = (ListPreference) findPreference("down_image");
            mListPreferenceDownloadCount = (ListPreference) findPreference("download_news");
            int value;
            String[] arr;

            // Each stored value is an index used both to pick the summary text and as the list's
            // value string; e.g. font size 2 gives summary arr[2] and value "2". The index must
            // lie within the description array.
            value = mCnbetaManager.getConfigureManager().getFontSize();
            arr = getResources().getStringArray(R.array.setting_font_size_desc);
            mListPreferenceFont.setSummary(arr[value]);
            mListPreferenceFont.setValue(String.valueOf(value));

            value = mCnbetaManager.getConfigureManager().getDownloadImageType();
            arr = getResources().getStringArray(R.array.setting_download_image_desc);
            mListPreferenceImage.setSummary(arr[value]);
            mListPreferenceImage.setValue(String.valueOf(value));

            value = mCnbetaManager.getConfigureManager().getDownloadNewsCountDesc();
            arr = getResources().getStringArray(R.array.download_news_count_desc);
            mListPreferenceDownloadCount.setSummary(arr[value]);
            mListPreferenceDownloadCount.setValue(String.valueOf(value));

            // The two color settings are stored as strings, so they are read with default "0" and
            // parsed before use as an index.
            value = Integer.parseInt(mCnbetaManager.getConfigureManager().getStringSetting("setting_color", "0"));
            arr = getResources().getStringArray(R.array.setting_color_desc);
            ListPreference p = (ListPreference) findPreference("setting_color");
            p.setSummary(arr[value]);
            p.setValue(String.valueOf(value));

            value = Integer.parseInt(mCnbetaManager.getConfigureManager().getStringSetting("setting_font_color", "0"));
            arr = getResources().getStringArray(R.array.setting_font_color_desc);
            ListPreference p1 = (ListPreference) findPreference("setting_font_color");
            p1.setSummary(arr[value]);
            p1.setValue(String.valueOf(value));

            // Builds the add/delete statement lists from the stored statements.
            initDelAndView();

            // Full screen option is only offered on API 18 and above
            Preference px = this.findPreference("full_screen");
            if (Build.VERSION.SDK_INT < 18) {
                if (px != null) {
                    this.getPreferenceScreen().removePreference(px);
                }
            }

        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            Util.Log(TAG, "onPreferenceTreeClick() " + preference.getKey());
            final String key = preference.getKey();
            // Preferences without a key go straight to default handling.
            if (key == null)
                return super.onPreferenceTreeClick(preferenceScreen, preference);
            if (key != null && key.equals("clear")) {
                // Clearing is irreversible, so it only runs after the user confirms with the
                // positive button.
                new AccentAlertDialog.Builder(getActivity()).setTitle(R.string.settings_clear)
                        .setMessage(R.string.settings_clear_desc)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                clearData();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else if (key != null && key.equals("qq")) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // The "type" extra selects the login kind (1 here, 0 for the other branch);
                // results come back under the USER_CHANGED request code.
                intent.putExtra("type", 1);
                startActivityForResult(intent, USER_CHANGED);
            } else if (key != null && key.equals("info")) {
                this.popInfo();
            } else if (key != null && key.equals("weibo")) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("type", 0);
                startActivityForResult(intent, USER_CHANGED);
                getActivity().overridePendingTransition(R.anim.anim_view_open_in, R.anim.anim_view_open_out);
            } else if (key != null && key.equals("default_account")) {
                this.logOut();
            } else if (key != null && key.equals("setting_give")) {
                this.popMoney();
            }
            // Each branch still falls through to super so default handling, such as opening a list
            // preference's dialog, happens as usual.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        private void logOut() {
        }

        final void clearData() {
            // The progress dialog is shown on the UI thread while the manager clears data on a new
            // thread, keeping the UI responsive; the dialog is dismissed once clearData returns.
            final ProgressDialog dlg = new ProgressDialog(getActivity());
            dlg.setTitle(R.string.settings_clear);
            dlg.setMessage("清理数据中，请稍后...");
            dlg.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mCnbetaManager.clearData();
                    dlg.dismiss();
                }
            }).start();
        }

        /**
         * Entry values are position indices, so a stored delete_st value is an index into the
         * statements list; e.g. three statements give values "0", "1", "2". Both lists share the
         * same arrays and are rebuilt after every add or delete.
         */
        private void initDelAndView() {
            Util.Log(TAG, "initDelAndView()");
            String[] statements = mCnbetaManager.getConfigureManager().getCommonStatements();
            String[] idx = new String[statements.length];
            for (int i = 0; i < statements.length; ++i) {
                idx[i] = String.valueOf(i);
            }
            this.mListPreferenceDel.setEntryValues(idx);
            this.mListPreferenceDel.setEntries(statements);
            this.mListPreferenceView.setEntryValues(idx);
            this.mListPreferenceView.setEntries(statements);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Util.Log(TAG, "onSharedPreferenceChanged() " + key);
            // Runs for every change to the default preferences, including the resets this method
            // writes itself.
            if (key.equals("font_size")) {
                Preference p = findPreference(key);
                // Defaults differ per key ("2" for font size, "1" for image download) and are
                // parsed as an index into the matching description array.
                int value = Integer.parseInt(sharedPreferences.getString(key, "2"));
                String[] arr = getResources().getStringArray(R.array.setting_font_size_desc);
                p.setSummary(arr[value]);
            } else if (key.equals("down_image")) {
                Preference p = findPreference(key);
                int value = Integer.parseInt(sharedPreferences.getString(key, "1"));
                String[] arr = getResources().getStringArray(R.array.setting_download_image_desc);
                p.setSummary(arr[value]);
            } else if (key.equals("add_st")) {
                findPreference(key);
                // add_st holds newly typed text; it is appended to the stored list, then reset to
                // "" so the field is blank next time. That reset fires this listener again with
                // "", which the isEmpty check skips.
                String str = sharedPreferences.getString(key, "");
                if (!str.isEmpty()) {
                    ArrayList<String> statements = mCnbetaManager.getConfigureManager().getCommonStatementsArray();
                    statements.add(str);
                    mCnbetaManager.getConfigureManager().setCommonStatements(statements);
                    this.initDelAndView();
                }
                // Writes to the default preferences, which is the same store this listener is
                // registered on.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putString("add_st", "");
                editor.commit();
            } else if (key.equals("delete_st")) {
                findPreference(key);
                // The chosen value is the statement's position; remove(int) deletes by index, so
                // "1" removes the second statement. The list is saved before the entries are
                // rebuilt.
                String v = sharedPreferences.getString(key, "");
                if (!v.isEmpty()) {
                    int value = Integer.parseInt(v);
                    ArrayList<String> statements = mCnbetaManager.getConfigureManager().getCommonStatementsArray();
                    statements.remove(value);
                    mCnbetaManager.getConfigureManager().setCommonStatements(statements);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Resetting to "" lets the same index be chosen again later as a real change;
                    // the callback this triggers sees "" and does nothing.
                    editor.putString(key, "");
                    editor.commit();
                    this.initDelAndView();
                }
            } else if (key.equals("aritcle_icon")) {
                // Flags the article-icon change in the result intent so the caller can react when
                // this screen closes.
                mChangedData.putExtra("aritcle_icon", true);
                getActivity().setResult(Activity.RESULT_OK, mChangedData);
            } else if (key.equals("comment_icon")) {
                mChangedData.putExtra("comment_icon", true);
                getActivity().setResult(Activity.RESULT_OK, mChangedData);
            } else if (key.equals("download_news")) {
                Preference p = findPreference(key);
                int value = Integer.parseInt(sharedPreferences.getString(key, "2"));
                String[] arr = getResources().getStringArray(R.array.download_news_count_desc);
                p.setSummary(arr[value]);
            } else if (key.equals("setting_color")) {
                Preference p = findPreference(key);
                int value = Integer.parseInt(sharedPreferences.getString(key, "0"));
                String[] arr = getResources().getStringArray(R.array.setting_color_desc);
                p.setSummary(arr[value]);
                // The screen is finished and started again so onCreate runs anew, reapplying the
                // theme and action-bar color read from ConfigureManager.
                getActivity().finish();
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            } else if (key.equals("setting_font_color")) {
                Preference p = findPreference(key);
                int value = Integer.parseInt(sharedPreferences.getString(key, "0"));
                String[] arr = getResources().getStringArray(R.array.setting_font_color_desc);
                p.setSummary(arr[value]);
            }
        }

        /**
         * Donation dialog: the positive button copies the account to the clipboard, then opens the
         * payment app found by package name, or a web page in a browser when
         * getLaunchIntentForPackage returns null because the app is not installed.
         */
        private void popMoney() {
            final String info = "支付宝收款页可耻的下线！请使用支付宝手机端或者网页端的“转帐”功能向\n" +
                    "donate@mail.example 进行捐赠！点击[打开支付宝]会将帐号复制到剪贴板!";
            new AlertDialog.Builder(getActivity())
                    .setTitle("哈哈哈我要捐钱")
                    .setMessage(info)
                    .setPositiveButton("打开支付宝", new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ClipboardManager clip = (ClipboardManager) getActivity().
                                    getSystemService(Context.CLIPBOARD_SERVICE);
                            clip.setText("donate@mail.example");
                            Intent launchIntent = getActivity().getPackageManager().
                                    getLaunchIntentForPackage("com.eg.android.AlipayGphone");
                            if (launchIntent != null) {
                                startActivity(launchIntent);
                            } else {
                                String url = "https://shenghuo.alipay.com/send/payment/fill.htm?_tosheet=true";
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            }
                        }
                    }).setNegativeButton("我只是看看", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }

        /**
         * Shows a fixed, long informational text in an accent dialog.
         */
        private void popInfo() {
            String str = "大家好，我也不知道我是几号选手，总之趁这个机会讲点心路历程，不是流行吗。\n" +
                    "\n" +
                    "写这个阅读器的原因，是因为官方的阅读器实在是...用不习惯。于是被逼无奈，就自己写了一个。我的技术水平不高，目前在一个快被包养的外企养老（我诺威武），每天做做表格，回回邮件，一年写的代码还不如刚毕业1个星期写的多，很是烦恼。磨磨蹭蹭磨出来一个cb阅读器，然后再改动下改成果壳阅读器，后面准备再量产一个水木阅读器。性能，用户体验都很差，本人品味也偏重，我最怕最怕找图标，所以你们也别吐槽图标了，谁能替我找个合适的，我拜谢苍天大地。\n" +
                    "\n" +
                    "做这种第三方的东西相当痛苦，官方也不可能给你API，果壳我尝试过联系管理员，想获得小组的API，结果石沉大海。cnbeta更是变着法子玩你，反复变化，导致经常出问题, 希望大家谅解。\n" +
                    "\n" +
                    "最早我给App里加了Admob的广告，没用国内的广告商是因为据说太坑了，又是扣钱又是不准在某某市场上架。广告效果不错，恶心别人，也恶心自己。两个阅读器半年广告，我Admob进账8.42美元，后来莫名其妙登陆Admob会跳转到youtube的什么link，谷歌大神你在玩我们吗，登不上去了，连到底进账了多少钱也看不到了，有一天闲得无聊挂了个代理上去, 发现google居然说我作弊，将账号给封了！ 天哪，于是我很高兴的在后续版本里取消了广告这种东西，改为行乞捐赠法。最初是直接跳转到支付宝的捐赠页面，结果没多久支付宝就宣布下线该项目，OTZ，真是无奈呀。\n" +
                    "\n" +
                    "果壳Ex不错，经常用兄弟姐妹们给我5毛，算下了，至少也50块了吧？ 这么说我那25刀能赚回来了，后续我一定会把小组啦搜索啦做了。\n" +
                    "\n" +
                    "总之还是感谢各位的支持，也可以在新浪weibo @example_user 找我玩。后面有精力一定继续完善，最近事情的确比较多，以至于科目一考试都拖了4个月了！";
            // The positive button has no listener, so it only closes the dialog.
            new AccentAlertDialog.Builder(getActivity()).setTitle("说明").setMessage(str).setPositiveButton("已阅", null).show();
        }

    }

}
