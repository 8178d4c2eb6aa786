/*
 * Lets the user write and send a comment on one article, optionally as a reply that shows the
 * quoted comment. Creation applies the configured theme, takes title, article id, reply id, token
 * and quote from saved state or the launching intent, builds a custom action bar, and at once
 * requests a security-code image. Sending checks the code and text, appends the configured tail,
 * locks the inputs and hands the post to the request manager. Results come back through callbacks
 * that hop to the main thread via mHandler. Success returns RESULT_OK and closes; failure unlocks
 * the inputs for another try.
 */
package com.caldevik.cnbetareader.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldelix.holoaccent.AccentHelper;
import com.caldelix.holoaccent.dialog.AccentAlertDialog;
import com.caldevik.cnbetareader.MainApplication;
import com.caldevik.cnbetareader.R;
import com.caldevik.cnbetareader.XCnbetaManager;
import com.caldevik.cnbetareader.XRequestCallback;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Swipe-back activity: dragging from the left edge closes it, since onCreate enables only that
 * edge. It also serves as the click listener for the action bar's option button, which opens a
 * popup menu.
 */
public class PostCommentView extends SwipeBackActivity implements View.OnClickListener {
    private static final String TAG = "PostCommentView";

    private XCnbetaManager mCnbetaManager;
    private SwipeBackLayout mSwipeBackLayout;
    /**
     * Shown as the header text and restored across recreation with the other extras.
     */
    private String mArticleTitle;
    private String mToken;
    /**
     * HTML of the quoted comment; an empty string hides the quote view instead of rendering it.
     */
    private String mQuote;
    /**
     * Article id; 0 when absent from the extras. Used for the security-code request, the post and
     * the Referer header.
     */
    private long mSid;
    /**
     * Id of the comment being replied to; 0 means a top-level comment, and post() then sends no
     * pid field.
     */
    private long mTid;
    private TextView mTextViewTitle;
    private TextView mTextViewQuote;
    private EditText mEditTextComment;
    private EditText mEditTextCode;
    private ImageView mImageViewCode;
    private ProgressBar mProgressBarCode;
    // action bar
    private View mActionBack;
    private ProgressBar mProgressBar;

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper. Both
     * request callbacks post their UI work through it.
     */
    private Handler mHandler = new Handler();
    private final AccentHelper mAccentHelper = new AccentHelper();

    /**
     * Routes every resource lookup through the accent helper, which wraps the superclass
     * resources.
     */
    @Override
    public Resources getResources() {
        return mAccentHelper.getResources(this, super.getResources());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mCnbetaManager = ((MainApplication) getApplication()).getCnbetaManager();
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick up the configured theme.
        setTheme(mCnbetaManager.getConfigureManager().getTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_comment);
        mSwipeBackLayout = getSwipeBackLayout();
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        initView(savedInstanceState);
    }

