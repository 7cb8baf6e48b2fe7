/*
 * Exercises the text news editor, its category picker and the local draft library against the
 * content provider and the test server. Helpers open a new editor with an insert intent, type into
 * and read fields, and count provider rows by TEXT_STATUS, where the tests treat 0 as draft and 1
 * as submitted. Opening an editor adds a row that backing out with no text removes, so counts are
 * compared before and after. Submissions are checked on the server's last stored document.
 */
package com.galvovex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.galvovex.mobile.activity.CategoryActivity;
import com.galvovex.mobile.activity.DocListActivity;
import com.galvovex.mobile.activity.TextActivity;
import com.galvovex.mobile.provider.TextProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TextNewsTest extends AppTestBase {

	private TextActivity newText() {
		return start(TextActivity.class, new Intent(Intent.ACTION_INSERT, TextProvider.CONTENT_URI));
	}

	private void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private String field(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private int rows(int status) {
		Cursor cursor = app.getContentResolver().query(TextProvider.CONTENT_URI, null, "TEXT_STATUS = " + status, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** Picks 新闻 / 国内 / 时政 in the category tree and hands the result back to the editor. */
	private void pickCategory(TextActivity text) throws Exception {
		text.findViewById(R.id.imb_text_category).performClick();
		// CategoryActivity is started by hand from the recorded intent, since Robolectric only
		// records it.
		Intent pick = shadowOf(text).getNextStartedActivity();
		CategoryActivity category = start(CategoryActivity.class, pick);
		ListView tree = (ListView) category.findViewById(android.R.id.list);
		// The tree shows two entries once its data has loaded from the server.
		waitFor(() -> tree.getAdapter().getCount() == 2);
		tree.performItemClick(null, 0, 0);
		tree.performItemClick(null, 1, 1);
		// Clicking 0 and then 1 must leave four entries, and position 2 among them is 时政, the pick
		// that closes the screen.
		assertEquals(4, tree.getAdapter().getCount());
		tree.performItemClick(null, 2, 2);
		// Result code 101 is what the editor expects; receiveResult delivers the result intent to
		// the editor for the request that the pick intent started.
		assertEquals(101, shadowOf(category).getResultCode());
		shadowOf(text).receiveResult(pick, 101, shadowOf(category).getResultIntent());
	}

	@Test
	public void categoryPickShowsAndBecomesTheDefault() throws Exception {
		saveLogin("reporter", "secret");
		// Adds a further category, 旧栏目 under parent 3; the pick path and its four-entry list must
		// stay the same with it present.
		server.state().getJSONArray("categories").put(new JSONObject().put("categoryID", "31").put("categoryName", "旧栏目")
				.put("parentID", "3").put("isRootCategory", "false").put("hasSubCategory", "false"));
		TextActivity text = newText();
		pickCategory(text);
		assertEquals("时政", field(text, R.id.text_category));
		TextActivity next = newText();
		// A fresh editor opening with 时政 shows the last pick is kept as the default.
		assertEquals("时政", field(next, R.id.text_category));
		int drafts = rows(0);
		next.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		// The fresh editor's row is removed on back even though its category is filled, so a
		// prefilled category alone does not keep a draft.
		assertEquals(drafts - 1, rows(0));
	}

	@Test
	public void draftIsSavedListedAndEmptyTextLeavesNoRow() throws Exception {
		saveLogin("reporter", "secret");
		// Backing out of an untouched editor must leave no draft row at all.
		newText().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(0, rows(0));
		TextActivity text = newText();
		// The author field is filled from the logged-in user's name.
		assertEquals("张记者", field(text, R.id.text_author));
		type(text, R.id.text_title, "草稿标题");
		type(text, R.id.text_content, "草稿内容");
		text.findViewById(R.id.text_saveDraft).performClick();
		// Saving keeps exactly one status 0 row, which the library then lists.
		assertEquals(1, rows(0));
		DocListActivity library = start(DocListActivity.class, null);
		assertEquals(1, ((ListView) library.findViewById(R.id.ListView_catalog)).getAdapter().getCount());
	}

	@Test
	public void submitChecksThenUploadsAndRetriesAfterTokenExpiry() throws Exception {
		saveLogin("reporter", "secret");
		TextActivity text = newText();
		text.findViewById(R.id.text_submit).performClick();
		assertEquals("标题不能为空！", ShadowToast.getTextOfLatestToast());
		// A quote and a line break check that the title and content reach the server unchanged
		// through encoding.
		type(text, R.id.text_title, "新闻\"标题\"");
		type(text, R.id.text_content, "第一行\n第二行");
		text.findViewById(R.id.text_submit).performClick();
		assertEquals("请选择稿件分类！", ShadowToast.getTextOfLatestToast());
		pickCategory(text);
		// With every server token cleared, the next upload is refused with token invalid, so a
		// success toast shows the client logged in again and resent.
		server.expireTokens();
		text.findViewById(R.id.text_submit).performClick();
		waitFor(() -> "稿件提交成功！".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject doc = lastDocument();
		assertEquals("新闻\"标题\"", doc.getString("sysTopic"));
		assertEquals("第一行\n第二行", doc.getString("content"));
		// 111 is the ID that the category tree gives 时政.
		assertEquals("111", doc.getString("categoryID"));
		assertEquals("reporter", doc.getString("uploader"));
		// The submitted row moves from status 0 to status 1 rather than being copied.
		assertEquals(1, rows(1));
		assertEquals(0, rows(0));
	}

	@Test
	public void libraryViewsSubmitsAndDeletesDrafts() throws Exception {
		saveLogin("reporter", "secret");
		draft("第一稿");
		draft("第二稿");
		DocListActivity library = start(DocListActivity.class, null);
		ListView list = (ListView) library.findViewById(R.id.ListView_catalog);
		// The library lists newest first: child 0 is 第二稿, as the viewer title confirms.
		android.view.ViewGroup row = (android.view.ViewGroup) list.getChildAt(0);
		row.performClick();
		Intent view = shadowOf(library).getNextStartedActivity();
		com.galvovex.mobile.activity.DocViewActivity viewer = start(com.galvovex.mobile.activity.DocViewActivity.class, view);
		assertEquals("第二稿", ((android.widget.TextView) viewer.findViewById(R.id.view_title)).getText().toString());

		row.performLongClick();
		// Context item 1 submits the long-pressed draft, which then becomes the server's last
		// document.
		library.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(1));
		waitFor(() -> rows(1) == 1);
		assertEquals("第二稿", lastDocument().getString("sysTopic"));

		// The submitted draft leaves the list, and the remaining row's first child is its
		// checkbox.
		waitFor(() -> list.getChildCount() == 1);
		((android.widget.CheckBox) ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0)).setChecked(true);
		// Options item 0 deletes the checked drafts, leaving no status 0 rows.
		library.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(0));
		waitFor(() -> rows(0) == 0);
	}
}
