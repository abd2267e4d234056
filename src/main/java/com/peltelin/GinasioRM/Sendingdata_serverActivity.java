package com.peltelin.GinasioRM;

import android.app.Activity;

/**
 * Service mode, started for ModusOperandi 7, which no screen writes.
 */
public class Sendingdata_serverActivity extends Activity {
}
