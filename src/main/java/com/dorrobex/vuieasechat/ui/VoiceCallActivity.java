package com.dorrobex.vuieasechat.ui;

/** The one-to-one voice call screen (see CallActivity). */
public class VoiceCallActivity extends CallActivity {
}
