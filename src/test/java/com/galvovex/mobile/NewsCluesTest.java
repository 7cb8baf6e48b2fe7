/*
 * Drives the news-clue list and detail screens against the test server. The list loads two clues,
 * and a row click yields the detail intent. That same intent opens two detail screens, so one can
 * grab the clue while the other still shows the old status. A grab must succeed once, then be
 * refused on the same screen and by the server on the stale one. The list must show the new status
 * after resume and after a refresh. The second test checks that a refresh with an empty answer
 * empties the list.
 */
package com.galvovex.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovex.mobile.activity.NewsCluesActivity;
import com.galvovex.mobile.activity.NewsCluesItemsActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class NewsCluesTest extends AppTestBase {

	@Test
	public void cluesListOpenAndAreGrabbedOnce() throws Exception {
		saveLogin("reporter", "secret");
		ActivityController<NewsCluesActivity> controller = Robolectric.buildActivity(NewsCluesActivity.class, new Intent()).setup();
		NewsCluesActivity clues = controller.get();
		ListView list = waitForRows(clues, R.id.list_newsclues_content, 2);
		assertEquals("老街改造进展", ((TextView) list.getChildAt(0).findViewById(R.id.text_list_items_content)).getText().toString());
		list.getChildAt(0).performClick();
		Intent open = shadowOf(clues).getNextStartedActivity();
		NewsCluesItemsActivity detail = start(NewsCluesItemsActivity.class, open);
		// Both screens start from one intent and show the same status; this one is never refreshed
		// before its grab, which makes it the stale copy.
		NewsCluesItemsActivity stale = start(NewsCluesItemsActivity.class, open);
		waitFor(() -> "读者来电".equals(text(detail, R.id.text_newsclues_items_source)) && "已推荐".equals(text(stale, R.id.text_newsclues_items_status)));

		detail.findViewById(R.id.image_title_right).performClick();
		waitFor(() -> "线索抢占成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已抢占", text(detail, R.id.text_newsclues_items_status));
		assertEquals("reporter", server.state().getJSONArray("clues").getJSONObject(0).getString("grabbedBy"));
		// The toast is read straight after the click, with no wait, so this refusal has to be
		// decided on the device from the status the screen already holds.
		detail.findViewById(R.id.image_title_right).performClick();
		assertEquals("线索已被抢占", ShadowToast.getTextOfLatestToast());
		// The stale screen still shows the old status, so its refusal can only come back from the
		// server, and the test waits for that toast.
		stale.findViewById(R.id.image_title_right).performClick();
		waitFor(() -> "新闻线索已被抢占!".equals(ShadowToast.getTextOfLatestToast()));

		controller.pause().resume();
		// Reads the adapter's static row list directly: after pause and resume the first row must
		// already carry the grabbed status.
		assertEquals("已抢占", com.galvovex.mobile.activity.NewsCluesDataAdapter.listDataNews.get(0).get("status"));
		android.widget.ListAdapter before = list.getAdapter();
		clues.findViewById(R.id.image_title_right).performClick();
		// The old rows also number two, so only a different adapter instance shows that the
		// refresh really reloaded.
		waitFor(() -> list.getAdapter() != before && list.getAdapter().getCount() == 2);
		NewsCluesItemsActivity reopened = start(NewsCluesItemsActivity.class, open);
		waitFor(() -> "已抢占".equals(text(reopened, R.id.text_newsclues_items_status)));
	}

	@Test
	public void refreshWaitsForTheLoadAndAnEmptyAnswerEmptiesTheList() throws Exception {
		saveLogin("reporter", "secret");
		NewsCluesActivity clues = startLoading(NewsCluesActivity.class);
		ListView list = waitForRows(clues, R.id.list_newsclues_content, 2);
		// Emptying the server's clue array makes the next refresh get an empty answer, which must
		// clear the two rows instead of leaving them.
		server.state().put("clues", new JSONArray());
		clues.findViewById(R.id.image_title_right).performClick();
		waitFor(() -> "暂无新闻线索数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.getAdapter().getCount());
	}
}
