/*
 * Screen whose status is kept in the static CONTENT_STATUS, which holds 0 until the first
 * lifecycle callback.
 */
package com.symeza.symeza.cn_xy_10017.main;

import com.symeza.symeza.cn_xy_10017.base.ContentStatusActivity;

public class Content extends ContentStatusActivity {
	public static int CONTENT_STATUS;

	@Override
	protected void setContentStatus(int status) {
		CONTENT_STATUS = status;
	}
}
