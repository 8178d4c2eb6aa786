/*
 * Tests the comment panel of a ContentActivity against the CnBetaSite stub. It checks that the
 * panel lists the site's comments, that the row actions reach the site or start activities, and
 * that posting goes through captcha checks, the comment tail and common statements. setUp opens
 * one article and waits until the panel holds as many comments as the site has for it. choose
 * drives the per-row action dialog.
 */
package com.caldevik.cnbetareader;

import static com.caldevik.cnbetareader.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldevik.cnbetareader.activity.ContentActivity;
import com.caldevik.cnbetareader.activity.PostCommentView;
import com.caldevik.cnbetareader.data.Commentx;

import cnbetasite.CnBetaSite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	private CnBetaSite site;
	private CnBetaSite.Article article;
	private ContentActivity content;

	@Before
	public void setUp() throws Exception {
		site = CnBetaSite.start();
		// Uses the fifth newest article.
		article = site.newestFirst().get(4); // it has three comments, the third quoting the second
		content = ArticleTest.open(article.sid);
		// Tests may index rows from here on, because this wait guarantees that the full set is
		// loaded.
		assertTrue(waitFor(() -> comments().size() == site.comments(article.sid).size()));
	}

	private ListView list() {
		return (ListView) content.findViewById(R.id.gr_list_view).findViewById(android.R.id.list);
	}

	private List<Commentx> comments() {
		return MainScreenTest.rows(list(), Commentx.class);
	}

	/**
	 * Row 0 is list position 1, which is why one is added. The actions are indexed as the test
	 * below uses them: 0 quotes, 1 supports, 2 opposes, 3 reports and 4 shares.
	 */
	private void choose(int row, int action) {
		list().performItemClick(null, row + 1, 0);
		ListView menu = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		menu.performItemClick(null, action, 0);
	}

	@Test
	public void commentsPanelListsTheSiteComments() throws Exception {
		List<CnBetaSite.Comment> sent = site.comments(article.sid);
		assertTrue(waitFor(() -> ((TextView) content.findViewById(R.id.comment_viewer_textview)).getText().toString()
				.equals(sent.size() + " 条评论")));
		// The panel lists newest first, so row 0 matches the last comment in the site's list.
		Commentx newest = comments().get(0);
		CnBetaSite.Comment last = sent.get(sent.size() - 1);
		assertEquals(last.tid, newest.tid);
		assertEquals(last.text, newest.comment);
		// Finds a reply through its non-zero pid, then the comment whose tid it names. The shown
		// quote must be "@", the quoted name, ":" and the quoted text.
		CnBetaSite.Comment reply = sent.stream().filter(c -> c.pid != 0).findFirst().get();
		CnBetaSite.Comment quoted = sent.stream().filter(c -> c.tid == reply.pid).findFirst().get();
		assertEquals("@" + quoted.name + ":" + quoted.text,
				comments().stream().filter(c -> c.tid == reply.tid).findFirst().get().quote);

		// Adapter position 1 is the newest comment's row. Its name line adds the host in brackets.
		android.view.View row = list().getAdapter().getView(1, null, list());
		assertEquals(last.name + " [" + last.host + "]",
				((TextView) row.findViewById(R.id.list_view_item_name)).getText().toString());
		assertEquals("支持 (" + last.support + ")  反对 (" + last.against + ")",
				((TextView) row.findViewById(R.id.list_view_item_support)).getText().toString());
	}

	@Test
	public void commentActionsReachTheSite() throws Exception {
		List<CnBetaSite.Comment> sent = new ArrayList<CnBetaSite.Comment>(site.comments(article.sid));
		int n = sent.size();
		CnBetaSite.Comment newest = sent.get(n - 1), middle = sent.get(n - 2), oldest = sent.get(n - 3);
		int support = newest.support, against = middle.against, reports = oldest.reports;
		// Rows 0, 1 and 2 are the three newest comments, matched to the site's last three entries.
		choose(0, 1);
		choose(1, 2);
		choose(2, 3);
		assertTrue(waitFor(() -> newest.support == support + 1 && middle.against == against + 1
				&& oldest.reports == reports + 1));
		// The shown score of row 0 must follow the support count up by one.
		assertEquals(support + 1, comments().get(0).score);

		choose(0, 0);
		Intent quote = shadowOf(content).getNextStartedActivity();
		assertEquals(PostCommentView.class.getName(), quote.getComponent().getClassName());
		assertEquals(newest.tid, quote.getLongExtra("tid", 0));
		// The quote extra is read under the key "quto". It must carry the quoted name and text.
		assertTrue(quote.getStringExtra("quto").contains(newest.name) && quote.getStringExtra("quto").contains(newest.text));

		choose(1, 4);
		Intent share = shadowOf(content).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(middle.text));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.cnbeta.com/articles/" + article.sid + ".htm"));
	}

	/**
	 * Clicking the post area starts PostCommentView with a token that names this captcha at the
	 * site.
	 */
	@Test
	public void postACommentWithItsCaptcha() throws Exception {
		content.findViewById(R.id.layout_post).performClick();
		Intent intent = shadowOf(content).getNextStartedActivity();
		PostCommentView post = Robolectric.buildActivity(PostCommentView.class, intent).setup().get();
		ImageView captcha = (ImageView) post.findViewById(R.id.image_view_post_comment_safe_code);
		assertTrue(waitFor(() -> captcha.getDrawable() instanceof BitmapDrawable));
		String token = intent.getStringExtra("token");
		EditText text = (EditText) post.findViewById(R.id.edit_view_post_comment_comment);
		EditText code = (EditText) post.findViewById(R.id.edit_view_post_comment_safe_code);

		// The checks run in order: an empty code gives the code error before the empty comment is
		// looked at.
		post.onPostComment(null);
		assertEquals(post.getString(R.string.post_comment_error_code), ShadowToast.getTextOfLatestToast());
		code.setText("1234");
		post.onPostComment(null);
		assertEquals(post.getString(R.string.post_comment_error_comment), ShadowToast.getTextOfLatestToast());

		text.setText("好文章");
		// Picks whichever of "0000" and "1111" differs from the site's code, so this post must
		// fail.
		code.setText(site.captchaCode(token).equals("0000") ? "1111" : "0000");
		post.onPostComment(null);
		assertTrue(waitFor(() -> post.getString(R.string.post_comment_failed).equals(ShadowToast.getTextOfLatestToast())));

		captcha.performClick();
		// Tapping the captcha requests a new image. The wait lasts until the site holds a code for
		// the token.
		assertTrue(waitFor(() -> site.captchaCode(token) != null));
		((MainApplication) post.getApplication()).getCnbetaManager().getConfigureManager().setCommentsTail("小尾巴");
		code.setText(site.captchaCode(token));
		post.onPostComment(null);
		assertTrue(waitFor(() -> post.isFinishing()));
		assertEquals(post.getString(R.string.post_comment_ok), ShadowToast.getTextOfLatestToast());
		// The stored tail is appended after a space, so the site holds "好文章 小尾巴".
		assertTrue(site.comments(article.sid).stream().anyMatch(c -> c.text.equals("好文章 小尾巴")));

	}

	@Test
	public void commonStatementsFillTheComment() throws Exception {
		content.findViewById(R.id.layout_post).performClick();
		PostCommentView post = Robolectric.buildActivity(PostCommentView.class, shadowOf(content).getNextStartedActivity())
				.setup().get();
		post.findViewById(R.id.ab_action_option).performClick();
		android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_choose_common_statement));
		// With no statements saved, the chooser shows only an information message.
		assertEquals(post.getString(R.string.post_comment_dialog_info_no_common_statement),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ArrayList<String> statements = new ArrayList<String>();
		statements.add("沙发");
		statements.add("楼上说得对");
		((MainApplication) post.getApplication()).getCnbetaManager().getConfigureManager().setCommonStatements(statements);
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_choose_common_statement));
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the two saved statements must replace the comment text with the second one.
		shadowOf(choose).clickOnItem(1);
		assertEquals("楼上说得对", ((EditText) post.findViewById(R.id.edit_view_post_comment_comment)).getText().toString());
	}
}