    private void initView(Bundle savedInstanceState) {
        // Saved state takes priority over the intent. Both sources use the same keys, including
        // the spelling "quto", which must match onSaveInstanceState and whatever code launches
        // this screen.
        if (savedInstanceState != null) {
            mArticleTitle = savedInstanceState.getString("title");
            mSid = savedInstanceState.getLong("sid", 0);
            mTid = savedInstanceState.getLong("tid", 0);
            mToken = savedInstanceState.getString("token");
            mQuote = savedInstanceState.getString("quto");
        } else {
            Intent intent = getIntent();
            mArticleTitle = intent.getStringExtra("title");
            mSid = intent.getLongExtra("sid", 0);
            mTid = intent.getLongExtra("tid", 0);
            mToken = intent.getStringExtra("token");
            mQuote = intent.getStringExtra("quto");
        }
        Util.Log("title : " + mArticleTitle);
        Util.Log("sid : " + mSid);
        Util.Log("tid : " + mTid);
        Util.Log("quto : " + mQuote);
        // find widget..
        initActionBar();
        mTextViewTitle = (TextView) findViewById(R.id.text_view_post_comment_title);
        mTextViewQuote = (TextView) findViewById(R.id.text_view_post_comment_quto);
        mEditTextComment = (EditText) findViewById(R.id.edit_view_post_comment_comment);
        mEditTextCode = (EditText) findViewById(R.id.edit_view_post_comment_safe_code);
        mImageViewCode = (ImageView) findViewById(R.id.image_view_post_comment_safe_code);
        mProgressBarCode = (ProgressBar) findViewById(R.id.progress_bar_post_comment_code);
        mTextViewTitle.setText(mArticleTitle);
        // An empty quote collapses the view with GONE so it takes no space; otherwise the quote is
        // parsed as HTML.
        if (mQuote.isEmpty()) {
            mTextViewQuote.setVisibility(View.GONE);
        } else {
            mTextViewQuote.setText(Html.fromHtml(mQuote));
        }
        // The first security-code image is requested at once, so a code can be typed as soon as it
        // arrives.
        getValidImage();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        // Inflated with no parent; the MATCH_PARENT params below make it fill the whole bar.
        View customView = getLayoutInflater().inflate(R.layout.actionbar_post_layout, null);
        customView.setBackgroundColor(mCnbetaManager.getConfigureManager().getThemeColor());
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // Only DISPLAY_SHOW_CUSTOM is set, so the default title and home display are replaced by
        // the custom view.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBack = customView.findViewById(R.id.ab_back);
        ImageView menuButton = (ImageView) customView.findViewById(R.id.ab_expand);
        menuButton.setVisibility(View.GONE);
        ((TextView) customView.findViewById(R.id.ab_title)).setText("发表评论");
        mProgressBar = (ProgressBar) customView.findViewById(R.id.ab_progress);
        mActionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The option button goes to this activity's onClick(View), which builds the popup menu.
        customView.findViewById(R.id.ab_action_option).setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the same five keys that initView reads back, so a recreated activity keeps its
        // article, reply target and token.
        outState.putString("title", mArticleTitle);
        outState.putLong("sid", mSid);
        outState.putLong("tid", mTid);
        outState.putString("token", mToken);
        outState.putString("quto", mQuote);
        super.onSaveInstanceState(outState);
    }

