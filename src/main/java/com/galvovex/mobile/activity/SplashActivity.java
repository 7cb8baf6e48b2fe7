/*
 * Shows a splash layout for at most one second, then routes onward. If loginMsg holds userName,
 * password and serverIP, the next screen depends on the saved appLayout; otherwise the login
 * screen opens. A worker thread counts the wait in 100 ms steps, and a touch clears active to end
 * it early. Resume and pause are reported to MobclickAgent.
 */
package com.galvovex.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import com.galvovex.mobile.R;
import com.mobclick.android.MobclickAgent;

public class SplashActivity extends Activity {
	
	private SharedPreferences settingMsg;

	private SharedPreferences loginMsg;

	// application的类型
	private int appLayout;

	// 是否继续计时，触摸屏幕后为false
	private boolean active = true;

	// 启动图片缺省显示时间(1000 = 1秒)
	private int splashTime = 1000;
	
  protected void onResume() {
      super.onResume();
      MobclickAgent.onResume(this);
  }
  
  protected void onPause() {
      super.onPause();
      MobclickAgent.onPause(this);
  }
  
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		this.settingMsg = this.getSharedPreferences("settingMsg", Context.MODE_PRIVATE);
		this.loginMsg = this.getSharedPreferences("loginMsg", Context.MODE_PRIVATE);
		// Defaults to 0, which leads to StyleBoxMain.
		this.appLayout = this.settingMsg.getInt("appLayout", 0);
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					// After a touch the loop exits at its next check, for example after the 100 ms
					// sleep that was running when the screen was touched.
					while (active && (waited < splashTime)) {
						sleep(100);
						if (active) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
				} finally {
					// Done in finally, so an interrupted wait still navigates on.
					finish();
					Intent intent = new Intent();
					// Only the presence of the three keys is checked, not their values.
					if (loginMsg.contains("userName") && loginMsg.contains("password") && loginMsg.contains("serverIP")) {
						if (appLayout == 0) {
							intent.setClass(SplashActivity.this, StyleBoxMain.class);
						} else {
							Bundle bundle = new Bundle();
							// Any non-zero layout opens DocListActivity with AppLayoutType 1.
							bundle.putInt("AppLayoutType", 1);
							intent.putExtras(bundle);
							intent.setClass(SplashActivity.this, DocListActivity.class);
						}
					} else {
						intent.setClass(SplashActivity.this, LoginActivity.class);
					}
					SplashActivity.this.startActivity(intent);
					interrupt();
				}
			}
		};

		splashTread.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			active = false;
		}
		// Every touch event is consumed; only ACTION_DOWN stops the timer.
		return true;
	}

}
