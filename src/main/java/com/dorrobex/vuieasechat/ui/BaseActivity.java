package com.dorrobex.vuieasechat.ui;

import android.app.Activity;

/** The base of the module's screens. */
public class BaseActivity extends Activity {
}
