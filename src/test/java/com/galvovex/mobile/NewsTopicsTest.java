/*
 * Exercises the news-topic list, its detail screen, and the form that adds a topic, including the
 * date checks and the category picker. The new topic travels back to the list through the activity
 * result. The test then opens it to confirm that the dates, category and principal were stored.
 * Menu item Menu.FIRST reloads the list, which is shown by emptying the server's topic array.
 */
package com.galvovex.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.galvovex.mobile.activity.CategoryActivity;
import com.galvovex.mobile.activity.NewsTopicsActivity;
import com.galvovex.mobile.activity.NewsTopicsAddItemsActivity;
import com.galvovex.mobile.activity.NewsTopicsItemsActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NewsTopicsTest extends AppTestBase {

	/**
	 * Opens the date dialog behind a field and sets the given day in month index 11. DatePicker
	 * months start at zero, so this is the twelfth month and later shows as 12. It then confirms
	 * and idles the main looper so the field is filled before the next step.
	 */
	private void pickDate(NewsTopicsAddItemsActivity add, int id, int day) {
		add.findViewById(id).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(2026, 11, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void topicsListOpenAndANewOneIsCheckedSavedAndShown() throws Exception {
		saveLogin("reporter", "secret");
		NewsTopicsActivity topics = startLoading(NewsTopicsActivity.class);
		ListView list = waitForRows(topics, R.id.list_newstopics_content, 1);
		list.getChildAt(0).performClick();
		NewsTopicsItemsActivity first = start(NewsTopicsItemsActivity.class, shadowOf(topics).getNextStartedActivity());
		waitFor(() -> "李编辑".equals(text(first, R.id.text_newstopics_items_principal)));

		topics.findViewById(R.id.image_title_right).performClick();
		Intent adding = shadowOf(topics).getNextStartedActivity();
		NewsTopicsAddItemsActivity add = start(NewsTopicsAddItemsActivity.class, adding);
		// The principal field is already filled when the form opens, before anything is typed.
		assertEquals("张记者", text(add, R.id.edit_newstopics_items_add_principal));
		((EditText) add.findViewById(R.id.edit_newstopics_items_add_title)).setText("冬季供暖");
		((EditText) add.findViewById(R.id.edit_newstopics_items_add_source)).setText("市民来信");
		((EditText) add.findViewById(R.id.edit_newstopics_items_add_content)).setText("供暖情况调查");
		// Saving with no start date is refused before any date dialog has been used.
		add.findViewById(R.id.image_title_right).performClick();
		assertEquals("请选择开始时间", ShadowToast.getTextOfLatestToast());
		pickDate(add, R.id.edit_newstopics_items_add_startdate, 20);
		// End day 18 against start day 20 puts the end before the start and must be refused;
		// picking day 28 below makes the range valid.
		pickDate(add, R.id.edit_newstopics_items_add_enddate, 18);
		add.findViewById(R.id.image_title_right).performClick();
		assertEquals("结束时间应大于或等于开始时间", ShadowToast.getTextOfLatestToast());
		pickDate(add, R.id.edit_newstopics_items_add_enddate, 28);

		add.findViewById(R.id.edit_newstopics_items_add_category).performClick();
		Intent pick = shadowOf(add).getNextStartedActivity();
		CategoryActivity category = start(CategoryActivity.class, pick);
		ListView tree = (ListView) category.findViewById(android.R.id.list);
		// The category tree starts with one row; clicking it opens it so position 1 is its child,
		// and clicking that child sets the picker's result.
		waitFor(() -> tree.getAdapter().getCount() == 1);
		tree.performItemClick(null, 0, 0);
		tree.performItemClick(null, 1, 1);
		// Results are not passed between activities here on their own, so the picker's result code
		// and intent are delivered to the form by hand.
		shadowOf(add).receiveResult(pick, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
		assertEquals("民生", text(add, R.id.edit_newstopics_items_add_category));

		add.findViewById(R.id.image_title_right).performClick();
		// A valid save finishes the form, and its result is then handed to the list the same way.
		waitFor(() -> add.isFinishing());
		shadowOf(topics).receiveResult(adding, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// Both the adapter count and the child count are checked, because the next line clicks the
		// second child view, which must be laid out.
		waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
		list.getChildAt(1).performClick();
		NewsTopicsItemsActivity added = start(NewsTopicsItemsActivity.class, shadowOf(topics).getNextStartedActivity());
		waitFor(() -> "冬季供暖".equals(text(added, R.id.text_newstopics_items_title)));
		assertEquals("2026-12-20", text(added, R.id.text_newstopics_items_startdate));
		assertEquals("2026-12-28", text(added, R.id.text_newstopics_items_enddate));
		assertEquals("民生", text(added, R.id.text_newstopics_items_categoryTitle));
		assertEquals("张记者", text(added, R.id.text_newstopics_items_principal));

		// The reload keeps both topics while the server still has them; after the server's array
		// is emptied, the same item must leave no rows.
		topics.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
		waitFor(() -> list.getAdapter().getCount() == 2);
		server.state().put("topics", new org.json.JSONArray());
		topics.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
		waitFor(() -> list.getAdapter().getCount() == 0);
	}
}
