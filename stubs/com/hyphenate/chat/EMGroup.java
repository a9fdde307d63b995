package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stand-in for the messaging SDK: a group as the server keeps it (the owner is its first member). */
public class EMGroup {
    final String id;
    String name;
    String description;
    String owner;
    final EMGroupOptions options;
    final Set<String> members = new LinkedHashSet<String>();
    final Map<String, Long> mutes = new HashMap<String, Long>();
    final Map<String, String> invited = new HashMap<String, String>();
    final Set<String> applicants = new LinkedHashSet<String>();

    EMGroup(String id, String name, String description, String owner, EMGroupOptions options) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.owner = owner;
        this.options = options;
        members.add(owner);
    }

    public String getGroupId() { return id; }
    public String getGroupName() { return name; }
    public String groupSubject() { return name; }
    public String getDescription() { return description; }
    public String getOwner() { return owner; }
    public synchronized int getMemberCount() { return members.size(); }
    public synchronized List<String> getMembers() { return new ArrayList<String>(members); }

    public boolean isPublic() {
        return options.style == EMGroupManager.EMGroupStyle.EMGroupStylePublicOpenJoin
                || options.style == EMGroupManager.EMGroupStyle.EMGroupStylePublicJoinNeedApproval;
    }

    /** The logged-in user has not blocked this group's messages (nothing here blocks them). */
    public boolean isMsgBlocked() { return false; }

    synchronized boolean isMuted(String user) {
        Long until = mutes.get(user);
        return until != null && until > System.currentTimeMillis();
    }
}
