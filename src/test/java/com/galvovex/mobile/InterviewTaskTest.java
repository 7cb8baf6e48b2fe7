/*
 * Follows one interview task from the list through its detail and report screens against the
 * server's tasks array. It then checks that the list's refresh button reloads from the server,
 * including when the list comes back empty.
 */
package com.galvovex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovex.mobile.activity.InterviewTaskActivity;
import com.galvovex.mobile.activity.TasksItemsActivity;
import com.galvovex.mobile.activity.TasksItemsReportActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class InterviewTaskTest extends AppTestBase {

	@Test
	public void ownTasksListOpenAndAreReportedOnce() throws Exception {
		saveLogin("reporter", "secret");
		InterviewTaskActivity tasks = startLoading(InterviewTaskActivity.class);
		ListView list = waitForRows(tasks, R.id.list_tasks_content, 1);
		assertEquals("采访市长", ((TextView) list.getChildAt(0).findViewById(R.id.text_list_tasks_items_content)).getText().toString());
		list.getChildAt(0).performClick();
		Intent open = shadowOf(tasks).getNextStartedActivity();
		TasksItemsActivity detail = start(TasksItemsActivity.class, open);
		// Details arrive after the screen starts, so the test polls for the address.
		waitFor(() -> "市政府".equals(text(detail, R.id.text_tasks_items_address)));
		assertEquals("未汇报", text(detail, R.id.text_tasks_items_status));

		detail.findViewById(R.id.image_title_right).performClick();
		Intent reporting = shadowOf(detail).getNextStartedActivity();
		TasksItemsReportActivity report = start(TasksItemsReportActivity.class, reporting);
		EditText content = (EditText) report.findViewById(R.id.edit_tasks_report_content);
		report.findViewById(R.id.btn_tasks_submit).performClick();
		// Empty content is refused with an error shown on the field itself.
		assertEquals("请填写汇报信息！", String.valueOf(content.getError()));
		content.setText("市长介绍了明年的三项计划。");
		report.findViewById(R.id.btn_tasks_submit).performClick();
		waitFor(() -> report.isFinishing());
		assertEquals("市长介绍了明年的三项计划。", server.state().getJSONArray("tasks").getJSONObject(0).getString("comment"));
		// The report screen's result is passed to the detail screen by hand, since Robolectric
		// does not deliver it.
		shadowOf(detail).receiveResult(reporting, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
		assertEquals("采访任务汇报完成！", ShadowToast.getTextOfLatestToast());
		assertEquals("已汇报", text(detail, R.id.text_tasks_items_status));
		detail.findViewById(R.id.image_title_right).performClick();
		// A task that has already been reported cannot be reported again.
		assertEquals("采访任务已汇报!", ShadowToast.getTextOfLatestToast());

		android.widget.ListAdapter before = list.getAdapter();
		tasks.findViewById(R.id.image_title_right).performClick();
		// Comparing adapter objects waits for a fresh adapter, not just the old adapter's count.
		waitFor(() -> list.getAdapter() != before && list.getAdapter().getCount() == 1);
		TasksItemsActivity reopened = start(TasksItemsActivity.class, open);
		waitFor(() -> "已汇报".equals(text(reopened, R.id.text_tasks_items_status)));

		// Emptying the server's tasks shows that refresh replaces the rows rather than keeping the
		// old ones.
		server.state().put("tasks", new org.json.JSONArray());
		tasks.findViewById(R.id.image_title_right).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
	}
}
