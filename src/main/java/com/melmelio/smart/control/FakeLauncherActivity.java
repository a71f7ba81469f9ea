/*
 * Declares an activity that adds no behaviour to the platform Activity.
 */
package com.melmelio.smart.control;

import android.app.Activity;

public class FakeLauncherActivity extends Activity {

}
