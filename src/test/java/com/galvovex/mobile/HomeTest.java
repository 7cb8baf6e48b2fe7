/*
 * Covers the home screen in list layout (AppLayoutType 1): its toolbar and options menu, the
 * settings screen that stores photo quality and switches the layout, the update offer when the
 * server reports a newer version, and the about, switch-user and exit menu entries. The dialog
 * helpers idle the main looper so that shown dialogs and their click handlers have run before
 * anything is asserted.
 */
package com.galvovex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovex.mobile.activity.DocListActivity;
import com.galvovex.mobile.activity.FullPageProofActivity;
import com.galvovex.mobile.activity.LoginActivity;
import com.galvovex.mobile.activity.SplashActivity;
import com.galvovex.mobile.activity.StyleBoxMain;
import com.galvovex.mobile.activity.SystemSettingActivity;
import com.galvovex.mobile.activity.TextActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class HomeTest extends AppTestBase {

	private DocListActivity listHome() {
		return start(DocListActivity.class, new Intent().putExtra("AppLayoutType", 1));
	}

	private Menu menu(DocListActivity home) {
		Menu menu = new RoboMenu(home);
		home.onPrepareOptionsMenu(menu);
		return menu;
	}

	private AlertDialog latestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Idling after grabbing the dialog lets pending UI work finish before the caller reads or
		// clicks it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return dialog;
	}

	private void confirm() {
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void listHomeShowsToolbarAndMenuThatOpenTheirScreens() throws Exception {
		saveLogin("reporter", "secret");
		DocListActivity home = listHome();
		GridView toolbar = (GridView) home.findViewById(R.id.MainToolBar);
		assertEquals(5, toolbar.getAdapter().getCount());
		// Toolbar position 1 opens the text editor for a new text.
		toolbar.performItemClick(null, 1, 1);
		Intent text = shadowOf(home).getNextStartedActivity();
		assertEquals(TextActivity.class.getName(), text.getComponent().getClassName());
		assertEquals(Intent.ACTION_INSERT, text.getAction());

		Menu menu = menu(home);
		assertEquals(8, menu.size());
		home.onOptionsItemSelected(menu.getItem(0));
		assertEquals(FullPageProofActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsSaveQualityAndSwitchTheHomeLayout() throws Exception {
		saveLogin("reporter", "secret");
		start(StyleBoxMain.class, null);
		SystemSettingActivity settings = start(SystemSettingActivity.class, null);
		ListView list = (ListView) settings.findViewById(R.id.setting_list);
		list.getChildAt(0).performClick();
		shadowOf(latestDialog()).clickOnItem(0);
		// The default 2 applies only when the key is missing, so reading 0 proves the choice was
		// stored.
		assertEquals(0, app.getSharedPreferences("settingMsg", 0).getInt("photoUploadQuality", 2));

		list.getChildAt(1).performClick();
		shadowOf(latestDialog()).clickOnItem(1);
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(DocListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("AppLayoutType", 0));

		SplashActivity splash = start(SplashActivity.class, null);
		// A fresh splash screen also routes to the list home, so the layout choice outlives the
		// settings screen.
		assertEquals(DocListActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
	}

	@Test
	public void newerVersionOffersTheUpdateAndDownloadsIt() throws Exception {
		saveLogin("reporter", "secret");
		// 1.2.0 is newer than the app's 1.0.0 shown in the about dialog: the first parts match,
		// and 2 beats 0 at the second.
		server.state().put("lastestVersion", "1.2.0");
		start(StyleBoxMain.class, null);
		waitFor(() -> update() != null);
		update().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File file = new File(Environment.getExternalStorageDirectory(), "galvovex_update.apk");
		// The download is complete once the file reaches the length of the expected text, 14
		// bytes.
		waitFor(() -> file.length() == "update package".length());
	}

	private AlertDialog update() {
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			// String.valueOf keeps a dialog without a title from throwing; its "null" text simply
			// does not match.
			if (dialog instanceof AlertDialog && "版本更新".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void aboutSwitchUserAndExit() throws Exception {
		saveLogin("reporter", "secret");
		DocListActivity home = listHome();
		Menu menu = menu(home);
		// Menu entries 6, 5 and 7 are about, switch user and exit, as the dialogs and started
		// screens below show.
		home.onOptionsItemSelected(menu.getItem(6));
		AlertDialog about = latestDialog();
		assertEquals("版本号：1.0.0", ((TextView) about.findViewById(R.id.app_ver)).getText().toString());

		home.onOptionsItemSelected(menu.getItem(5));
		confirm();
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// A new home screen is needed because the first one has already started the login screen.
		home = listHome();
		menu = menu(home);
		home.onOptionsItemSelected(menu.getItem(7));
		confirm();
		// Exit removes the stored token and password, so a new splash screen sends the user to
		// login.
		assertFalse(loginMsg().contains("token"));
		assertFalse(loginMsg().contains("password"));
		SplashActivity splash = start(SplashActivity.class, null);
		assertEquals(LoginActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
	}
}
