/*
 * Plain activity with no code; the dispatch test expects a push to open it with extras.
 */
package com.symeza.symeza.cn_xy_10017.main.taxi.realtime;

import android.app.Activity;

public class RealTimeTaxiNewDispatchActivity extends Activity {
}
