/*
 * Base screen that reports its lifecycle through setContentStatus, each time after the superclass
 * call: front on resume, background on pause, STATUS_ON_PROGRESS on destroy.
 */
package com.symeza.symeza.cn_xy_10017.base;

import android.app.Activity;

import com.symeza.symeza.cn_xy_10017.websocket.CoreService;

/**
 * A screen whose CONTENT_STATUS tells CoreService whether it is in front, in the background or
 * not there at all.
 */
public abstract class ContentStatusActivity extends Activity {
	/** Stores the status in the screen's own CONTENT_STATUS. */
	protected abstract void setContentStatus(int status);

	@Override
	protected void onResume() {
		super.onResume();
		setContentStatus(CoreService.STATUS_FRONT);
	}

	@Override
	protected void onPause() {
		super.onPause();
		setContentStatus(CoreService.STATUS_BACKGROUND);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onPause always runs before onDestroy, so a closing screen passes through background
		// before it reaches this value.
		setContentStatus(CoreService.STATUS_ON_PROGRESS);
	}
}
