/*
 * Screen that only keeps its lifecycle status in the static CONTENT_STATUS, which is 0 before any
 * callback.
 */
package com.symeza.symeza.cn_xy_10017.main.realtime.rider;

import com.symeza.symeza.cn_xy_10017.base.ContentStatusActivity;

public class RealTimeRiderWaitingGrabedMapActivity extends ContentStatusActivity {
	public static int CONTENT_STATUS;

	@Override
	protected void setContentStatus(int status) {
		CONTENT_STATUS = status;
	}
}
