/*
 * Service with no work; returning null from onBind lets no client bind to it.
 */
package com.symeza.symeza.cn_xy_10017.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Does nothing; a notification whose tap should open nothing points at it.
 */
public class EmptyService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
