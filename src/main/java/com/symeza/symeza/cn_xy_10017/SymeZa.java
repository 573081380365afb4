/*
 * Launcher activity that sets no content view; each creation sends CoreService a start command,
 * which reaches the running service if one already exists.
 */
package com.symeza.symeza.cn_xy_10017;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.symeza.symeza.cn_xy_10017.websocket.CoreService;

/**
 * The launcher screen. It starts CoreService, which stays idle until a user key is set.
 */
public class SymeZa extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, CoreService.class));
	}
}
