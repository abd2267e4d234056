package com.peltelin.GinasioRM;

import android.app.Activity;

public class VirtualGymRegistCodeConfirmEmailActivity extends Activity {
}
