package com.valtetia.vpeizhen;

import android.os.Bundle;
import android.widget.Toast;

import com.valtetia.vpeizhen.system.RegActivity;

/** Sets a new password for a user through Login.php; the login screen stays beneath it. */
public class password_forget extends RegActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		type = "reset_pass";
		title = "忘记密码";
		refused = "该用户不存在！";
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void done() {
		Toast.makeText(this, "密码已重新设置，请用新密码登录！", Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
