/*
 * Walks the page-proof path from the list of papers to the sections of a date, then to the page
 * list and the single-page viewer. It also checks the cache cleanup offered from the papers menu.
 * pages() builds the intent every screen on this path reads: date, paper id, paper name and
 * section id, where section id -1 asks for all pages of the date. One date has data and another
 * gets nothing back, so the empty and no-section branches are reached too. Cached page images live
 * under external storage, named from the page id twice plus .tmp.
 */
package com.galvovex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.galvovex.mobile.activity.DYLayoutActivity;
import com.galvovex.mobile.activity.DYLayoutListActivity;
import com.galvovex.mobile.activity.FullPageProofActivity;
import com.galvovex.mobile.activity.SectionListActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class PageProofTest extends AppTestBase {

	static Intent pages(String paperID, String date, String sectionID) {
		// Every extra is put as a string, and a null section id is passed as is when the section
		// list is opened.
		return new Intent().putExtra("dateTime", date).putExtra("paperID", paperID).putExtra("paperName", "城市日报").putExtra("sectionID", sectionID);
	}

	private int menuSize(View row) {
		// Counts the items a row puts in a fresh context menu, which shows which actions the row's
		// status allows.
		ContextMenuBuilder menu = new ContextMenuBuilder(app);
		row.createContextMenu(menu);
		return menu.size();
	}

	@Test
	public void papersOpenSectionsOrPagesForTheChosenDateAndTheCacheIsCleared() throws Exception {
		saveLogin("reporter", "secret");
		FullPageProofActivity papers = start(FullPageProofActivity.class, new Intent());
		ListView list = waitForRows(papers, R.id.my_newsPager, 2);
		((DatePicker) papers.findViewById(R.id.dPicker)).updateDate(2026, 11, 15);
		// The first paper opens its section list for the picked date; the second goes straight to
		// the page list with section id -1.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent sections = shadowOf(papers).getNextStartedActivity();
		assertEquals(SectionListActivity.class.getName(), sections.getComponent().getClassName());
		assertEquals("2026-12-15", sections.getStringExtra("dateTime"));
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent all = shadowOf(papers).getNextStartedActivity();
		assertEquals(DYLayoutListActivity.class.getName(), all.getComponent().getClassName());
		assertEquals("-1", all.getStringExtra("sectionID"));

		// A cached page file is created first, so the test can show that menu item 1 deletes it
		// once the dialog is confirmed.
		File cached = new File(Environment.getExternalStorageDirectory(), "FounderDY/PG1PG1.tmp");
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		papers.onOptionsItemSelected(new RoboMenuItem(1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "操作成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cached.exists());
	}

	@Test
	public void sectionOpensItsPagesAndADateWithoutSectionsOffersAll() throws Exception {
		saveLogin("reporter", "secret");
		SectionListActivity sections = start(SectionListActivity.class, pages("P1", "2026-12-15", null));
		ListView list = waitForRows(sections, R.id.list_section_view, 2);
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("S2", shadowOf(sections).getNextStartedActivity().getStringExtra("sectionID"));

		// For the date with no sections the screen asks first, and confirming opens the page list
		// for all pages (section id -1).
		SectionListActivity none = start(SectionListActivity.class, pages("P1", "2026-12-16", null));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent all = waitForStarted(none);
		assertEquals("-1", all.getStringExtra("sectionID"));
		assertEquals(DYLayoutListActivity.class.getName(), all.getComponent().getClassName());
	}

	@Test
	public void pageListShowsEachPageAndTheActionsOfItsStatus() throws Exception {
		saveLogin("reporter", "secret");
		// An all-pages list with no data finishes itself after a toast instead of staying open
		// empty.
		DYLayoutListActivity empty = start(DYLayoutListActivity.class, pages("P1", "2026-12-16", "-1"));
		waitFor(() -> empty.isFinishing());
		assertEquals("没有获取到数据！", ShadowToast.getTextOfLatestToast());

		DYLayoutListActivity layouts = start(DYLayoutListActivity.class, pages("P1", "2026-12-15", "S1"));
		ListView list = waitForRows(layouts, R.id.dylaoutlist, 2);
		View first = list.getChildAt(0);
		assertEquals("A01 要闻", text(first, R.id.dy_paper_name));
		assertEquals("组版完毕 2026-12-14 21:30", text(first, R.id.dy_paper_date));
		waitFor(() -> ((ImageView) first.findViewById(R.id.dy_list_img02)).getDrawable() instanceof BitmapDrawable);
		// A01 is ready to sign and offers four menu items; the third row of the all-pages list
		// offers only three.
		assertEquals(4, menuSize(first));

		DYLayoutListActivity whole = start(DYLayoutListActivity.class, pages("P1", "2026-12-15", "-1"));
		ListView all = waitForRows(whole, R.id.dylaoutlist, 3);
		assertEquals(3, menuSize(all.getChildAt(2)));
	}

	@Test
	public void pageViewerDownloadsThePageMovesAndHandsItToTheImageViewer() throws Exception {
		saveLogin("reporter", "secret");
		DYLayoutListActivity layouts = start(DYLayoutListActivity.class, pages("P1", "2026-12-15", "S1"));
		ListView list = waitForRows(layouts, R.id.dylaoutlist, 2);
		list.getChildAt(0).performClick();
		Intent open = shadowOf(layouts).getNextStartedActivity();
		// The viewer gets every page id of the list joined with commas, in list order, so it can
		// move between them.
		assertEquals("PG1,PG2", open.getStringExtra("strPageID"));
		// This viewer is opened and its first toolbar item clicked inside a block synchronized on
		// the server object, and that click alone must finish the activity.
		synchronized (server) {
			DYLayoutActivity early = start(DYLayoutActivity.class, open);
			((GridView) early.findViewById(R.id.MainToolBar)).performItemClick(null, 0, 0);
			assertTrue(early.isFinishing());
		}
		DYLayoutActivity page = start(DYLayoutActivity.class, open);
		File image = new File(Environment.getExternalStorageDirectory(), "FounderDY/PG1PG1.tmp");
		// A non-empty cache file marks the download of the first page as done.
		waitFor(() -> image.length() > 0);
		assertEquals("等待签发", ((TextView) page.findViewById(R.id.dy_alone_layout_operate)).getText().toString());
		GridView toolbar = (GridView) page.findViewById(R.id.MainToolBar);
		// A page waiting to be signed shows five toolbar items.
		assertEquals(5, toolbar.getAdapter().getCount());
		com.galvovex.mobile.view.DYGalleryClass gallery = (com.galvovex.mobile.view.DYGalleryClass) page.findViewById(R.id.gallery_view);
		waitFor(() -> ((ImageView) gallery.getSelectedView()).getDrawable() instanceof BitmapDrawable);
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		Intent viewer = shadowOf(page).getNextStartedActivity();
		assertEquals("image/*", viewer.getType());
		assertEquals(image.getPath(), viewer.getData().getPath());

		// PG2 is signed, so after moving on, the second toolbar item becomes the unsign action and
		// PG2's own file is downloaded.
		page.onNextBtn(null);
		waitFor(() -> "撤签大样".equals(((java.util.Map<?, ?>) toolbar.getAdapter().getItem(1)).get("itemText")));
		waitFor(() -> new File(Environment.getExternalStorageDirectory(), "FounderDY/PG2PG2.tmp").length() > 0);
	}
}
