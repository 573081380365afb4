/*
 * Plain activity with no code of its own and no status tracking.
 */
package com.symeza.symeza.cn_xy_10017.main.realtime.rider;

import android.app.Activity;

public class RealTimeRiderRateForDriverActivity extends Activity {
}
