/*
 * Tests the picture-story form: adding images from the gallery or the camera, deleting the current
 * one, saving drafts by hand or on pause, reopening and viewing a draft, and submitting one image
 * or a group. insert() carries one image through the source dialog and a faked device-app result.
 * It then waits until the form's gallery has grown by one, so inserts can be chained. Drafts are
 * read back through the content provider row and DocHelper; submissions are read from the test
 * server's last document. The last test stores server type 2, which swaps the category field for a
 * source field.
 */
package com.galvovex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;

import com.galvovex.mobile.activity.DocViewActivity;
import com.galvovex.mobile.activity.ImageNewActivity;
import com.galvovex.mobile.common.DocHelper;
import com.galvovex.mobile.provider.TextProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class PhotoNewsTest extends AppTestBase {

	/**
	 * Writes a 60 by 40 JPEG at quality 90 under external storage, so the form gets a real
	 * decodable image; a file with the same name is overwritten.
	 */
	static File photo(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	private ActivityController<ImageNewActivity> form(Intent intent) throws Exception {
		saveLogin("reporter", "secret");
		return Robolectric.buildActivity(ImageNewActivity.class, intent).setup();
	}

	/** Picks the gallery (0) or the camera (1) in the insert dialog, and hands the device app's file back. */
	private void insert(ImageNewActivity form, int source, File file) throws Exception {
		form.findViewById(R.id.image_choose).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		Intent asked = shadowOf(form).getNextStartedActivity();
		Intent answer = new Intent();
		// A gallery answer carries the file URI as result data. A camera answer carries nothing;
		// instead the file is copied to the output URI the form put in its request, as a camera
		// app would write it.
		if (source == 0) {
			answer.setData(Uri.fromFile(file));
		} else {
			java.nio.file.Files.copy(file.toPath(), new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		// The gallery has no adapter before the first image, so the count starts at zero then.
		int before = ((Gallery) form.findViewById(R.id.image_gallery)).getAdapter() == null ? 0
				: ((Gallery) form.findViewById(R.id.image_gallery)).getAdapter().getCount();
		// Results are not delivered here on their own, so the form's request is answered by hand.
		shadowOf(form).receiveResult(asked, Activity.RESULT_OK, answer);
		waitFor(() -> ((Gallery) form.findViewById(R.id.image_gallery)).getAdapter() != null
				&& ((Gallery) form.findViewById(R.id.image_gallery)).getAdapter().getCount() == before + 1);
	}

	private void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void imagesComeFromGalleryAndCameraAndTheCurrentOneIsDeleted() throws Exception {
		app.getSharedPreferences("settingMsg", Context.MODE_PRIVATE).edit().putInt("photoUploadQuality", 0).commit();
		ImageNewActivity form = form(new Intent()).get();
		form.findViewById(R.id.image_choose).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// A non-image file coming back from the gallery must be refused with a toast and add
		// nothing.
		File notImage = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		notImage.createNewFile();
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notImage)));
		assertEquals("请选择图片文件！", ShadowToast.getTextOfLatestToast());

		insert(form, 0, photo("a.jpg"));
		insert(form, 1, photo("b.jpg"));
		insert(form, 0, photo("c.jpg"));
		// The index label reads current/total, and the last insert is current. Deleting it leaves
		// 2/2, so the selection moves to the new last image.
		waitFor(() -> "3/3".equals(text(form, R.id.image_index)));
		form.findViewById(R.id.image_delete).performClick();
		assertEquals("2/2", text(form, R.id.image_index));
		assertEquals(2, ((Gallery) form.findViewById(R.id.image_gallery)).getAdapter().getCount());

		type(form, R.id.image_title, "三张图");
		form.findViewById(R.id.image_saveDraft).performClick();
		// Column 0 of the draft row is used as the document id when reading its images back.
		Cursor row = row();
		java.util.List<com.galvovex.mobile.bean.Image> images = DocHelper.getImages(app, row.getLong(0));
		assertEquals(2, images.size());
		assertTrue(images.get(1).getFilePath().contains("FounderNews"));
	}

	private int column(String name) {
		// A fresh cursor is opened and closed on every call, so each read sees the row as it is
		// now.
		Cursor cursor = row();
		int value = cursor.getInt(cursor.getColumnIndexOrThrow(name));
		cursor.close();
		return value;
	}

	@Test
	public void autoSavedGroupIsListedReopenedAndViewedAsAGallery() throws Exception {
		ActivityController<ImageNewActivity> controller = form(new Intent());
		insert(controller.get(), 0, photo("a.jpg"));
		insert(controller.get(), 0, photo("b.jpg"));
		type(controller.get(), R.id.image_title, "图组");
		// A cancelled gallery pick and a dismissed source dialog must leave both images in place
		// before the pause.
		controller.get().findViewById(R.id.image_choose).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		controller.get().findViewById(R.id.image_choose).performClick();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		// Pausing saves the form as a draft on its own, shown by the toast and by TEXT_FLAG 1 on
		// the row.
		controller.pause();
		assertEquals("保存到草稿箱。", ShadowToast.getTextOfLatestToast());
		assertEquals(1, column("TEXT_FLAG"));

		com.galvovex.mobile.activity.DocListActivity library = start(com.galvovex.mobile.activity.DocListActivity.class, null);
		android.widget.ListView list = (android.widget.ListView) library.findViewById(R.id.ListView_catalog);
		assertEquals(1, list.getAdapter().getCount());

		Uri row = ContentUris.withAppendedId(TextProvider.CONTENT_URI, column("_id"));
		// Opening the edit action on the row URI must restore the title and both images.
		ImageNewActivity edit = Robolectric.buildActivity(ImageNewActivity.class, new Intent("com.galvovex.action.EDIT_IMAGE", row)).setup().get();
		assertEquals("图组", text(edit, R.id.image_title));
		assertEquals(2, ((Gallery) edit.findViewById(R.id.image_gallery)).getAdapter().getCount());

		DocViewActivity viewer = start(DocViewActivity.class, new Intent(Intent.ACTION_VIEW, row));
		// The viewer shows the group as a gallery whose index starts at 1/2.
		waitFor(() -> "1/2".equals(text(viewer, R.id.view_index)));
	}

	@Test
	public void submitChecksThenSendsOneImageOrAGroup() throws Exception {
		ImageNewActivity form = form(new Intent()).get();
		// The checks run in order: first a missing image, then, with a title typed, a missing
		// category.
		form.findViewById(R.id.image_submit).performClick();
		assertEquals("请选择图片文件！", ShadowToast.getTextOfLatestToast());
		insert(form, 0, photo("one.jpg"));
		type(form, R.id.image_title, "单图");
		form.findViewById(R.id.image_submit).performClick();
		assertEquals("图片分类不能为空!", ShadowToast.getTextOfLatestToast());

		// The category is stored under keys prefixed with the principal's name, and a new form is
		// built after that, so the old form's state plays no part.
		loginMsg().edit().putString("张记者_categoryTitle", "时政").putString("张记者_categoryID", "111").commit();
		form = Robolectric.buildActivity(ImageNewActivity.class, new Intent()).setup().get();
		insert(form, 0, photo("one.jpg"));
		type(form, R.id.image_title, "单图");
		type(form, R.id.image_content, "说明");
		form.findViewById(R.id.image_submit).performClick();
		waitFor(() -> "图片稿提交成功！".equals(ShadowToast.getTextOfLatestToast()));
		// One image is sent as docType 1 with one file id and the stored category id, and the
		// local row then has TEXT_STATUS 1.
		assertEquals(1, lastDocument().getInt("docType"));
		assertEquals(1, lastDocument().getJSONArray("fileIDs").length());
		assertEquals("111", lastDocument().getString("categoryID"));
		assertEquals(1, column("TEXT_STATUS"));
		DocViewActivity viewer = start(DocViewActivity.class, new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(TextProvider.CONTENT_URI, column("_id"))));
		assertNotNull(((ImageView) viewer.findViewById(R.id.view_image)).getDrawable());

		// Clearing toasts keeps the wait below from matching the earlier success toast.
		ShadowToast.reset();
		form = Robolectric.buildActivity(ImageNewActivity.class, new Intent()).setup().get();
		for (String name : new String[] { "x.jpg", "y.jpg", "z.jpg" }) {
			insert(form, 0, photo(name));
		}
		type(form, R.id.image_title, "三图");
		form.findViewById(R.id.image_submit).performClick();
		waitFor(() -> "图片稿提交成功！".equals(ShadowToast.getTextOfLatestToast()));
		// Three images are sent as one document: the title goes as sysTopic, with three file ids.
		assertEquals("三图", lastDocument().getString("sysTopic"));
		assertEquals(3, lastDocument().getJSONArray("fileIDs").length());
	}

	@Test
	public void typeTwoServerAsksForTheSourceAndNoCategory() throws Exception {
		saveLogin("reporter", "secret");
		// The server type is stored before the form is built, and the form must then hide the
		// category field and show the source field.
		loginMsg().edit().putInt("serverType", 2).commit();
		ImageNewActivity form = Robolectric.buildActivity(ImageNewActivity.class, new Intent()).setup().get();
		assertEquals(android.view.View.GONE, form.findViewById(R.id.image_category).getVisibility());
		assertEquals(android.view.View.VISIBLE, form.findViewById(R.id.image_source).getVisibility());
		insert(form, 0, photo("two.jpg"));
		type(form, R.id.image_title, "采编图片");
		type(form, R.id.image_source, "本报摄影");
		form.findViewById(R.id.image_submit).performClick();
		waitFor(() -> "图片稿提交成功！".equals(ShadowToast.getTextOfLatestToast()));
		// The typed source is sent as caption, and the category id goes out empty.
		assertEquals("本报摄影", lastDocument().getString("caption"));
		assertEquals("", lastDocument().getString("categoryID"));
	}
}
