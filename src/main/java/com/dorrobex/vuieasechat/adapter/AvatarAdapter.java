/*
 * List adapter for the grid of call members. The constructor copies the member names minus the
 * creator, and each row shows one name with its avatar, looked up in the shared avatar JSON.
 */
package com.dorrobex.vuieasechat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.conference.ConferenceVoiceMemberView;

import java.util.ArrayList;
import java.util.List;

/** The invited members (all but the creator) of a group call: avatar and name each. */
public class AvatarAdapter extends BaseAdapter {
    private final Context context;
    private final String avatarJson;
    private final List<String> members = new ArrayList<String>();

    public AvatarAdapter(Context context, String creater, String avatarJson, List<String> members) {
        this.context = context;
        this.avatarJson = avatarJson;
        // A null list yields an empty adapter. Each entry equal to creater is left out, so the
        // positions used below index the filtered list.
        if (members != null) {
            for (String m : members) {
                if (!m.equals(creater)) this.members.add(m);
            }
        }
    }

    @Override
    public int getCount() { return members.size(); }

    @Override
    public Object getItem(int position) { return members.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given, else inflates a new one. Both the name and the
        // avatar are set every time, so a reused row never keeps a previous member.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_avatar, parent, false);
        String name = members.get(position);
        ((TextView) view.findViewById(R.id.tv_member_name)).setText(name);
        ConferenceVoiceMemberView.loadAvatar(context, view.findViewById(R.id.iv_member_avatar), name, avatarJson);
        return view;
    }
}
