/*
 * Base for the app's Robolectric tests. Before each test it starts a NewsroomServer, grants the
 * phone-state permission, mounts external storage and registers DeviceMediaStore under the media
 * store authority; after each test it stops the server. The helpers build on that state: saveLogin
 * writes loginMsg preferences that point at the server's address, waitFor drives the main looper
 * while background work runs, and the rest start screens, make device files, and read back the
 * local library or the server's stored state.
 */
package com.galvovex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.galvovex.server.NewsroomServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

/** Starts the newsroom server stand-in on a free loopback port for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected NewsroomServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = new NewsroomServer(0, 1, new File("stubs/seed.json"));
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(DeviceMediaStore.class, android.provider.MediaStore.AUTHORITY);
		// latestImage is static, so it is cleared here to keep one test's image out of the next
		// test's queries.
		DeviceMediaStore.latestImage = null;
	}

	/** The device's media store as far as a camera request needs it: a scanned file keeps its file address, and it lists at most the newest image. */
	public static class DeviceMediaStore extends android.content.ContentProvider {
		static String latestImage;

		public boolean onCreate() {
			return true;
		}

		public android.os.Bundle call(String method, String path, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new File(path)));
			return out;
		}

		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			// A filtered query, or no image set, yields null; only an unfiltered query sees the
			// row.
			if (latestImage == null || selection != null) {
				return null;
			}
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
			// Values are placed by position, so the projection must name exactly two columns: an
			// id, then the path.
			cursor.addRow(new Object[] { 1, latestImage });
			return cursor;
		}

		public String getType(android.net.Uri uri) {
			return null;
		}

		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected String address() {
		return "127.0.0.1:" + server.getPort();
	}

	protected SharedPreferences loginMsg() {
		return app.getSharedPreferences("loginMsg", Context.MODE_PRIVATE);
	}

	/** Logs in against the server as the login screen does, without the screen. */
	protected void saveLogin(String user, String password) throws Exception {
		SharedPreferences.Editor editor = loginMsg().edit().putString("userName", user).putString("password", password)
				.putString("serverIP", "http://" + address()).putInt("serverType", 1).putString("serverVersion", "5.0");
		// commit writes synchronously, so the values are already in the preferences when
		// autoLoginSaveInfo receives them.
		editor.commit();
		com.galvovex.mobile.common.DocHelper.autoLoginSaveInfo(loginMsg());
	}

	/** Runs the main looper until the condition holds, letting worker threads finish. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// Each round advances the main looper by 100 ms so that posted and delayed UI work runs,
		// then checks the condition, then sleeps 20 ms of real time so worker threads can
		// progress; after 15 s of real time it fails with an AssertionError.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	protected Intent waitForStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		// A one-element array lets the lambda keep the intent; getNextStartedActivity removes each
		// intent it returns, so the one found here is gone from the queue.
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	protected static String text(android.view.View view, int id) {
		return ((android.widget.TextView) view.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Waits until the list shows its rows. */
	protected android.widget.ListView waitForRows(Activity activity, int id, int count) throws Exception {
		android.widget.ListView list = (android.widget.ListView) activity.findViewById(id);
		// Requiring a laid-out child makes getChildAt usable afterwards, but it also means a count
		// of 0 can never succeed and always times out.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() > 0);
		return list;
	}

	/** A file that the device's gallery, camera or recorder app made. */
	protected static File deviceFile(String name, byte[] content) throws Exception {
		// The file is written into the external storage directory, which startServer has marked as
		// mounted.
		File file = new File(Environment.getExternalStorageDirectory(), name);
		java.nio.file.Files.write(file.toPath(), content);
		return file;
	}

	/** A draft text with a category, as the editor saves it. */
	protected android.net.Uri draft(String title) {
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("TEXT_TITLE", title);
		values.put("TEXT_AUTHOR", "张记者");
		values.put("TEXT_CONTENT", "正文");
		values.put("TEXT_CATEGORY_TITLE", "时政");
		values.put("TEXT_CATEGORY_ID", "111");
		// The insert goes through TextProvider, so a blank draft row is made first and these
		// columns are then written to it.
		return app.getContentResolver().insert(com.galvovex.mobile.provider.TextProvider.CONTENT_URI, values);
	}

	/** The first row of the local library, on its first row. */
	protected android.database.Cursor row() {
		android.database.Cursor cursor = app.getContentResolver().query(com.galvovex.mobile.provider.TextProvider.CONTENT_URI, null, null, null, null);
		// The result of moveToFirst is not checked; with an empty library the cursor has no
		// current row, and reads from it fail.
		cursor.moveToFirst();
		return cursor;
	}

	/** The document the server stand-in stored last. */
	protected org.json.JSONObject lastDocument() throws Exception {
		org.json.JSONArray documents = server.state().getJSONArray("documents");
		// An empty documents array makes the index -1, and getJSONObject throws.
		return documents.getJSONObject(documents.length() - 1);
	}

	/** Starts a list screen while the server holds its answer, and checks that the title bar's right button waits for the load. */
	protected <T extends Activity> T startLoading(Class<T> cls) {
		// The server's monitor is held through setup, so any server code that synchronizes on the
		// same object waits until the clickability check has run.
		synchronized (server) {
			T activity = start(cls, new Intent());
			org.junit.Assert.assertFalse(activity.findViewById(R.id.image_title_right).isClickable());
			return activity;
		}
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup runs create, start and resume and makes the window visible, so views can be found
		// and clicked at once.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		return controller.get();
	}
}
