/*
 * Exercises a draft text's attachments: adding them through device pickers and the camera,
 * captioning, deleting and counting them, and submitting a text whose attachment files are
 * uploaded and described in the stored document. add drives the toolbar, then the chooser dialog,
 * then the picker result, in the order the screen expects them.
 */
package com.galvovex.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovex.mobile.activity.AttachContentActivity;
import com.galvovex.mobile.activity.AttachListActivity;
import com.galvovex.mobile.activity.TextActivity;
import com.galvovex.mobile.bean.Attach;
import com.galvovex.mobile.common.DocHelper;
import com.galvovex.mobile.provider.TextProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class AttachTest extends AppTestBase {

	/** Taps a toolbar entry, picks an item of the chooser and hands the device app's file back. */
	private void add(AttachListActivity list, int tool, File file) throws Exception {
		GridView toolbar = (GridView) list.findViewById(R.id.attach_toolobar);
		// The same number is passed as both position and id; entry 2 is the image entry, since a
		// non-image file is refused there.
		toolbar.performItemClick(null, tool, tool);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(0);
		Intent pick = shadowOf(list).getNextStartedActivity();
		// Robolectric does not deliver activity results by itself, so the picker's intent is
		// answered here with the file as a file URI.
		shadowOf(list).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void attachmentsAreAddedCaptionedDeletedAndCounted() throws Exception {
		saveLogin("reporter", "secret");
		ActivityController<TextActivity> editor = Robolectric.buildActivity(TextActivity.class,
				new Intent(Intent.ACTION_INSERT, TextProvider.CONTENT_URI)).setup();
		TextActivity text = editor.get();
		text.findViewById(R.id.text_addattach).performClick();
		Intent open = shadowOf(text).getNextStartedActivity();
		AttachListActivity list = start(AttachListActivity.class, open);
		ListView rows = (ListView) list.findViewById(R.id.attach_listview);

		add(list, 2, deviceFile("note.txt", new byte[] { 1 }));
		assertEquals("请选择图片文件！", ShadowToast.getTextOfLatestToast());
		add(list, 2, deviceFile("photo.jpg", new byte[] { 1, 2, 3 }));
		add(list, 1, deviceFile("clip.mp4", new byte[] { 4, 5 }));
		((GridView) list.findViewById(R.id.attach_toolobar)).performItemClick(null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// A RESULT_OK with no data adds no attachment, as the final row count of three shows.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), android.app.Activity.RESULT_OK, null);
		// An older image is put in the media store before the camera runs, so the check below
		// proves that the camera's own output file is attached, not the store's newest image.
		DeviceMediaStore.latestImage = deviceFile("old.jpg", new byte[] { 6 }).getPath();
		((GridView) list.findViewById(R.id.attach_toolobar)).performItemClick(null, 2, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(list).getNextStartedActivity();
		File shot = new File(((Uri) camera.getParcelableExtra("output")).getPath());
		// The camera is expected to fill the output URI it was given, so the test writes a byte
		// there before answering.
		java.nio.file.Files.write(shot.toPath(), new byte[] { 7 });
		shadowOf(list).receiveResult(camera, android.app.Activity.RESULT_OK, null);
		waitFor(() -> rows.getChildCount() == 3);
		// Index 2 is the third attachment, after the photo and the clip.
		assertEquals(shot.getPath(), DocHelper.getAttachs(app, open.getLongExtra("textID", 0)).get(2).getAttPath());
		assertEquals("点击填写说明..", ((TextView) rows.getChildAt(0).findViewById(R.id.item_text)).getText().toString());

		// Row 1 is the clip, so its caption screen is labelled for video.
		rows.getChildAt(1).performClick();
		AttachContentActivity caption = start(AttachContentActivity.class, shadowOf(list).getNextStartedActivity());
		assertEquals("视频说明", ((TextView) caption.findViewById(R.id.attach_label)).getText().toString());
		((EditText) caption.findViewById(R.id.attach_content)).setText("现场视频");
		caption.findViewById(R.id.attach_submit).performClick();
		assertEquals("现场视频", DocHelper.getAttachs(app, open.getLongExtra("textID", 0)).get(1).getAttContent());

		rows.getChildAt(0).performLongClick();
		// Context item id 1 removes the long-pressed first row, leaving two.
		list.onContextItemSelected(new RoboMenuItem(1));
		waitFor(() -> rows.getChildCount() == 2);
		list.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(2, shadowOf(list).getResultIntent().getLongExtra("attCounter", 0));
		// After a pause and resume, the editor's attachment button must show the new count.
		editor.pause().resume();
		assertEquals("附件(2)", ((Button) text.findViewById(R.id.text_addattach)).getText().toString());
	}

	@Test
	public void submitUploadsEachAttachmentThenTheTextWithItsFiles() throws Exception {
		saveLogin("reporter", "secret");
		Uri row = draft("带附件的稿件");
		// Attachments are created straight through DocHelper for this row id, without the
		// attachment screen.
		long textID = android.content.ContentUris.parseId(row);
		for (String name : new String[] { "photo.jpg", "clip.mp4" }) {
			Attach attach = new Attach();
			attach.setAttTextID(textID);
			attach.setAttPath(deviceFile(name, name.getBytes()).getPath());
			attach.setAttFormat(name.substring(name.indexOf('.') + 1));
			attach.setAttContent("说明" + name);
			DocHelper.createAttach(app, attach);
		}
		TextActivity text = start(TextActivity.class, new Intent(Intent.ACTION_EDIT, row));
		File photo = new File(DocHelper.getAttachs(app, textID).get(0).getAttPath());
		// Removing the first attachment's file from disk makes the first submit fail.
		photo.delete();
		int documents = server.state().getJSONArray("documents").length();
		text.findViewById(R.id.text_submit).performClick();
		waitFor(() -> app.getString(R.string.text_write_submit_error).equals(ShadowToast.getTextOfLatestToast()));
		// The failed submit must not add a document on the server.
		assertEquals(documents, server.state().getJSONArray("documents").length());
		// Writing the same name again restores the file at the same path.
		deviceFile("photo.jpg", "photo.jpg".getBytes());
		text.findViewById(R.id.text_submit).performClick();
		waitFor(() -> "稿件提交成功！".equals(ShadowToast.getTextOfLatestToast()));
		JSONArray files = lastDocument().getJSONArray("files");
		assertEquals(2, files.length());
		JSONObject clip = files.getJSONObject(1);
		// The name is sent without its extension, and the caption travels as the remark.
		assertEquals("clip", clip.getString("name"));
		assertEquals("说明clip.mp4", clip.getString("remark"));
		java.net.URL stored = new java.net.URL("http://" + address() + "/files/" + clip.getString("fileID"));
		// The stored bytes are the file name itself, as deviceFile wrote them above.
		assertEquals("clip.mp4", new String(stored.openStream().readAllBytes()));
	}
}
