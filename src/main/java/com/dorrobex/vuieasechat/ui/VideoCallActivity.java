package com.dorrobex.vuieasechat.ui;

/** The one-to-one video call screen (see CallActivity): the layout adds the local and remote views. */
public class VideoCallActivity extends CallActivity {
}
