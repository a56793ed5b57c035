/*
 * A button press calls login(), which checks that both fields are non-empty and runs signIn on a
 * new thread, keeping the network call off the main thread. The thread posts LOGIN_OK with the
 * cookie, or LOGIN_FAILED, to handler. On success, handler saves the cookie, shows a toast,
 * broadcasts "LOGIN_OK" and closes the screen; on failure it shows the error toast and the screen
 * stays open.
 */
package com.solleto.passport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.solleto.R;
import com.solleto.authentication.User;
import com.solleto.util.Setting;
import com.solleto.util.TispToastFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Signs in at the pass server with a user name and password. The session cookie it answers is
 * kept in Setting, which HttpUtil sends with every request, and LOGIN_OK tells the open screens.
 */
public class Login extends Activity {
	private static final int LOGIN_OK = 0;
	private static final int LOGIN_FAILED = 1;

	private EditText boxUsername;
	private EditText boxPassword;
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and may show toasts and
	 * finish the activity.
	 */
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		boxUsername = (EditText) findViewById(R.id.boxUsername);
		boxPassword = (EditText) findViewById(R.id.boxPassword);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == LOGIN_OK) {
					// msg.obj is non-null here, because LOGIN_OK is only sent when signIn returned
					// a cookie.
					Setting.getInstance(Login.this).saveLoginCookie(msg.obj.toString());
					TispToastFactory.getToast(Login.this, getString(R.string.login_ok)).show();
					sendBroadcast(new Intent("LOGIN_OK"));
					finish();
				} else {
					TispToastFactory.getToast(Login.this, getString(R.string.password_error)).show();
				}
			}
		};
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		// The user name is trimmed but the password is taken as typed, so " bob " signs in as
		// "bob" while spaces in a password are kept.
		final String username = boxUsername.getText().toString().trim();
		final String password = boxPassword.getText().toString();
		if (username.length() == 0) {
			TispToastFactory.getToast(this, getString(R.string.username_empty)).show();
		} else if (password.length() == 0) {
			TispToastFactory.getToast(this, getString(R.string.password_empty)).show();
		} else {
			new Thread() {
				public void run() {
					String cookie = signIn(username, password);
					// The cookie is both the outcome test and the message payload: null selects
					// LOGIN_FAILED.
					handler.sendMessage(handler.obtainMessage(cookie == null ? LOGIN_FAILED : LOGIN_OK, cookie));
				}
			}.start();
		}
	}

	/**
	 * The session cookie the pass server sets, or null when it refuses the login.
	 */
	private static String signIn(String username, String password) {
		try {
			// Both values are URL-encoded as UTF-8, so characters such as '&' or '=' in them
			// cannot split the query string.
			String url = User.PASSURL + "do.dll?n=Login&username=" + URLEncoder.encode(username, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			String cookie = conn.getHeaderField("Set-Cookie");
			InputStream in = conn.getInputStream();
			in.close();
			conn.disconnect();
			// Only the name=value part before the first ';' is kept, e.g. "sid=abc; path=/" gives
			// "sid=abc". A reply without Set-Cookie counts as a refusal, and any exception,
			// including an error status that makes getInputStream throw, also gives null.
			return cookie == null ? null : cookie.split(";")[0];
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