    /**
     * Receives the security-code image; extend is expected to be the raw image bytes, or null on
     * failure. The work is posted to the main thread because the view changes must run there.
     */
    private XRequestCallback mRequestImageCallback = new XRequestCallback() {
        @Override
        public void onResult(final int result, final Object extend) {
            if (mHandler == null) {
                Util.Log(TAG, "PostViewer is null.");
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On a failed download a refresh icon is shown centered in place of the
                        // code image.
                        if (extend == null || mImageViewCode == null) {
                            if (mImageViewCode != null) {
                                mImageViewCode.setScaleType(ImageView.ScaleType.CENTER);
                                mImageViewCode.setImageResource(R.drawable.navigation_refresh);
                            }
                            Util.Log(TAG, "get vaild image failed.");
                        } else {
                            byte[] bytes = (byte[]) extend;
                            Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            if (bm != null) {
                                mImageViewCode.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                mImageViewCode.setImageBitmap(bm);
                                Util.Log(TAG, "get vaild image ok.");
                            } else {
                                Util.Log(TAG, "decode vaild image failed.");
                            }
                        }
                        // Hides the spinner and shows the image view on every path, undoing what
                        // getValidImage set.
                        mProgressBarCode.setVisibility(View.GONE);
                        mImageViewCode.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    /**
     * Shows a spinner in place of the code image until mRequestImageCallback answers. Each call
     * asks for a fresh image using the article id and token.
     */
    private void getValidImage() {
        Util.Log(TAG, "getValidImage()...");
        mImageViewCode.setVisibility(View.GONE);
        mProgressBarCode.setVisibility(View.VISIBLE);
        mCnbetaManager.getRequestManager().getSeccodeImage(mSid, mToken, mRequestImageCallback);
    }

    /**
     * Its View parameter is not read. The code must be exactly four characters, so "12345" or
     * "abc" is rejected with a message. The comment only has to be non-empty, so whitespace-only
     * text passes.
     */
    public void onPostComment(View v) {
        Util.Log("onPostComment");
        String code = mEditTextCode.getText().toString();
        if (code.isEmpty() || code.length() != 4) {
            Util.Log("error vaild code !");
            Util.showResult(this, R.string.post_comment_error_code);
            return;
        }
        String content = mEditTextComment.getText().toString();
        if (content.isEmpty() || content.length() == 0) {
            Util.Log("your content error !");
            Util.showResult(this, R.string.post_comment_error_comment);
            return;
        }
        String tail = mCnbetaManager.getConfigureManager().getCommentsTail();
        // An empty tail leaves the text unchanged; otherwise it is joined with one space, so
        // "hello" with tail "sig" becomes "hello sig".
        if (tail.length() != 0) {
            content = content + " " + tail;
        }
        postComment(content, code);
    }

    /**
     * Reports RESULT_CANCELED before finishing, so the caller knows nothing was posted, and plays
     * the same back animation as onBackPressed.
     */
    public void onPostCancel(View v) {
        Util.Log("onPostCancel");
        setResult(Activity.RESULT_CANCELED, null);
        finish();
        overridePendingTransition(R.anim.anim_view_back_in, R.anim.anim_view_back_out);
    }

    public void onRefreshSafeCode(View v) {
        Util.Log(TAG, "onRefreshSafeCode.");
        // The old code belonged to the previous image, so it is cleared before a new image is
        // requested.
        mEditTextCode.getText().clear(); // edittext
        getValidImage();
    }

    /**
     * Receives the outcome of a post, either from the request manager or from post(). Only FAILURE
     * counts as failure; any other result value is treated as success.
     */
    private XRequestCallback mRequestCallback = new XRequestCallback() {
        @Override
        public void onResult(final int result, final Object extend) {
            if (mHandler == null) {
                Util.Log(TAG, "PostViewer is null.");
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the progress indicator that postComment turned on, whatever the
                        // outcome.
                        PostCommentView.this.setProgressBarIndeterminateVisibility(false);
                        // 1 means the post failed
                        if (result == XRequestCallback.FAILURE) {
                            // These re-enable the three inputs that postComment locked, so the
                            // user can fix the code or text and resend.
                            if (mEditTextComment != null) {
                                mEditTextComment.setEnabled(true);
                            }
                            if (mEditTextCode != null) {
                                mEditTextCode.setEnabled(true);
                            }
                            if (mImageViewCode != null) {
                                mImageViewCode.setEnabled(true);
                            }
                            Util.showResult(PostCommentView.this, R.string.post_comment_failed);
                        } else {
                            Util.showResult(PostCommentView.this, R.string.post_comment_ok);
                            // RESULT_OK must be set before finish() for the caller to receive it.
                            PostCommentView.this.setResult(Activity.RESULT_OK, null);
                            PostCommentView.this.finish();
                            PostCommentView.this.overridePendingTransition(R.anim.anim_view_back_in, R.anim.anim_view_back_out);
                        }
                    }
                });
            }
        }
    };

    /**
     * Locks the comment, code and image views so nothing can be edited or resent while a post is
     * pending; only a failed result unlocks them.
     */
    private void postComment(final String content, final String seccode) {
        if (mEditTextComment != null) {
            mEditTextComment.setEnabled(false);
        }
        if (mEditTextCode != null) {
            mEditTextCode.setEnabled(false);
        }
        if (mImageViewCode != null) {
            mImageViewCode.setEnabled(false);
        }
        this.setProgressBarIndeterminateVisibility(true);
        mCnbetaManager.getRequestManager().postComment(content, mTid, mSid, seccode, mToken, mRequestCallback);
    }

