/*
 * Screen whose only code stores its lifecycle status in the static CONTENT_STATUS, which is 0
 * until first set.
 */
package com.symeza.symeza.cn_xy_10017.main.ordertaxi;

import com.symeza.symeza.cn_xy_10017.base.ContentStatusActivity;

public class OrderTaxiForDriverOrderListActivity extends ContentStatusActivity {
	public static int CONTENT_STATUS;

	@Override
	protected void setContentStatus(int status) {
		CONTENT_STATUS = status;
	}
}
