/*
 * Tests the audio and video news form: which picked files it accepts and how it shows them, saving
 * and reopening a draft, opening the file in a player, submitting to the server, keeping a draft
 * when the upload fails, and filling the form from a shared audio file after a login. choose
 * answers the form's picker with a device file; chosen also waits for the format and size line to
 * appear.
 */
package com.galvovex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.galvovex.mobile.activity.AudioRecordActivity;
import com.galvovex.mobile.activity.DocListActivity;
import com.galvovex.mobile.activity.DocViewActivity;
import com.galvovex.mobile.activity.LoginActivity;
import com.galvovex.mobile.activity.MultiMediaNewActivity;
import com.galvovex.mobile.provider.TextProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MediaNewsTest extends AppTestBase {

	/** Picks a video (0), an audio file (1) or the recorder (2), and hands the device app's file back. */
	private void choose(MultiMediaNewActivity form, int item, File file) throws Exception {
		form.findViewById(R.id.multimedia_choose).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Intent asked = shadowOf(form).getNextStartedActivity();
		shadowOf(form).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private void chosen(MultiMediaNewActivity form, String name) throws Exception {
		// Each file holds its own name as bytes, so its size equals the name's length; clip.mp4 is
		// 8 bytes, which gives the 8B size checked below.
		choose(form, name.endsWith("mp3") ? 1 : 0, deviceFile(name, name.getBytes()));
		// The extension is taken after the first dot, so "clip.mp4" waits for mp4.
		waitFor(() -> text(form, R.id.multimedia_param).startsWith("格式：" + name.substring(name.indexOf('.') + 1)));
	}

	@Test
	public void mediaIsCheckedShownReplacedAndDeleted() throws Exception {
		saveLogin("reporter", "secret");
		MultiMediaNewActivity form = start(MultiMediaNewActivity.class, new Intent());
		choose(form, 0, deviceFile("photo.jpg", "photo.jpg".getBytes()));
		// A .jpg picked from the video entry is refused.
		assertEquals("请选择视音频文件！", ShadowToast.getTextOfLatestToast());
		chosen(form, "clip.mp4");
		assertEquals("格式：mp4 大小：8B", text(form, R.id.multimedia_param));
		chosen(form, "song.mp3");
		// Item 2 hands back a recording, which replaces the audio file chosen just before.
		choose(form, 2, deviceFile("recorded.3gp", "recorded.3gp".getBytes()));
		waitFor(() -> text(form, R.id.multimedia_param).startsWith("格式：3gp"));
		form.findViewById(R.id.multimedia_delete).performClick();
		// Deleting the media clears the format line to empty.
		assertEquals("", text(form, R.id.multimedia_param));
	}

	@Test
	public void draftIsListedAndTheViewerHandsTheFileToThePlayer() throws Exception {
		saveLogin("reporter", "secret");
		MultiMediaNewActivity form = start(MultiMediaNewActivity.class, new Intent());
		chosen(form, "clip.mp4");
		((EditText) form.findViewById(R.id.multimedia_title)).setText("视频草稿");
		form.findViewById(R.id.multimedia_saveDraft).performClick();
		assertEquals("保存到草稿箱。", ShadowToast.getTextOfLatestToast());
		DocListActivity library = start(DocListActivity.class, null);
		assertEquals(1, ((android.widget.ListView) library.findViewById(R.id.ListView_catalog)).getAdapter().getCount());

		// Column 0 of the first library row is used as the row id.
		Uri row = ContentUris.withAppendedId(TextProvider.CONTENT_URI, row().getLong(0));
		// The custom edit action reopens the draft in the form with its saved title.
		MultiMediaNewActivity edit = start(MultiMediaNewActivity.class, new Intent("com.galvovex.action.EDIT_MULTIMEDIA", row));
		assertEquals("视频草稿", text(edit, R.id.multimedia_title));
		DocViewActivity viewer = start(DocViewActivity.class, new Intent(Intent.ACTION_VIEW, row));
		viewer.findViewById(R.id.view_image).performClick();
		Intent play = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertTrue(play.getData().getPath().endsWith("clip.mp4"));
		// checkActivities(true) makes Robolectric refuse intents that no activity can handle, so
		// the same tap now ends in the no-app toast.
		shadowOf(app).checkActivities(true);
		viewer.findViewById(R.id.view_image).performClick();
		assertEquals("没有可以打开此文件的程序！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void submitChecksThenUploadsTheFile() throws Exception {
		saveLogin("reporter", "secret");
		// The category is stored under keys prefixed with the author name that the form shows.
		loginMsg().edit().putString("张记者_categoryTitle", "时政").putString("张记者_categoryID", "111").commit();
		MultiMediaNewActivity form = start(MultiMediaNewActivity.class, new Intent());
		// Submit checks in order: a file first, then a title.
		form.findViewById(R.id.multimedia_submit).performClick();
		assertEquals("请选择视音频文件！", ShadowToast.getTextOfLatestToast());
		chosen(form, "clip.mp4");
		form.findViewById(R.id.multimedia_submit).performClick();
		assertEquals("视音频标题不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.multimedia_title)).setText("现场视频");
		form.findViewById(R.id.multimedia_submit).performClick();
		waitFor(() -> "视音频稿提交成功！".equals(ShadowToast.getTextOfLatestToast()));
		// The server stores docType 2 and the title as sysTopic; locally, the row's TEXT_STATUS
		// becomes 1.
		assertEquals(2, lastDocument().getInt("docType"));
		assertEquals("现场视频", lastDocument().getString("sysTopic"));
		assertEquals(1, row().getInt(row().getColumnIndexOrThrow("TEXT_STATUS")));
		String fileID = lastDocument().getJSONArray("fileIDs").getString(0);
		// The uploaded file is fetched back by its id and must hold the original bytes.
		assertEquals("clip.mp4", new String(new java.net.URL("http://" + address() + "/files/" + fileID).openStream().readAllBytes()));
	}

	@Test
	public void failedUploadKeepsTheDraft() throws Exception {
		saveLogin("reporter", "secret");
		loginMsg().edit().putString("张记者_categoryTitle", "时政").putString("张记者_categoryID", "111").commit();
		MultiMediaNewActivity form = start(MultiMediaNewActivity.class, new Intent());
		chosen(form, "clip.mp4");
		((EditText) form.findViewById(R.id.multimedia_title)).setText("断网视频");
		// Stopping the server makes the upload fail.
		server.stop();
		form.findViewById(R.id.multimedia_submit).performClick();
		waitFor(() -> "视音频稿提交失败，已保存为草稿！".equals(ShadowToast.getTextOfLatestToast()));
		// The failed row keeps TEXT_STATUS 0 and its title.
		assertEquals(0, row().getInt(row().getColumnIndexOrThrow("TEXT_STATUS")));
		assertEquals("断网视频", row().getString(row().getColumnIndexOrThrow("TEXT_TITLE")));
	}

	@Test
	public void sharedAudioNeedsALoginThenFillsTheFormAndSubmits() throws Exception {
		deviceFile("interview.amr", "interview.amr".getBytes());
		Intent share = new Intent(Intent.ACTION_SEND).setType("audio/amr").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/interview.amr"));
		AudioRecordActivity first = start(AudioRecordActivity.class, share);
		// Without a login, the audio screen finishes and starts the login screen instead.
		assertTrue(first.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

		saveLogin("reporter", "secret");
		loginMsg().edit().putString("张记者_categoryTitle", "时政").putString("张记者_categoryID", "111").commit();
		AudioRecordActivity form = start(AudioRecordActivity.class, share);
		// The title comes from the shared file's name without its extension.
		assertEquals("interview", text(form, R.id.multimedia_title));
		assertEquals("张记者", text(form, R.id.multimedia_author));
		waitFor(() -> text(form, R.id.multimedia_param).startsWith("格式：amr"));
		form.findViewById(R.id.multimedia_submit).performClick();
		waitFor(() -> "视音频稿提交成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("interview", lastDocument().getString("sysTopic"));
	}
}
