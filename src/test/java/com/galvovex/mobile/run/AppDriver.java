/*
 * Runs one start-up path as a user would. It resolves the launcher activity through the package
 * manager instead of naming it, then follows each screen's recorded start intent by building that
 * activity itself. It fills in the login form against the test server and writes the login and
 * home screens out as PNG files.
 */
package com.galvovex.mobile.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.galvovex.mobile.AppTestBase;
import com.galvovex.mobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Launches the manifest's MAIN/LAUNCHER activity against the server stand-in, logs in, shows the home screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppDriver extends AppTestBase {

	@Test
	public void run() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is loaded by name from the launch intent, so changing the manifest's launcher
		// activity needs no change here.
		Activity splash = Robolectric.buildActivity(Activity.class.getClassLoader()
				.loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		Activity login = open(waitForStarted(splash));
		((EditText) login.findViewById(R.id.userCode)).setText("reporter");
		((EditText) login.findViewById(R.id.password)).setText("secret");
		((EditText) login.findViewById(R.id.ip)).setText(address());
		snap(login, "login.png");
		login.findViewById(R.id.login).performClick();
		snap(open(waitForStarted(login)), "home.png");
	}

	/**
	 * Robolectric only records the intents that activities start; this builds and sets up the
	 * target so the next screen can be driven.
	 */
	private Activity open(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		System.out.println("screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		return activity;
	}

	private static void snap(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so the decor view must already be laid out;
		// native graphics mode makes the draw below produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The folder comes from the app.out system property, default target/app-run, and is
		// created when missing.
		File file = new File(System.getProperty("app.out", "target/app-run"), name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 100 has no effect, since PNG is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file);
	}
}