    /**
     * Posts the comment directly on a new background thread with browser-like headers and form
     * fields. It then reads the JSON reply and reports through mRequestCallback, which moves the
     * result to the main thread.
     */
    private void post(final String content, final String seccode) {
        Util.Log(TAG, "postComment() content : " + content);
        Util.Log(TAG, "postComment() seccode : " + seccode);
        Util.Log(TAG, "postComment() token : " + mToken);
        Util.Log(TAG, "postComment() sid : " + mSid);
        Util.Log(TAG, "postComment() tid : " + mTid);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json, text/javascript, */*; q=0.01");
                headers.put("Accept-Encoding", "gzip,deflate,sdch");
                headers.put("Accept-Language", "en-US,en;q=0.8,zh-CN;q=0.6,zh;q=0.4");
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                headers.put("Referer", "http://www.cnbeta.com/articles/" + mSid + ".htm");
                headers.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.137 Safari/537.36");
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Origin", "http://www.cnbeta.com");
                headers.put("Connection", "keep-alive");
                // The token goes out both as a cookie and as a form field.
                headers.put("Cookie", "YII_CSRF_TOKEN=" + mToken + ";");
                HashMap<String, String> pairs = new HashMap<String, String>();
                try {
                    // If encoding throws, the content field is left out of the form. UTF-8 is a
                    // charset every Java platform must support.
                    String tmp = URLEncoder.encode(content, "UTF-8");
                    pairs.put("content", tmp);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                pairs.put("seccode", seccode);
                pairs.put("YII_CSRF_TOKEN", mToken);
                pairs.put("sid", String.valueOf(mSid));
                pairs.put("op", "publish");
                pairs.put("name", "");
                pairs.put("sync", "");
                // key => pid(tid)
                if (mTid != 0) {
                    pairs.put("pid", String.valueOf(mTid));
                }
                HttpResponse resp = mCnbetaManager.getPageManager().postSync("http://www.cnbeta.com/comment", headers, pairs, false);
                // Starts as FAILURE and becomes SUCCESS only when the body parses as JSON with
                // status "success". A null response, an unreadable body, invalid JSON or a missing
                // status all leave FAILURE.
                int result = XRequestCallback.FAILURE;
                if (resp != null) {
                    try {
                        String str = PageManager.InputStreamTOString(resp.getEntity().getContent());
                        Util.Log("postComment() => " + str);
                        if (new JSONObject(str).getString("status").equals("success")) {
                            result = XRequestCallback.SUCCESS;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mRequestCallback.onResult(result, null);
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed(), which finishes the activity, so the cancel result is
        // delivered.
        setResult(Activity.RESULT_CANCELED, null);
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_view_back_in, R.anim.anim_view_back_out);
    }

    /**
     * Opens a dialog whose text box holds the current tail fully selected, so typing replaces it.
     * Confirming saves whatever was typed; an empty tail then stops onPostComment from appending
     * anything. Cancel leaves the setting unchanged.
     */
    private void onChangeTail() {
        final String tail = mCnbetaManager.getConfigureManager().getCommentsTail();
        final EditText tv = new EditText(this);
        tv.setText(tail);
        tv.selectAll();
        new AccentAlertDialog.Builder(this).setTitle(R.string.post_comment_input_tail).setIcon(android.R.drawable.ic_dialog_info).setView(tv).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String s = tv.getText().toString();
                Util.Log(TAG, "onChangeTail() " + s);
                mCnbetaManager.getConfigureManager().setCommentsTail(s);
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    private void onChooseCommonStatement() {
        final String[] statements = mCnbetaManager.getConfigureManager().getCommonStatements();
        // With no saved statements, an info dialog explains that instead of showing an empty list.
        if (statements.length == 0) {
            new AccentAlertDialog.Builder(this).setTitle(R.string.post_comment_dialog_info_title).setNegativeButton(R.string.yes, null).setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.post_comment_dialog_info_no_common_statement).show();
        } else {
            new AccentAlertDialog.Builder(this).setTitle(R.string.post_comment_choose_common_statement).setNegativeButton(R.string.cancel, null).setItems(statements, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Picking a statement replaces the whole comment text rather than inserting it
                    // at the cursor.
                    mEditTextComment.setText(statements[which]);
                }
            }).show();
        }
    }

    private void onSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // Settings is started for a result with request code 1, and opens with the forward
        // animation.
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.anim_view_open_in, R.anim.anim_view_open_out);
    }

    @Override
    public void onClick(View v) {
        // A new popup is built on each click, anchored to the button that was tapped.
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();
        inflater.inflate(R.menu.post_comment, menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_change_tail:
                        PostCommentView.this.onChangeTail();
                        break;
                    case R.id.action_choose_common_statement:
                        PostCommentView.this.onChooseCommonStatement();
                        break;
                    case R.id.action_settings:
                        PostCommentView.this.onSettings();
                        break;
                    default:
                        break;
                }
                // Returns false for every item, including those it handled.
                return false;
            }

        });
        popup.show();
    }
}
