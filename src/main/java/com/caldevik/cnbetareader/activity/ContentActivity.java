/*
 * Hosts a swipeable pager of article pages and a sliding bottom panel that shows the current
 * article's comments. Article ids and their starred and read flags come from the launching intent
 * or saved state, as arrays that run parallel to the page positions. When a page is selected, or
 * when the current page finishes loading, the comment viewer is asked to load comments for that
 * article. Per-page comment and article load states are kept in two int arrays, each guarded by
 * its own lock. The panel's title bar holds the star, share and option buttons, which are handled
 * by the inner ActionBarEx.
 */
package com.caldevik.cnbetareader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.caldelix.holoaccent.AccentHelper;
import com.caldelix.holoaccent.dialog.AccentAlertDialog;
import com.caldevik.cnbetareader.MainApplication;
import com.caldevik.cnbetareader.R;
import com.caldevik.cnbetareader.XCnbetaManager;
import com.caldevik.cnbetareader.XRequestCallback;
import com.caldevik.cnbetareader.data.Articlex;
import com.caldevik.cnbetareader.page.ContentPageData;
import com.caldevik.cnbetareader.parser.CnBetaParserV2;
import com.caldevik.common.page.Util;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;

/**
* Shows the articles in a view pager, with the comments in a sliding up panel.
* **/
public class ContentActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, SlidingUpPanelLayout.PanelSlideListener
{
	private static final String TAG = "ContentActivity";
	public static final boolean DEBUG = true;

	private XCnbetaManager mCnbetaManager;
	private ViewPager mPager;
	private PageIndicator mIndicator;
	private ContentPagerAdapter mAdapter;

	/**
	 * Parallel arrays indexed by pager position; starreds and reads may be null when the caller
	 * does not supply them.
	 */
	private long[] sids = null;
	private boolean[] starreds = null;
	private boolean[] reads = null;
	/**
	 * Pager position of the page shown; it is also the key for the load-state arrays and the
	 * starreds array.
	 */
	private int mCurrentIndex;
	private long mCurrentArticleId;

	public final static int STATE_NOTHING = 0;
	public final static int STATE_UPDATED = 1;
	public final static int STATE_LOADING = 2;

	/**
	 * One entry per article, sized in onCreate only when sids is non-empty; otherwise the state
	 * getters and setters do nothing.
	 */
	private int[] mCMSLoadState = null;
	private Object CMS_LOCK = new Object();

	private int[] mArticleLoadState = null;
	private Object ACT_LOCK = new Object();

	private boolean mAllowStarred = true;

	private SlidingUpPanelLayout mSlidingUpPanel;
	/**
	 * Height in dp; initSlidingUpPanel converts it to pixels.
	 */
	private static final int SLIDINGUP_PANEL_HEIGHT = 58; //58dp

	private String mArticleTitle = "";

	private ActionBarEx mActionBarCM;

	private void debug(String fun, String ret)
	{
		Util.debug(TAG, fun, ret);
	}

	public String getArticleTitle()
	{
		Articlex a = getCurrentArticle();
		if (a != null && a.title != null)
		{
			return a.title;
		}
		return "";
	}

	/**
	 * Returns STATE_NOTHING when the array was never created or the index is at or past its end,
	 * so callers need no separate check.
	 */
	public int getCMSLoadState(int index)
	{
		int status = STATE_NOTHING;
		if (mCMSLoadState != null &&
			mCMSLoadState.length > index)
		{
			synchronized (CMS_LOCK)
			{
				status = mCMSLoadState[index];
			}
		}
		return status;
	}

	/**
	 * Writes are dropped silently under the same conditions that make getCMSLoadState return
	 * STATE_NOTHING.
	 */
	public void setCMSLoadState(int index, int state)
	{
		if (mCMSLoadState != null &&
			mCMSLoadState.length > index)
		{
			synchronized (CMS_LOCK)
			{
				mCMSLoadState[index] = state;
				debug("setCMSLoadState", "index ? " + index + " state : " + state);
			}
		}
	}

