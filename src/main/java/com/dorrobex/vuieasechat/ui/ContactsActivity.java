/*
 * Lists the signed-in account's contacts, one row each, and opens a one-to-one chat when a row is
 * tapped. The names are fetched from the server on a worker thread, and the rows are rebuilt on
 * the UI thread. onCreate registers the screen in EaseUI's stack and in the static
 * activityInstance before the first refresh. onDestroy removes it from both.
 */
package com.dorrobex.vuieasechat.ui;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.dorrobex.uieasechat.R;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;

public class ContactsActivity extends BaseActivity {
    public static ContactsActivity activityInstance;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before refresh so that code holding the static can reach this screen as soon as it
        // exists.
        activityInstance = this;
        EaseUI.getInstance().pushActivity(this);
        list = ChatListActivity.setUp(this);
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EaseUI.getInstance().popActivity(this);
        // Cleared only when it still points at this screen, so a newer instance that set itself in
        // its own onCreate is kept.
        if (activityInstance == this) activityInstance = null;
    }

    public void refresh() {
        new Thread(() -> {
            List<String> names;
            try {
                names = EMClient.getInstance().contactManager().getAllContactsFromServer();
            } catch (HyphenateException e) {
                // A failed server call ends in an empty list, so show clears the old rows and
                // draws none.
                names = new ArrayList<>();
            }
            // names is assigned twice, so it isn't effectively final and can't be captured by the
            // lambda; found is the final copy.
            final List<String> found = names;
            runOnUiThread(() -> show(found));
        }).start();
    }

    private void show(List<String> names) {
        // Clearing first means repeated refresh calls replace the rows instead of appending
        // duplicates.
        list.removeAllViews();
        for (final String name : names) {
            ChatListActivity.row(this, list, R.layout.item_contact, name, Configs.contactJson, Configs.contactsListNicknameJson)
                    .setOnClickListener(v -> ChatListActivity.openChat(this, name, 1, Configs.contactJson, Configs.contactsListNicknameJson));
        }
    }
}
