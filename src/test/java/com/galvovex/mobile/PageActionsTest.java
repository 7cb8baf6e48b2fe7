/*
 * Covers the actions an editor can take on a page: signing it to a target page, undoing a
 * signature, adding a revision note and browsing the page's documents. Each test opens the list
 * for paper P1, section S1 through list(). It reaches the action screen either from a row's
 * context menu through menu() or from the viewer's toolbar. It then checks three places: the
 * toast, the page record held by the test server, and the flow history shown by flow(). Status
 * changes must also appear in the list after pause and resume, and in the viewer's shared data
 * list.
 */
package com.galvovex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.galvovex.mobile.activity.DYLayoutActivity;
import com.galvovex.mobile.activity.DYLayoutFlowRecords;
import com.galvovex.mobile.activity.DYLayoutListActivity;
import com.galvovex.mobile.activity.DYLayoutNotation;
import com.galvovex.mobile.activity.DYLayoutSignActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PageActionsTest extends AppTestBase {

	/** Opens the page list of paper P1's section S1 (A01 ready to sign, A02 signed) and picks a row's menu entry. */
	private Intent menu(ActivityController<DYLayoutListActivity> controller, int row, int item) throws Exception {
		// Building the row's context menu on a real builder lets the activity register its items;
		// the chosen id is then fed straight to onContextItemSelected. Going by the tests, item 0
		// opens signing, item 1 the revision note and item 2 the document list.
		ListView list = waitForRows(controller.get(), R.id.dylaoutlist, 2);
		list.getChildAt(row).createContextMenu(new ContextMenuBuilder(app));
		controller.get().onContextItemSelected(new RoboMenuItem(item));
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	private ActivityController<DYLayoutListActivity> list() throws Exception {
		saveLogin("editor", "edit");
		// setup runs the whole start-up, so the login has to be stored before it.
		return Robolectric.buildActivity(DYLayoutListActivity.class, PageProofTest.pages("P1", "2026-12-15", "S1")).setup();
	}

	private ListView flow(String pageID) throws Exception {
		// Opens the flow history for one page id; the layout name extra is always A01 here, even
		// when PG2 is asked for.
		DYLayoutFlowRecords records = start(DYLayoutFlowRecords.class, new Intent().putExtra("pageID", pageID).putExtra("layoutName", "A01"));
		ListView rows = (ListView) records.findViewById(R.id.dy_flow_show_recordslist);
		// Both an adapter and laid-out children are required, since callers read child views, not
		// just adapter items.
		waitFor(() -> rows.getAdapter() != null && rows.getChildCount() > 0);
		return rows;
	}

	@Test
	public void signFromTheListChangesTheStatusAndTheHistory() throws Exception {
		ActivityController<DYLayoutListActivity> controller = list();
		DYLayoutSignActivity sign = start(DYLayoutSignActivity.class, menu(controller, 0, 0));
		Spinner names = (Spinner) sign.findViewById(R.id.dy_sign_show_name);
		// The target spinner lists three pages with the row's own page preselected; picking
		// position 2 makes the server record B01 as the target.
		waitFor(() -> names.getAdapter() != null && names.getAdapter().getCount() == 3);
		assertEquals("A01", names.getSelectedItem());
		names.setSelection(2);
		((EditText) sign.findViewById(R.id.dy_sign_show_remark)).setText("同意签发");
		sign.findViewById(R.id.dy_sign_button_submit).performClick();
		waitFor(() -> "操作成功！".equals(ShadowToast.getTextOfLatestToast()));
		// Status, target page and remark are all checked on the server's stored record, not only
		// on screen.
		JSONObject page = server.find("layouts", "pageID", "PG1");
		assertEquals("签发大样", page.getString("status"));
		assertEquals("B01", page.getJSONObject("sign").getString("targetLayoutName"));
		assertEquals("同意签发", page.getJSONObject("sign").getString("mark"));

		// Pause and resume must bring the new status into the list row's status-and-date text.
		controller.pause().resume();
		ListView rows = (ListView) controller.get().findViewById(R.id.dylaoutlist);
		waitFor(() -> text(rows.getChildAt(0), R.id.dy_paper_date).startsWith("签发大样"));
		ListView history = flow("PG1");
		// The history holds two entries, the earlier one and the new signing entry at position 1.
		assertEquals(2, history.getAdapter().getCount());
		assertEquals("李编辑", text(history.getChildAt(1), R.id.dy_flow_records_loginer));
		assertEquals("签发大样", text(history.getChildAt(1), R.id.dy_flow_records_status));
	}

	@Test
	public void unsignFromTheViewerAsksThenRestoresTheStatus() throws Exception {
		ActivityController<DYLayoutListActivity> controller = list();
		ListView list = waitForRows(controller.get(), R.id.dylaoutlist, 2);
		list.getChildAt(0).performClick();
		DYLayoutActivity viewer = start(DYLayoutActivity.class, shadowOf(controller.get()).getNextStartedActivity());
		GridView toolbar = (GridView) viewer.findViewById(R.id.MainToolBar);
		// The user sees the first page before moving on. If its answer came after the second
		// page's, the toolbar would act on the first page.
		waitFor(() -> new java.io.File(android.os.Environment.getExternalStorageDirectory(), "FounderDY/PG1PG1.tmp").length() > 0);
		viewer.onNextBtn(null);
		// PG2 is the signed page, so the move to it is visible once the toolbar's second item
		// turns into the unsign action.
		waitFor(() -> "撤签大样".equals(((java.util.Map<?, ?>) toolbar.getAdapter().getItem(1)).get("itemText")));
		// Asking to unsign PG1, which is not signed, is refused at once with a toast and no
		// confirmation dialog.
		viewer.doUnSignLayout("PG1", "组版完毕", "A01");
		assertEquals("A01版面请先签发！", ShadowToast.getTextOfLatestToast());

		waitFor(() -> new java.io.File(android.os.Environment.getExternalStorageDirectory(), "FounderDY/PG2PG2.tmp").length() > 0);
		// On PG2 the second toolbar item starts the unsign, which asks first; the positive button
		// sends the request.
		toolbar.performItemClick(toolbar.getChildAt(1), 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "操作成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("组版完毕", server.find("layouts", "pageID", "PG2").getString("status"));
		waitFor(() -> "签发大样".equals(((java.util.Map<?, ?>) toolbar.getAdapter().getItem(1)).get("itemText")));
		assertEquals("组版完毕", text(viewer.getWindow().getDecorView(), R.id.dy_alone_layout_status));
		// The viewer's shared data list keeps PG1 first and has PG2's entry updated in place with
		// the restored status.
		assertEquals("PG1", com.galvovex.mobile.activity.DYDataAdapter.dataList.get(0).get("pageID"));
		assertEquals("组版完毕", com.galvovex.mobile.activity.DYDataAdapter.dataList.get(1).get("status"));
		assertEquals("撤签大样", text(flow("PG2").getChildAt(1), R.id.dy_flow_records_status));
	}

	@Test
	public void revisionNoteMustNotBeBlankAndIsStored() throws Exception {
		ActivityController<DYLayoutListActivity> controller = list();
		// Row 1 is A02, the signed page, and menu item 1 opens the revision note form.
		DYLayoutNotation note = start(DYLayoutNotation.class, menu(controller, 1, 1));
		// An empty note is refused at once, before anything is sent.
		note.findViewById(R.id.dy_notation_submit).performClick();
		assertEquals("请填写修改意见！", ShadowToast.getTextOfLatestToast());
		((EditText) note.findViewById(R.id.dy_notation_content)).setText("标题改小");
		note.findViewById(R.id.dy_notation_submit).performClick();
		waitFor(() -> note.isFinishing());
		assertEquals("操作成功！", ShadowToast.getTextOfLatestToast());
		// The note is appended to the page's notes array on the server, so the first entry holds
		// the text typed here.
		assertEquals("标题改小", server.find("layouts", "pageID", "PG2").getJSONArray("notes").getJSONObject(0).getString("notation"));
		assertEquals("修改意见", text(flow("PG2").getChildAt(1), R.id.dy_flow_records_status));
	}

	@Test
	public void columnDocumentsListThePageDocumentsAndShowOne() throws Exception {
		ActivityController<DYLayoutListActivity> controller = list();
		// Menu item 2 on row 0 lists the page's documents; the second row is the picture document
		// opened next.
		DYLayoutFileList files = start(DYLayoutFileList.class, menu(controller, 0, 2));
		ListView rows = (ListView) files.findViewById(R.id.dy_file_show_list);
		waitFor(() -> rows.getAdapter() != null && rows.getChildCount() == 2);
		assertEquals("新规配图", text(rows.getChildAt(1), R.id.item_text));
		rows.getChildAt(1).performClick();
		DYLayoutFileListMsg doc = start(DYLayoutFileListMsg.class, shadowOf(files).getNextStartedActivity());
		waitFor(() -> "新规配图".equals(text(doc.getWindow().getDecorView(), R.id.dy_file_msg_show_title)));
		// The count label is built as the number, a space, then the unit in parentheses.
		assertEquals("6 ( 字 )", text(doc.getWindow().getDecorView(), R.id.dy_file_msg_show_count));
		ImageView image = (ImageView) doc.findViewById(R.id.dy_file_msg_show_img);
		// The picture loads after the text, so the test waits until the decoded bitmap has the
		// served height of 120 pixels.
		waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 120);
	}
}