	/**
	 * Same contract as getCMSLoadState, but for article load state under ACT_LOCK.
	 */
	public int getACTLoadState(int index)
	{
		int status = STATE_NOTHING;
		if (mArticleLoadState != null &&
			mArticleLoadState.length > index)
		{
			synchronized (ACT_LOCK)
			{
				status = mArticleLoadState[index];
			}
		}
		return status;
	}

	public void setACTLoadState(int index, int state)
	{
		if (mArticleLoadState != null &&
			mArticleLoadState.length > index)
		{
			synchronized (ACT_LOCK)
			{
				mArticleLoadState[index] = state;
				debug("setACTLoadState", "index ? " + index + " state : " + state);
			}
		}
	}

	/**
	 * Every resource lookup made by this activity, including the density read in
	 * initSlidingUpPanel, goes through the accent helper.
	 */
	@Override
	public Resources getResources()
	{
		return mAccentHelper.getResources(this, super.getResources());
	}

	/**
	 * Returns 0 when the current page's fragment has not been created yet.
	 */
	private long getCurrentArticleId()
	{
		return getContentViewer() != null ? getContentViewer().getSid() : 0;
	}

	/**
	 * Returns null until the current page's fragment exists and has page data.
	 */
	private Articlex getCurrentArticle()
	{
		if (getContentViewer() != null)
		{
			ContentPageData pg = getContentViewer().getPageData();
			if (pg != null)
			{
				return pg.content;
			}
		}
		return null;
	}

	private ArrayList<String> mMarkReadArticleIds = new ArrayList<String>();

	private final AccentHelper mAccentHelper = new AccentHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The manager must be set before initTheme, which reads the colour setting from it.
		mCnbetaManager = ((MainApplication)this.getApplication()).getCnbetaManager();
		initTheme();

		// The theme has to be applied before super.onCreate and setContentView, so the inflated
		// views pick it up.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_content);

		// Saved state takes priority over the intent, so starred and read toggles made during this
		// visit survive recreation.
		if (savedInstanceState != null)
		{
			sids = savedInstanceState.getLongArray("article_ids");
			starreds = savedInstanceState.getBooleanArray("article_starreds");
			reads = savedInstanceState.getBooleanArray("article_reads");
			mCurrentIndex = savedInstanceState.getInt("current_id", 0);
		}
		else
		{
			sids = this.getIntent().getLongArrayExtra("article_ids");
			if (this.getIntent().hasExtra("article_starreds"))
			{
				starreds = this.getIntent().getBooleanArrayExtra("article_starreds");
			}
			if (this.getIntent().hasExtra("article_reads"))
			{
				reads = this.getIntent().getBooleanArrayExtra("article_reads");
			}
			mCurrentIndex = this.getIntent().getIntExtra("current_id", 0);
		}

		// Starring, and recording posted comments, stay enabled only when the caller supplied both
		// flag arrays.
		if (starreds == null || reads == null || starreds.length == 0)
			mAllowStarred = false;

		if (sids != null && sids.length != 0)
		{
			mCMSLoadState = new int[sids.length];
			mArticleLoadState = new int[sids.length];
		}

		// This must run after mAllowStarred and mCurrentIndex are set, because the ActionBarEx it
		// creates reads both.
		initSlidingUpPanel();

		mAdapter = new ContentPagerAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		mIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		mIndicator.setOnPageChangeListener(this);
		mIndicator.setCurrentItem(mCurrentIndex);
		((UnderlinePageIndicator)mIndicator).setSelectedColor(mCnbetaManager.getConfigureManager().getThemeColor());

		// Keeps up to two pages on each side alive, which matches the five-page window that
		// getRelatedViewer walks.
		mPager.setOffscreenPageLimit(2);

