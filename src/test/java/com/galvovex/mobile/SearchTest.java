/*
 * Drives the document search screen against the test server. One helper logs in, types a keyword
 * and presses search, and another reads the result list's row count so tests can wait for pages to
 * arrive. One test seeds 23 matching documents and checks four things: a blank keyword is
 * rejected, results page in by twenty on scroll, menu item 0 returns the list to its first page,
 * and a search with no match shows a message. The other uploads an image document, finds it, opens
 * it in the viewer and copies its text.
 */
package com.galvovex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovex.mobile.activity.DocSearchActivity;
import com.galvovex.mobile.activity.SearchDocViewActivity;
import com.galvovex.mobile.common.HttpRequestInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

public class SearchTest extends AppTestBase {

	private DocSearchActivity search(String keyword) throws Exception {
		saveLogin("reporter", "secret");
		DocSearchActivity search = start(DocSearchActivity.class, new Intent());
		EditText field = (EditText) search.findViewById(R.id.search_keyword);
		shadowOf(search).setCurrentFocus(field);
		field.setText(keyword);
		search.findViewById(R.id.search_go).performClick();
		return search;
	}

	private int rows(DocSearchActivity search) {
		ListView list = (ListView) search.findViewById(R.id.search_listview);
		// Returns -1 while no adapter is set, so a wait for a count cannot match before the first
		// answer is shown, and "no result yet" stays apart from an empty result of 0.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	@Test
	public void keywordListsMatchesTwentyAtATime() throws Exception {
		for (int i = 0; i < 23; i++) {
			// Every seeded title contains 台风, so all 23 match the second search. docType cycles 0,
			// 1, 2 through i % 3, and every content is 风雨, which the later 地震 search does not
			// contain.
			server.state().getJSONArray("documents").put(new JSONObject().put("docID", "S" + i).put("docType", i % 3)
					.put("sysTopic", "台风快讯" + i).put("author", "张记者").put("content", "风雨").put("files", new org.json.JSONArray()));
		}
		DocSearchActivity search = search(" ");
		// Asserted at once with no wait, so a lone space must be rejected as empty before any
		// request is made.
		assertEquals("检索关键字不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.search_keyword)).setText("台风");
		search.findViewById(R.id.search_go).performClick();
		// The first page holds 20 of the 23 hits.
		waitFor(() -> rows(search) == 20);
		ListView list = (ListView) search.findViewById(R.id.search_listview);
		android.widget.AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// With first visible 0, 20 visible and 20 in total, the last row is on screen, which must
		// fetch the next page; the remaining 3 hits bring the count to 23.
		scroll.onScroll(list, 0, 20, 20);
		scroll.onScroll(list, 0, 20, 20);
		waitFor(() -> rows(search) == 23);

		// Menu item 0 must reload from the start, dropping back from 23 rows to a first page of
		// 20.
		search.onOptionsItemSelected(new RoboMenuItem(0));
		waitFor(() -> rows(search) == 20);
		((EditText) search.findViewById(R.id.search_keyword)).setText("地震");
		search.findViewById(R.id.search_go).performClick();
		// This toast depends on the server's answer, so it is waited for rather than asserted at
		// once.
		waitFor(() -> "没有检索到稿件！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void resultShowsTheDocumentWithItsImageAndCopiesItsText() throws Exception {
		saveLogin("reporter", "secret");
		java.io.File photo = PhotoNewsTest.photo("scene.jpg");
		Map<Object, Object> file = new HashMap<Object, Object>();
		// The token and server address come from the stored login, so the upload is made as the
		// logged-in user.
		file.put("token", loginMsg().getString("token", ""));
		file.put("serverIP", loginMsg().getString("serverIP", ""));
		file.put("fileAddress", photo.getPath());
		Map<Object, Object> text = new HashMap<Object, Object>();
		text.put("title", "现场照片");
		text.put("author", "张记者");
		text.put("content", "暴雨现场");
		// The server lower-cases the last path segment and strips its json suffix, reaching
		// uploadimagedoc; the query is not part of the path. That stores a docType 1 document
		// whose content 暴雨现场 matches the search below.
		new HttpRequestInterface().upLoadFile(file, text, "/Service/v1/Article.mvc/UploadImageDocJson?format=json", null);

		DocSearchActivity search = search("暴雨");
		waitFor(() -> rows(search) == 1);
		ListView list = (ListView) search.findViewById(R.id.search_listview);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Robolectric records started activities instead of launching them, so the viewer is built
		// from the captured intent.
		Intent open = shadowOf(search).getNextStartedActivity();
		SearchDocViewActivity view = start(SearchDocViewActivity.class, open);
		waitFor(() -> "现场照片".equals(((TextView) view.findViewById(R.id.search_view_title)).getText().toString()));
		assertEquals("暴雨现场", ((TextView) view.findViewById(R.id.search_view_content)).getText().toString());
		// A non-null bitmap shows the image bytes came back and were decoded, not just that the
		// ImageView exists.
		assertNotNull(((BitmapDrawable) ((ImageView) view.findViewById(R.id.search_view_image)).getDrawable()).getBitmap());
		// Context item 101 must copy the content text, not the title.
		view.onContextItemSelected(new RoboMenuItem(101));
		assertEquals("暴雨现场", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}
}
