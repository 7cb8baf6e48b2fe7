/*
 * Covers start-up and login. The splash screen routes to login, home or the document list
 * depending on the saved login and layout settings. Login is driven through its three text fields
 * to check what it stores, its validation and server error toasts, and the role dialog that a type
 * 2 server adds. The last test checks the home grid's entry count and two of its targets.
 */
package com.galvovex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.galvovex.mobile.activity.DocListActivity;
import com.galvovex.mobile.activity.LoginActivity;
import com.galvovex.mobile.activity.SplashActivity;
import com.galvovex.mobile.activity.StyleBoxMain;
import com.galvovex.mobile.activity.TextActivity;
import com.galvovex.mobile.provider.TextProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

	@Test
	public void freshInstallOpensLoginAndSavedLoginOpensHome() throws Exception {
		// Each start builds a new splash instance, so each check sees the preferences as they
		// stand at that moment.
		SplashActivity splash = start(SplashActivity.class, null);
		assertEquals(LoginActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());

		saveLogin("reporter", "secret");
		splash = start(SplashActivity.class, null);
		assertEquals(StyleBoxMain.class.getName(), waitForStarted(splash).getComponent().getClassName());

		// appLayout 1 in settingMsg switches the target from the home grid to the document list,
		// and the value must travel on as the AppLayoutType extra; the 0 default in getIntExtra
		// makes a missing extra fail the check.
		app.getSharedPreferences("settingMsg", 0).edit().putInt("appLayout", 1).commit();
		splash = start(SplashActivity.class, null);
		Intent list = waitForStarted(splash);
		assertEquals(DocListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(1, list.getIntExtra("AppLayoutType", 0));
	}

	private LoginActivity login(String user, String password, String ip) {
		LoginActivity login = start(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.userCode)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		((EditText) login.findViewById(R.id.ip)).setText(ip);
		// The click starts validation and the login request; callers wait for any effect that
		// needs the server's answer.
		login.findViewById(R.id.login).performClick();
		return login;
	}

	@Test
	public void goodLoginSavesTokenAndOpensHome() throws Exception {
		LoginActivity login = login("reporter", "secret", address());
		assertEquals(StyleBoxMain.class.getName(), waitForStarted(login).getComponent().getClassName());
		assertEquals("张记者", loginMsg().getString("userLocalName", ""));
		assertEquals("http://" + address(), loginMsg().getString("serverIP", ""));
		// serverType is taken from the server's answer; the role test sets 2 and expects 2 to be
		// stored.
		assertEquals(1, loginMsg().getInt("serverType", 0));
		assertTrue(loginMsg().contains("token"));
	}

	@Test
	public void badInputAndWrongPasswordShowTheirMessages() throws Exception {
		login("", "secret", address());
		// Empty fields are caught before any request, so these toasts are checked at once without
		// waiting.
		assertEquals("用户名不能为空！", ShadowToast.getTextOfLatestToast());
		// A lone space must count as an empty address.
		login("reporter", "secret", " ");
		assertEquals("服务器地址不能为空！", ShadowToast.getTextOfLatestToast());
		login("reporter", "wrong", address());
		// A wrong password gets a result message instead of a token, and the client must show this
		// toast and store no token.
		waitFor(() -> "用户名或密码错误！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!loginMsg().contains("token"));
		// Port 1 on loopback is expected to refuse the connection, which must end in the network
		// failure toast.
		login("reporter", "secret", "127.0.0.1:1");
		waitFor(() -> "网络连接失败，请检查服务器地址！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void typeTwoServerAsksForTheRoleFirst() throws Exception {
		server.setServerType(2);
		LoginActivity login = login("reporter", "secret", address());
		// Both checks are needed: getLatestAlertDialog is null until a dialog appears, and only a
		// list dialog carries the role entries.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		AlertDialog roles = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("编辑", roles.getListView().getAdapter().getItem(1));
		// Choosing entry 1 (编辑) completes the login; the stored groupid 3 belongs to that entry
		// and is not its position.
		shadowOf(roles).clickOnItem(1);
		waitForStarted(login);
		assertEquals(3, loginMsg().getInt("groupid", 0));
		assertEquals(2, loginMsg().getInt("serverType", 0));
	}

	@Test
	public void homeGridOpensEachEntry() throws Exception {
		saveLogin("reporter", "secret");
		StyleBoxMain home = start(StyleBoxMain.class, null);
		GridView grid = (GridView) home.findViewById(R.id.GridView);
		assertEquals(11, grid.getAdapter().getCount());
		// The handler gets a null view, so it must go by position alone; position 0 is the new
		// text entry, position 3 the document list.
		grid.performItemClick(null, 0, 0);
		Intent text = shadowOf(home).getNextStartedActivity();
		assertEquals(TextActivity.class.getName(), text.getComponent().getClassName());
		assertEquals(Intent.ACTION_INSERT, text.getAction());
		// This is the same insert intent that TextNewsTest builds for a new text.
		assertEquals(TextProvider.CONTENT_URI, text.getData());
		grid.performItemClick(null, 3, 3);
		assertEquals(DocListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
