/*
 * Hosts the three-page main screen: a ViewPager of news, comment and top-ten fragments driven by a
 * custom ActionBar that holds page buttons, an underline indicator and a drop-down menu. onCreate
 * reads settings from the application's manager, applies the theme, builds the pager and
 * ActionBar, then selects page 0 by hand. The drop-down changes the news view type, enters
 * multi-select mode, starts a bulk download, opens settings or toggles full screen. Multi-select
 * state lives in the manager's action mode flag, which the bottom panel, the back key, page
 * switches and title taps all check and clear. Settings changes return through onActivityResult,
 * which restarts the activity when a cached appearance value no longer matches.
 */
package com.caldevik.cnbetareader.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caldelix.holoaccent.AccentHelper;
import com.caldelix.holoaccent.dialog.AccentAlertDialog;
import com.caldevik.cnbetareader.DownloadManager;
import com.caldevik.cnbetareader.MainApplication;
import com.caldevik.cnbetareader.R;
import com.caldevik.cnbetareader.XCnbetaManager;
import com.caldevik.cnbetareader.util.DropdownListView;
import com.caldevik.common.page.Util;
import com.viewpagerindicator.UnderlinePageIndicator;

public class MainActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * The cnbeta manager instance.
	 */
	private XCnbetaManager mCnbetaManager;

	/**
	 * Whether icons are shown in the article list.
	 */
	private boolean mArticleIcon;

	/**
	 * Store the current viewer type.
	 */
	private int mCurrentSelected;

	/**
	 * The ActionBar's title so that we can update it dynamicly.
	 */
	private TextView mActionBarTitle;

	/**
	 * The expand indicator in the ActionBar.
	 */
	private View mActionBarExpand;

	/**
	 * The custom view of ActionBar.
	 */
	private View mCustomView;

	/**
	 * The drop down view.
	 */
	private DropdownListView mActionBarDropDownView;

	/**
	 * Store the current page id so that we can reload it whether the viewer
	 * type change or not.
	 */
	private int mCurrentPageId;

	/**
	 * Adapter holding the titles shown on the drop down list.
	 */
	private DropDownAdapter mDropDownAdapter;

	/**
	 * A progress bar for long time job.
	 */
	private ProgressBar mActionProgressBar;

	/**
	 * Notice user for the read list when we are in Action mode.
	 */
	private TextView mActionTextView;

	/**
	 * Action panel which will expaned when we select multiple article.
	 */
	private View mActionPanel;
	/**
	 * Thin theme-coloured line above the action panel.
	 */
	private View mActionLine;
	/**
	 * Page buttons in the custom ActionBar; onClick maps each one to a pager page through the
	 * indicator.
	 */
	private ImageButton mActionMain;
	private ImageButton mActionComment;
	private ImageButton mActionTop;

	/**
	 * Appearance settings cached at creation; onActivityResult compares them with the current
	 * settings to decide whether to restart.
	 */
	private int mThemeColor;
	private boolean mUseSystemFont;
	private int mFontColor;
	private boolean mUseListAnim;

	private ViewPager mPager;
	private MainPagerAdapter mAdapter;
	private UnderlinePageIndicator mIndicator;

	/**
	 * Supplies the accent-aware Resources returned by getResources, so every lookup in this
	 * activity, such as colours and dialog styles, goes through it.
	 */
	private final AccentHelper mAccentHelper = new AccentHelper();

	@Override
	public Resources getResources() {
		return mAccentHelper.getResources(this, super.getResources());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The manager must be fetched before initTheme, which reads the colour setting from it.
		mCnbetaManager = ((MainApplication) getApplication())
				.getCnbetaManager();

		// The theme is set before the content view is inflated so the layout picks up its
		// attributes.
		initTheme();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		mCurrentSelected = mCnbetaManager.getConfigureManager().getViewType();

		mAdapter = new MainPagerAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// A limit of 2 keeps both other pages alive from any page, so all three fragments stay
		// loaded and getFragment lookups find them.
		mPager.setOffscreenPageLimit(2);

		mThemeColor = mCnbetaManager.getConfigureManager().getThemeColor();
		mFontColor = mCnbetaManager.getConfigureManager().getFontColor();
		mArticleIcon = mCnbetaManager.getConfigureManager()
				.getArticleIconEnable();
		mUseSystemFont = mCnbetaManager.getConfigureManager()
				.getUseSystemFont();

		mUseListAnim = mCnbetaManager.getConfigureManager().getBooleanSetting(
				"list_anim", true);

		mActionTextView = (TextView) findViewById(R.id.action_text_view);
		mActionPanel = findViewById(R.id.action_panel);
		mActionLine = findViewById(R.id.action_line);

		mActionLine.setBackgroundColor(mThemeColor);
		mActionTextView.setTextColor(mThemeColor);

		mActionTextView.setOnClickListener(this);

		// Must run before onPageSelected, which uses the title view, the expand view and the
		// drop-down adapter created here.
		initActionBar();

		// Selects page 0 explicitly so the title and expand arrow are set on first show.
		onPageSelected(0);

		newUser();
	}

	private void initTheme() {
		// The stored string is an index into the five themes, so "2" picks ThemeX3.
		int val = Integer.parseInt(mCnbetaManager.getConfigureManager()
				.getStringSetting("setting_color", "0"));
		int[] themeArray = new int[] { R.style.Main_ThemeX1,
				R.style.Main_ThemeX2, R.style.Main_ThemeX3,
				R.style.Main_ThemeX4, R.style.Main_ThemeX5 };

		setTheme(themeArray[val]);
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();

		mCustomView = getLayoutInflater().inflate(
				R.layout.actionbar_main_layout, null);
		actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		mCustomView.setBackgroundColor(mCnbetaManager.getConfigureManager()
				.getThemeColor());

		mActionBarExpand = mCustomView
				.findViewById(R.id.ab_expand);
		// Hidden until onPageSelected shows it for the news page.
		mActionBarExpand.setVisibility(View.GONE);
		mActionBarTitle = (TextView) mCustomView.findViewById(R.id.ab_title);
		mActionProgressBar = (ProgressBar) mCustomView
				.findViewById(R.id.ab_progress);
		mActionBarTitle.setOnClickListener(this);
		mActionBarExpand.setOnClickListener(this);
		mCustomView.setOnClickListener(this);

		initDropDown();

		mActionMain = (ImageButton) mCustomView
				.findViewById(R.id.ab_action_main);
		mActionTop = (ImageButton) mCustomView.findViewById(R.id.ab_action_top);
		mActionComment = (ImageButton) mCustomView
				.findViewById(R.id.ab_action_comment);
		mActionMain.setOnClickListener(this);
		mActionTop.setOnClickListener(this);
		mActionComment.setOnClickListener(this);

		mIndicator = (UnderlinePageIndicator) mCustomView
				.findViewById(R.id.underline_indicator);
		mIndicator.setViewPager(mPager);
		mIndicator.setFades(false);
		mIndicator.setSelectedColor(getResources()
				.getColor(R.color.white_color));
		// The listener is set on the indicator, which forwards page changes from the pager to this
		// activity.
		mIndicator.setOnPageChangeListener(this);
		mIndicator.setCurrentItem(0);
	}

	/**
	 * Show or hide the progress bar in the ActionBar.
	 */
	public void showActionProgress(boolean show) {
		if (show) {
			mActionProgressBar.setVisibility(View.VISIBLE);
		} else {
			mActionProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Make drop down view.
	 */
	private void initDropDown() {
		mActionBarDropDownView = new DropdownListView(this);

		mDropDownAdapter = new DropDownAdapter();
		mActionBarDropDownView.setAdapter(mDropDownAdapter);

		mActionBarDropDownView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(android.widget.AdapterView<?> parent,
							View view, int position, long id) {
						// Positions 0 to 3 are view types, 4 enters multi-select, 5 downloads, 6
						// opens settings and 7 toggles full screen; item 7 exists only above API
						// 18, matching the adapter's getCount.
						mActionBarDropDownView.dismiss();

						if (position < 4) {
							mCurrentSelected = position;
							mCnbetaManager.mConfigureManager.setViewType(
									position);
							// Reloads the news list only if the news page is showing.
							MainActivity.this.onViewTypeChanged();
						} else if (position == 4) {
							if (!mCnbetaManager.getActionMode()) {
								onActionStart();
							}
						} else if (position == 5) {
							onActionNewsDownload(null);
						} else if (position == 6) {
							onActionSettings(null);
						} else {
							// Returns early on API 18 and below, so the title update further down
							// is skipped for this item.
							if (Build.VERSION.SDK_INT <= 18) {
								return;
							}

							// Flips the stored flag, so the next getItem call shows the opposite
							// label for this item.
							boolean fullScreen = !mCnbetaManager
									.getConfigureManager().getBooleanSetting(
											"list_full_screen", false);
							mCnbetaManager.getConfigureManager()
									.setBooleanSetting("list_full_screen",
											fullScreen);

							if (fullScreen) {
								hideSystemUI();
							} else {
								showSystemUI();
							}
						}

						// Shows the new view type's title in the ActionBar and marks it checked
						// next time the drop-down draws.
						if (position < 4) {
							mCurrentSelected = position;
							updateActionBarTitle(MainPagerAdapter.TYPE_NEWS);
						}
					};
				});
		mActionBarDropDownView
				.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		int color = mCnbetaManager.getConfigureManager().getThemeColor();
		boolean useSystemFont = mCnbetaManager.getConfigureManager()
				.getUseSystemFont();
		int fontColor = mCnbetaManager.getConfigureManager().getFontColor();
		boolean useListAnim = mCnbetaManager.getConfigureManager()
				.getBooleanSetting("list_anim", true);
		// Any change to theme colour, font or list animation needs the whole UI rebuilt, so the
		// activity finishes and starts a fresh copy.
		if (color != mThemeColor || useSystemFont != mUseSystemFont
				|| fontColor != mFontColor || useListAnim != mUseListAnim) {
			finish();
			startActivity(new Intent(this, MainActivity.class));
		}

		boolean enable = mCnbetaManager.getConfigureManager()
				.getArticleIconEnable();
		// The icon setting is applied in place on the news fragment instead of restarting.
		if (enable != mArticleIcon) {
			mArticleIcon = enable;

			SummaryViewer summaryView = (SummaryViewer) mAdapter
					.getFragment(MainPagerAdapter.TYPE_NEWS);
			if (summaryView != null) {
				summaryView.setArticleIconShow(enable);
			}
		}
	}

	/**
	 * Time of the last back press that showed the exit hint.
	 */
	private long mExitTime = 0;

	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// In multi-select mode Back only leaves that mode.
			if (mCnbetaManager.getActionMode()) {
				onActionStop();
				return super.onKeyDown(keyCode, event);
			} else {
				// A second press within 2000 ms exits: a press at t shows the hint and stores t,
				// another at t+1500 finds 1500 ≤ 2000 and ends the process.
				if (System.currentTimeMillis() - mExitTime > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出Pure cnBeta",
							Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
				} else {
					finish();
					System.exit(0);
				}
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/**
	 * Titles indexed by page id; index 0 is never read, since the news page takes its title from
	 * the drop-down.
	 */
	private final static int[] RES_TITLE = { R.string.title_activity_main_fragment, R.string.title_activity_top_comments_fragment
		, R.string.title_activity_top_ten_fragment, R.string.title_activity_my_view_fragment };
	
	private void onViewFilterChanged() {
		SummaryViewer summaryView = (SummaryViewer) mAdapter
				.getFragment(MainPagerAdapter.TYPE_NEWS);
		if (summaryView != null) {
			summaryView.reloadView(false);
		}
	}

	/**
	 * Reload the news list when the viewer type changes while it is shown.
	 */
	private void onViewTypeChanged() {
		if (mCurrentPageId == MainPagerAdapter.TYPE_NEWS) {
			SummaryViewer summaryView = (SummaryViewer) mAdapter
					.getFragment(MainPagerAdapter.TYPE_NEWS);
			if (summaryView != null) {
				summaryView.reloadView(true);
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		Util.Log("[MainFragmentActivity] page selected " + position);

		updateActionBarTitle(position);
		// Stored after the title update; onViewTypeChanged and onClick read it to know whether the
		// news page is showing.
		mCurrentPageId = position;

		if (mCurrentPageId != MainPagerAdapter.TYPE_NEWS) {
			// INVISIBLE rather than GONE keeps the title's position steady when switching away
			// from news.
			mActionBarExpand.setVisibility(View.INVISIBLE);
		} else {
			mActionBarExpand.setVisibility(View.VISIBLE);
		}

		// Switching pages ends multi-select so the selection does not outlive the news list.
		if (mCnbetaManager.getActionMode()) {
			onActionStop();
		}
	}
	
	private void updateActionBarTitle(int fragment) {
		if (fragment != MainPagerAdapter.TYPE_NEWS) {
			mActionBarTitle.setText(RES_TITLE[fragment]);
		} else {
			// The news page's title is the drop-down label of the current view type, so
			// mDropDownAdapter must already exist.
			mActionBarTitle.setText((CharSequence) mDropDownAdapter.getItem(mCurrentSelected));
		}
	}

	public void onActionSettings(MenuItem item) {
		Util.Log("settings!");
		Intent intent = new Intent(this, SettingsActivity.class);
		// Request code 1; onActivityResult ignores the code and re-checks settings on every
		// return.
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.anim_view_open_in,
				R.anim.anim_view_open_out);
	}

	/**
	 * Download all the new articles with content.
	 */
	public void onActionNewsDownload(MenuItem item) {
		Util.Log("download!");

		boolean downloading = mCnbetaManager.getDownloadManager()
				.isDownloading();
		// The same action cancels a running download instead of starting a second one.
		if (downloading) {
			mCnbetaManager.getDownloadManager().cancel();
		} else {
			boolean wifiConnected = mCnbetaManager.getConfigureManager()
					.getWifiConnected();
			if (!wifiConnected) {
				new AccentAlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("检测到您当前并未连接WIFI，确定要下载?")
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										downloadNews();
									}
								}).show();
			} else {
				downloadNews();
			}
		}
	}

	/**
	 * Login weibo account.
	 */
	public void weiboLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	/**
	 * Set by downloadNews; the download listener updates and dismisses it from the UI thread.
	 */
	private ProgressDialog mProgressDialog = null;

	private void downloadNews() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("下载新闻");
		mProgressDialog.setMessage("");
		mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mCnbetaManager.getDownloadManager().cancel();
					}
				});
		// Closing the dialog by any path, including onFinished, calls cancel on the download
		// manager.
		mProgressDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mCnbetaManager.getDownloadManager().cancel();
						dialog.dismiss();
					}
				});
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();

		// The download runs off the UI thread, so its listener callbacks may arrive on this
		// background thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mCnbetaManager.getDownloadManager().start(mDownloadListener);
			}
		}).start();
	}

	/**
	 * Each callback that touches the dialog posts the change with runOnUiThread, since dialog
	 * views may only be changed on the UI thread.
	 */
	private DownloadManager.IDownloadListener mDownloadListener = new DownloadManager.IDownloadListener() {
		@Override
		public void onStart() {
			Util.Log(DownloadManager.TAG, "IDownloadListener: onStart().");
		}

		@Override
		public void onProgress(final String message, final int progress) {
			Util.Log(DownloadManager.TAG, "IDownloadListener: onProgress() => "
					+ progress);
			if (mProgressDialog != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						mProgressDialog.setProgress(progress);
						mProgressDialog.setMessage(message);
					}
				});
			}
		}

		@Override
		public void onFinished(int code, final int message) {
			Util.Log(DownloadManager.TAG,
					"IDownloadListener: onFinished() message => "
							+ getResources().getString(message));
			if (mProgressDialog != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						mProgressDialog.dismiss();
					}
				});
			}
		}

		@Override
		public void onCancel() {
			Util.Log(DownloadManager.TAG, "IDownloadListener: onCancel().");
		}
	};

	/**
	 * Mulilte select mode to select articles.
	 */
	public void onActionStart() {
		Util.Log("onActionStart()");
		// The counter starts at 0 and onActionAddorDelItem updates it as articles are picked.
		mActionTextView.setText("阅读 (0)");
		mActionPanel.setVisibility(View.VISIBLE);
		Animation inAnim = AnimationUtils.loadAnimation(this,
				R.anim.anim_push_bottom_to_top);
		mActionPanel.startAnimation(inAnim);
		// The flag is stored in the shared manager, which other parts of this activity check to
		// know multi-select is active.
		mCnbetaManager.setActionMode(true);
	}

	/**
	 * Stop multiple select mode.
	 */
	public void onActionStop() {
		Util.Log("onActionStop()");
		// The guard makes repeated calls harmless, as from the back key, a page change or a title
		// tap.
		if (mCnbetaManager.getActionMode()) {
			Animation outAnim = AnimationUtils.loadAnimation(this,
					R.anim.anim_push_top_to_bottom);
			outAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// GONE is set only after the slide-out ends so the panel stays visible while
					// it animates.
					mActionPanel.setVisibility(View.GONE);
				}
			});
			mActionPanel.startAnimation(outAnim);
			mCnbetaManager.setActionMode(false);

			// Clear list selection.
			SummaryViewer summaryView = (SummaryViewer) mAdapter
					.getFragment(MainPagerAdapter.TYPE_NEWS);
			// Clears the news fragment's checked items so the list matches the ended mode.
			summaryView.onActionModeCancel();
		}
	}

	public void onActionAddorDelItem(int count) {
		mActionTextView.setText("阅读 (" + count + ")");
	}

	public void onActionViewMask(MenuItem item) {
		Util.Log("onActionViewMask !");
	}

	@Override
	public void onClick(View view) {
		// Views are compared by identity to dispatch the ActionBar buttons, title area and read
		// counter.
		if (view == mActionMain) {
			// Moving the indicator moves the pager, which then calls onPageSelected.
			mIndicator.setCurrentItem(MainPagerAdapter.TYPE_NEWS);
		} else if (view == mActionComment) {
			mIndicator.setCurrentItem(MainPagerAdapter.TYPE_COMMENTS);
		} else if (view == mActionTop) {
			mIndicator.setCurrentItem(MainPagerAdapter.TYPE_TOP10);
		} else if (view == mActionBarExpand || view == mActionBarTitle
				|| view == mCustomView) {
			// Tapping the title leaves multi-select; the drop-down opens only on the news page, as
			// other pages have no view types.
			onActionStop();
			if (mCurrentPageId == MainPagerAdapter.TYPE_NEWS) {
				mActionBarDropDownView.show();
			}
		} else if (view == mActionTextView) {
			SummaryViewer summaryView = (SummaryViewer) mAdapter
					.getFragment(MainPagerAdapter.TYPE_NEWS);
			// Opens the articles picked in multi-select mode.
			summaryView.readList();
		}
	}

	/**
	 * Drop down list's adapter.
	 */
	class DropDownAdapter extends BaseAdapter {

		/**
		 * Order must match the position checks in the item click listener; the last label is
		 * rewritten by getItem.
		 */
		private String[] TITLES = new String[] { "业界资讯", "我的收藏", "我的评论", "离线阅读",
				"筛选阅读", "下载新闻", "阅读设置", "全屏模式", };

		public int getCount() {
			// On API 18 and below the full-screen item is dropped, leaving 7 entries.
			return Build.VERSION.SDK_INT > 18 ? TITLES.length : TITLES.length - 1;
		}

		public Object getItem(int position) {
			// The last label is refreshed from the stored flag each time it is fetched, so it
			// reads as exit when full screen is on.
			if (Build.VERSION.SDK_INT > 18 && position == TITLES.length - 1) {
				boolean fullScreen = mCnbetaManager.getConfigureManager()
						.getBooleanSetting("list_full_screen", false);
				TITLES[TITLES.length - 1] = fullScreen ? "退出全屏" : "全屏模式";
			}

			return TITLES[position];
		}

		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.actionbar_drop_down_item, null);
				holder.mImageView = (ImageView) convertView
						.findViewById(R.id.image_view_selected);
				holder.mTextView = (TextView) convertView
						.findViewById(R.id.text_view_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.mTextView.setText((CharSequence) getItem(position));

			// The row of the current view type gets the check image and theme colour; positions 4
			// and up can match only if mCurrentSelected is set outside the 0 to 3 range.
			if (mCurrentSelected == position) {
				holder.mImageView.setVisibility(View.VISIBLE);
				holder.mTextView.setTextColor(mCnbetaManager
						.getConfigureManager().getThemeColor());
			} else {
				holder.mImageView.setVisibility(View.INVISIBLE);
				holder.mTextView.setTextColor(getResources().getColor(R.color.system_menu_text_color));
			}
			return convertView;
		}
	}

	/**
	 * Caches the row's views in its tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView mTextView;
		ImageView mImageView;
	}

	private void newUser() {
		// The flag is cleared before the hint is shown, so the hint appears on the first launch
		// only.
		boolean firstStartup = mCnbetaManager.getConfigureManager()
				.getBooleanSetting("new_user1", true);
		if (firstStartup) {
			mCnbetaManager.getConfigureManager().setBooleanSetting(
					"new_user1", false);
			String str = "尝试着长按某条新闻，进入筛选模式，挑选你感兴趣的文章阅读!\n"
					+ "\n 尝试着左右滑动！可以切换视图!\n" + "\n";
			new AccentAlertDialog.Builder(this).setTitle("一点都不温馨的提示")
					.setMessage(str).setPositiveButton("你别再出来了", null).show();
		}
	}

	public void hideSystemUI() {
		View decorView = getWindow().getDecorView();
		// Clears the decor view's padding before entering full screen.
		decorView.setPadding(0, 0, 0, 0);
		// The layout flags let content extend under the bars, and the two hide flags remove the
		// navigation and status bars.
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar

		decorView.setSystemUiVisibility(uiOptions);
	}

	public void showSystemUI() {
		// Keeps the layout flags while dropping the hide flags, so the bars come back over content
		// that stays laid out in the same place.
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

		getWindow().getDecorView().setSystemUiVisibility(uiOptions);
	}

}