		if (android.os.Build.VERSION.SDK_INT > 18)
		{
			boolean b = mCnbetaManager.getConfigureManager().getBooleanSetting("full_screen", false);
			if (b)
				Util.hideSystemUI(getWindow().getDecorView());
		}

		//if start at the first index, we should manual set current page, because
		//the page change event is not fired for it.
		if (mCurrentIndex == 0)
			onPageSelected(mCurrentIndex);

		newUser();

		debug("onCreate", "current index:" + mCurrentIndex);
	}

	private void initTheme()
	{
		// The stored colour setting is a numeric string used as an index into cvs; anything other
		// than 0 to 4 throws.
		int val = Integer.parseInt(mCnbetaManager.getConfigureManager().getStringSetting("setting_color", "0"));
		int[] cvs = new int[] {
				R.style.Content_ThemeX1, R.style.Content_ThemeX2, R.style.Content_ThemeX3, R.style.Content_ThemeX4, R.style.Content_ThemeX5
		};
		setTheme(cvs[val]);
	}

	private void initSlidingUpPanel()
	{
		mSlidingUpPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		mSlidingUpPanel.setAnchorPoint(0.0f);
		mSlidingUpPanel.setPanelSlideListener(this);
		mSlidingUpPanel.setEnableDragViewTouchEvents(true);

		float density = this.getResources().getDisplayMetrics().density;
		// Converts dp to pixels and rounds to nearest; at density 2.0, 58 * 2.0 + 0.5 = 116.5,
		// truncated to 116.
		int val = (int)(SLIDINGUP_PANEL_HEIGHT * density + 0.5f);
		mSlidingUpPanel.setPanelHeight(val);

		View dragView = findViewById(R.id.comment_viewer_title);
		// Only the title bar starts a drag, so touches on the comment list itself scroll the list.
		mSlidingUpPanel.setDragView(dragView);

		mActionBarCM = new ActionBarEx();
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	/**
	 * Besides pager swipes, onCreate calls this for index 0, where no page-change event arrives.
	 */
	@Override
	public void onPageSelected(int position)
	{
		debug("onPageSelected", "" + position);
		mCurrentIndex = position;
		mCurrentArticleId = sids[position];

		if (mAllowStarred)
			mActionBarCM.updateStarred(starreds[mCurrentIndex]);

		// The read flag is set in memory and in the database only the first time a page is seen.
		if (reads != null && position < reads.length && !reads[position])
		{
			reads[position] = true;
			// status type 0: read
			mCnbetaManager.getDatabaseHelper().updateArticleStatus(mCurrentArticleId, 0, 1);
		}

		// If the sn is still empty, the comment request is deferred to onLoadArticleFinished,
		// which runs once the article has loaded.
		if (getContentViewer() != null)
		{
			String sn = getContentViewer().getSN();
			if (sn.length() != 0)
			{
				debug("onPageSelected", "load cmt sn : " + sn);
				requestLoadCM(mCurrentIndex, mCurrentArticleId, sn, getCMSLoadState(mCurrentIndex));
			}
			else
			{
				debug("onPageSelected", "wait sn ...");
			}
		}

		// Placeholder count, replaced when onLoadCommentFinished reports for this article.
		mActionBarCM.text.setText("? 条评论");
		mActionBarCM.text.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed()
	{
		// Back first collapses an expanded comment panel; only a second press leaves the activity.
		if (mSlidingUpPanel.isExpanded())
		{
			mSlidingUpPanel.collapsePane();
		}
		else
		{
			// The caller receives the id list under the key "artilce_ids", spelled exactly like
			// that.
			setResult(RESULT_CANCELED, new Intent().putStringArrayListExtra("artilce_ids", mMarkReadArticleIds));
			super.onBackPressed();
			overridePendingTransition(R.anim.anim_view_back_in, R.anim.anim_view_back_out);
		}
	}

	@Override
	public void onPanelSlide(View panel, float slideOffset)
	{
		// The toolbar buttons' alpha follows the panel slide offset, which ActionBarEx.onClick
		// relies on.
		mActionBarCM.updateMenuOpt(slideOffset);
	}

	@Override
	public void onPanelCollapsed(View panel) {}

	@Override
	public void onPanelExpanded(View panel) {}

	@Override
	public void onPanelAnchored(View panel) {}

	/**
	 * Wraps the panel's title bar; it must be built after setContentView, because it looks up its
	 * views in the activity layout.
	 */
	class ActionBarEx implements View.OnClickListener, PopupMenu.OnMenuItemClickListener
	{
		public ImageButton starred;
		public ImageButton share;
		public ImageButton option;

		public TextView text;
		public ProgressBar progress;

		public View titleView;

		public ActionBarEx()
		{
			View v = ContentActivity.this.findViewById(R.id.comment_viewer_title);
			starred = (ImageButton)v.findViewById(R.id.comment_viewer_starred);
			share = (ImageButton)v.findViewById(R.id.comment_viewer_shared);
			option = (ImageButton)v.findViewById(R.id.comment_viewer_option);
			text = (TextView)v.findViewById(R.id.comment_viewer_textview);
			progress = (ProgressBar)v.findViewById(R.id.comment_viewer_progress);
			share.setOnClickListener(this);
			starred.setOnClickListener(this);
			option.setOnClickListener(this);
			titleView = v;

			// The star icon starts at the flag of the page shown; without flag arrays the button
			// is hidden, so onStarred can only be reached when starreds exists.
			if (mAllowStarred)
				updateStarred(starreds[mCurrentIndex]);
			else
				starred.setVisibility(View.GONE);
		}

		@Override
		public void onClick(View view)
		{
			// Buttons faded below 0.2 alpha by updateMenuOpt are treated as hidden and ignore
			// taps.
			if (view.getAlpha() < 0.2f)
				return;

			if (view == share)
			{
				ContentActivity.this.onShared();
			}
			else if (view == option)
			{
				onOption(view);
			}
			else if (view == starred)
			{
				ContentActivity.this.onStarred();
			}
		}

		/**
		 * Builds the popup each time so the theme and full-screen titles match the current
		 * settings.
		 */
		private void onOption(View v)
		{
			PopupMenu popup = new PopupMenu(ContentActivity.this, v);
			MenuInflater inflater = popup.getMenuInflater();
			Menu menu = popup.getMenu();
			inflater.inflate(R.menu.content_viewer, menu);

			// We can use this way to update menu item ui.
			MenuItem item = menu.findItem(R.id.action_change_theme);
			boolean b = mCnbetaManager.getConfigureManager().getBooleanSetting("night_mode", false);
			if (b)
				item.setTitle(R.string.action_theme);
			else
				item.setTitle(R.string.action_theme_2);

			item = menu.findItem(R.id.action_full_screen);
			// Immersive full screen is offered only above API 18, the same check used in onCreate
			// and onMenuItemClick.
			if (android.os.Build.VERSION.SDK_INT > 18)
			{
				item.setVisible(true);
				b = mCnbetaManager.getConfigureManager().getBooleanSetting("full_screen", false);
				if (b)
					item.setTitle(R.string.action_full_screen2);
				else
					item.setTitle(R.string.action_full_screen);
			}
			else
			{
				item.setVisible(false);
			}

			popup.setOnMenuItemClickListener(this);
			popup.show();
		}

		private void updateStarred(boolean s)
		{
			if (s)
				starred.setImageResource(R.drawable.rating_important);
			else
				starred.setImageResource(R.drawable.rating_not_important);
		}

		public void updateMenuOpt(float f)
		{
			starred.setAlpha(f);
			option.setAlpha(f);
			share.setAlpha(f);
		}

		/**
		 * Always returns false, so every action runs here and the click is reported as unhandled.
		 */
		@Override
		public boolean onMenuItemClick(MenuItem menuItem)
		{
			switch (menuItem.getItemId())
			{
			case R.id.action_rate:
				onRate();
				break;

			case R.id.action_full_screen:
				// Flips the stored flag and applies it right away, so the setting and the window
				// state stay in step.
				if (android.os.Build.VERSION.SDK_INT > 18)
				{
					boolean b = mCnbetaManager.getConfigureManager().getBooleanSetting("full_screen", false);
					b = !b;
					mCnbetaManager.getConfigureManager().setBooleanSetting("full_screen", b);
					if (b)
						Util.hideSystemUI(getWindow().getDecorView());
					else
						Util.showSystemUI(getWindow().getDecorView());
				}
				break;

			case R.id.action_reload:
				getContentViewer().reload(true, false);
				break;

			case R.id.action_post_comment:
				getCommentViewer().postComment(null);
				break;

			case R.id.action_font_size:
				changeFont();
				break;

			case R.id.action_change_theme:
				// The setting is toggled before changeTheme, because the viewers read it when they
				// refresh.
				boolean b = mCnbetaManager.getConfigureManager().getBooleanSetting("night_mode", false);
				mCnbetaManager.getConfigureManager().setBooleanSetting("night_mode", !b);
				changeTheme();
				break;

			case R.id.action_load_src:
				getContentViewer().showSrcPage();
				break;
			}
			return false;
		}
	}

	public void onOpenCMSPanel()
	{
		mSlidingUpPanel.expandPane();
	}

	/**
	 * Forwards mCurrentArticleId and mCurrentIndex, not the index and sid arguments, together with
	 * the given sn and state; the arguments are only logged.
	 */
	private void requestLoadCM(int index, long sid, String sn, int cm_status)
	{
		debug("requestLoadCM", "index : " + index + " sid : " + sid + " sn : " + sn + " CMS_STATE : " + cm_status);
		CommentsViewer viewer = this.getCommentViewer();
		if (viewer!= null)
		{
			viewer.requestLoad(mCurrentArticleId, mCurrentIndex, sn, cm_status);
		}
		else
		{
			Util.Log(TAG, "requestLoadCM() => load comments failed, viewer is null.");
		}
	}

	private void onShared()
	{
		debug("Menu", "onShared()");
		// getSharedString returns an empty string when no article is loaded, so nothing is shared
		// then.
		String str = getSharedString();
		if (str != null && str.length() != 0)
		{
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, str);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, "分享到"));
		}
	}

	@SuppressLint("InflateParams")
	private void onRate()
	{
		debug("Menu", "onRate()");

		final Articlex a = getCurrentArticle();
		if (a != null)
		{
			// Rating is refused in offline mode with the same message used for posting comments.
			if(mCnbetaManager.getConfigureManager().isOfflineMode())
			{
				Util.showResult(this, R.string.comments_viewer_cannot_post);
			}
			else
			{
				// Index 0 is the prompt, 1 to 5 hold the texts for the second bar, and 6 to 10 the
				// texts for the first bar.
				final int[] res = new int[]
				{
					R.string.content_viewer_rate_0,
					R.string.content_viewer_rate_F1,
					R.string.content_viewer_rate_F2,
					R.string.content_viewer_rate_F3,
					R.string.content_viewer_rate_F4,
					R.string.content_viewer_rate_F5,

					R.string.content_viewer_rate_1,
					R.string.content_viewer_rate_2,
					R.string.content_viewer_rate_3,
					R.string.content_viewer_rate_4,
					R.string.content_viewer_rate_5
				};

				View layout = getLayoutInflater().inflate(R.layout.dialog_view_content_rate, null);
				final TextView tv = (TextView)layout.findViewById(R.id.dialog_view_content_textView);
				final RatingBar r1 = (RatingBar)layout.findViewById(R.id.dialog_view_content_ratingBar);
				final RatingBar r2 = (RatingBar)layout.findViewById(R.id.dialog_view_content_ratingBar2);
				tv.setText(res[0]);
				RatingBar.OnRatingBarChangeListener listener = new RatingBar.OnRatingBarChangeListener()
				{
					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
					{
						// The setRating(0) calls below also fire this listener, but with fromUser
						// false, so they cause no loop.
						if (fromUser)
						{
							int v = (int)rating;
							if (ratingBar == r1)
							{
								// A first-bar rating of 3 gives v = 8 and text res[8]; the second
								// bar at 2 gives res[2]; 0 on either bar gives the prompt.
								if (v != 0)
									v += 5;

								// Clearing the other bar keeps only one bar non-zero, which the
								// positive button depends on.
								r2.setRating(0.0f);
							}
							else
							{
								r1.setRating(0.0f);
							}
							tv.setText(res[v]);
						}
					}
				};
				r1.setOnRatingBarChangeListener(listener);
				r2.setOnRatingBarChangeListener(listener);

				new AccentAlertDialog.Builder(this)
				.setTitle(R.string.content_viewer_rate)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(layout)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The first bar gives a positive value and the second a negative one, so 3
						// stars on the first sends 3 and 2 on the second sends -2; both at zero
						// sends 0.
						int f1 = (int)r1.getRating();
						if (f1 == 0)
						{
							f1 = -(int)r2.getRating();
						}
						rateArticle(f1);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
			}
		}
	}

	/**
	 * Rating is done in two requests: page 1 of the comment list is fetched only for its token,
	 * then operateComment sends the value with that token.
	 */
	private void rateArticle(final int value)
	{
		Util.Log(TAG, "rateArticle() => " + value);

		final Articlex a = getCurrentArticle();
		if (a != null)
		{
			mCnbetaManager.getCommentList(1, a.sid, a.sn, new XRequestCallback()
			{
				@Override
				public void onResult(int result, Object extend)
				{
					// A failed request, a null result or a missing token ends the chain with a log
					// line and no rating is sent.
					if(result == XRequestCallback.FAILURE || extend == null)
					{
						Util.Log(TAG, "request token failed.");
					}
					else
					{
						CnBetaParserV2.CommentResult r = (CnBetaParserV2.CommentResult)extend;
						if (r.token == null)
						{
							Util.Log(TAG, "request token is null.");
							return;
						}
						mCnbetaManager.getRequestManager().operateComment(
								0, a.sid, 3, r.token, String.valueOf(value), mRateRequestCallback);
					}
				}
			});
		}
	}

	/**
	 * Only logs the outcome; the int result is compared with the current article id to choose the
	 * message.
	 */
	private XRequestCallback mRateRequestCallback = new XRequestCallback()
	{
		@Override
		public void onResult(int result, Object extend)
		{
			if (result == XRequestCallback.FAILURE || extend == null)
			{
				Util.Log(TAG, "rate error.");
			}
			else
			{
				if (result == getCurrentArticleId())
				{
					Util.Log(TAG, "rate " + extend);
				}
				else
				{
					Util.Log(TAG, "sid : " + result + " rate " + extend);
				}
			}
		}
	};

	/**
	 * The text is the title followed by the article link built from the current id.
	 */
	private String getSharedString()
	{
		StringBuilder result = new StringBuilder();

		Articlex article = getCurrentArticle();
		if(article != null)
		{
			result.append("我发现这篇文章很有趣 :");
			result.append(article.title);
			result.append("( ");
			result.append("http://cnbeta.com/articles/" + getCurrentArticleId() + ".htm");
			result.append(" ) 分享自pure cnbeta阅读器.");
			Util.Log(result.toString());
		}
		return result.toString();
	}


	/**
	 * Builds a new ContentViewer for each position; the pager's fragment manager keeps created
	 * pages under its switcher tags, which getFragmentByIndex looks up.
	 */
	class ContentPagerAdapter extends FragmentPagerAdapter
	{
		public ContentPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public Fragment getItem(int position)
		{
			ContentViewer fragment = new ContentViewer();
			fragment.setArticleId(sids[position], position);
			return fragment;
		}

		@Override
		public int getCount()
		{
			// An empty pager when no ids were passed in.
			return sids != null ? sids.length : 0;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The keys match those read in onCreate, so the flag arrays and position come back after
		// recreation.
		outState.putLongArray("article_ids", sids);
		outState.putBooleanArray("article_starreds", starreds);
		outState.putBooleanArray("article_reads", reads);
		outState.putInt("current_id", mCurrentIndex);
		super.onSaveInstanceState(outState);
	}

	private void onStarred()
	{
		debug("Menu", "onStarred()");

		final Articlex a = getCurrentArticle();
		if (a != null)
		{
			final long sid = getCurrentArticleId();
			// The flag is flipped in memory and the icon updated right away, while the database
			// write runs on a background thread.
			starreds[mCurrentIndex] = !starreds[mCurrentIndex];
			mActionBarCM.updateStarred(starreds[mCurrentIndex]);
			// sid and value are captured before the thread starts, so a page change during the
			// write cannot alter what is stored.
			final int value = starreds[mCurrentIndex] ? 1 : 0;

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// status type 1: starred
					mCnbetaManager.getDatabaseHelper().updateArticleStatus(
						sid, 1, value);
				}
			}).start();
		}
	}

	/**
	 * Guarded by mAllowStarred, so the status is recorded only when the caller passed the flag
	 * arrays.
	 */
	public void onCommentPosted(long sid)
	{
		debug("onCommentPosted", "" + sid);
		// status type 2: postcomment, only for articles the local lists can show
		if (mAllowStarred)
			mCnbetaManager.getDatabaseHelper().updateArticleStatus(sid, 2, 1);
	}

	public ContentViewer getContentViewer()
	{
		return getCurrentFragment();
	}

	public CommentsViewer getCommentViewer()
	{
		// The comment viewer sits in a fixed container, unlike the article pages, which are found
		// by pager tag.
		return (CommentsViewer)getSupportFragmentManager().findFragmentById(R.id.layout_frament);
	}

	/**
	 * Can return null when the fragment for mCurrentIndex has not been created yet.
	 */
	private ContentViewer getCurrentFragment()
	{
		return (ContentViewer)getFragmentByIndex(mCurrentIndex);
	}

	private void changeFont()
	{
		Util.Log("ContentActivity", "changeFont()");

		View view = getLayoutInflater().inflate(R.layout.pop_window_site_view, null);
		ListView listView = (ListView) view.findViewById(R.id.list_view_site);

		String[] site = new String[]
		{
			"很大", "较大", "正常", "较小", "很小"
		};

		ArrayAdapter<String> adapter =
			new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, site);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The list position is the stored font size, so the row order must match the sizes the
		// configuration expects.
		listView.setItemChecked(mCnbetaManager.getConfigureManager().getFontSize(), true);

		AccentAlertDialog.Builder builder = new AccentAlertDialog.Builder(this);
		builder.setView(view);
		final AlertDialog dialog = builder.create();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				dialog.dismiss();

				mCnbetaManager.getConfigureManager().setFontSize(position);

				ContentViewer[] viewer = getRelatedViewer();
				if (viewer != null)
				{
					for (int k = 0; k < viewer.length; ++k)
					{
						if (viewer[k] != null)
						{
							viewer[k].updateThemeAndFont();
						}
					}
				}
			}
		});

		dialog.show();
	}

	/**
	 * Only refreshes pages already created; pages built later pick up the setting when they are
	 * made.
	 */
	private void changeTheme()
	{
		Util.Log(TAG, "changeTheme() => ");
		ContentViewer[] viewer = getRelatedViewer();
		if (viewer != null)
		{
			for (int k = 0; k < viewer.length; ++k)
			{
				if (viewer[k] != null)
				{
					viewer[k].updateThemeAndFont();
				}
			}
		}
	}

	/**
	 * Fills a five-slot array with the pages from two before to two after the current one, packed
	 * from slot 0; at index 0 of ten ids, slots 0 to 2 hold pages 0 to 2 and slots 3 and 4 stay
	 * null.
	 */
	private ContentViewer[] getRelatedViewer()
	{
		ContentViewer[] viewer = null;
		if (sids != null && sids.length != 0)
		{
			// Previous 2 and next 2
			viewer = new ContentViewer[5];
			int length = -1;
			for (int k = mCurrentIndex-2; k <= mCurrentIndex+2; ++k)
			{
				if (k >= 0 && k < sids.length)
				{
					// A slot can also be null when that page's fragment does not exist yet, so
					// callers check each entry.
					viewer[++length] = (ContentViewer)getFragmentByIndex(k);
				}
			}
		}
		else
		{
			Util.Log(TAG, "getRelatedViewer() => sid is null.");
		}
		return viewer;
	}

	private Fragment getFragmentByIndex(int index)
	{
		// The tag is the name FragmentPagerAdapter gives its pages when getItemId is the position.
		return getSupportFragmentManager().findFragmentByTag(
			"android:switcher:" + R.id.pager + ":" + index);
	}

	public void onLoadArticleStarted()
	{
		
	}

	public void onLoadArticleFinished(long sid, ContentPageData result)
	{
		debug("onLoadArticleFinished", "" + sid);
		// Results for neighbouring pages loaded offscreen do not trigger a comment load.
		boolean isCurrent = sid == getCurrentArticleId();
		if (isCurrent)
		{
			ContentViewer view = getContentViewer();
			if (view != null)
			{
				String sn = view.getSN();
				debug("onLoadArticleFinished", "sid => " + sid + " now sn => " + sn);

				// While the page is still loading for the first time with no sn, the comment
				// request waits for a later call.
				if (sn.length() == 0 && view.getInitLoading())
				{
					debug("onLoadArticleFinished", "initloading... sn is null. skip load cms.");
				}
				else
				{
					requestLoadCM(mCurrentIndex, sid, sn, getCMSLoadState(mCurrentIndex));
				}
			}
		}
		else
		{
			debug("onLoadArticleFinished", "child view update " + sid + " finished. But didn't need to update Main UI.");
		}
	}

	public void onLoadCommentStarted(long sid)
	{
		
	}

	/**
	 * Results for any article other than the current one are ignored.
	 */
	public void onLoadCommentFinished(boolean result, long sid, String cmt_count)
	{
		if (sid == getCurrentArticleId())
		{
			debug("onLoadCommentFinished", "sid => " + sid + " count => " + cmt_count);
			// A "-" count removes any "+" from the text shown; an empty count leaves the text
			// unchanged.
			if (cmt_count.equals("-"))
			{
				String str = mActionBarCM.text.getText().toString().replace("+","");
				mActionBarCM.text.setText(str);
			}
			else
			{
				if (cmt_count.length() > 0)
					mActionBarCM.text.setText(cmt_count + " 条评论");
			}
		}
	}

	private void newUser()
	{
		// The flag is cleared before the dialog is shown, so the tip appears only once.
		boolean b = mCnbetaManager.getConfigureManager().getBooleanSetting("new_user2", true);
		if (b)
		{
			mCnbetaManager.getConfigureManager().setBooleanSetting("new_user2", false);
			String str = "可以拖动或者点击底下的工具栏查看评论! 双击新闻也能打开!\n"
			+ "\n 4.4的用户可以尝试下全屏模式!\n\n";
			new AccentAlertDialog.Builder(this)
				.setTitle("我又来了>_<")
				.setMessage(str)
				.setPositiveButton("你千万别再出来了", null)
				.show();
		}
	}

}
