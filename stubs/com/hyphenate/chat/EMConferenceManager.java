package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.hyphenate.EMConferenceListener;
import com.hyphenate.EMValueCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the messaging SDK's conference part (a media server: plain stand-in, in memory, one
 * process). A listener belongs to the user logged in when it was added (with nobody logged in: to
 * all); an event for a user waits until that user is logged in and is then posted on the main
 * thread's queue, so a joiner hears the streams already published after its join callback.
 */
public class EMConferenceManager {
    public enum EMConferenceType { SmallCommunication, LargeCommunication, LiveStream }

    public enum EMConferenceRole { Audience, Talker, Admin }

    private interface Event { void to(EMConferenceListener l); }

    private static class Conf {
        String id, password;
        final List<String> members = new ArrayList<String>();
        final List<EMConferenceStream> streams = new ArrayList<EMConferenceStream>();
    }

    private final Map<EMConferenceListener, String> listeners = new LinkedHashMap<EMConferenceListener, String>();
    private final Map<String, Conf> confs = new HashMap<String, Conf>();
    private final Map<String, Conf> joined = new HashMap<String, Conf>();
    private final Map<String, Map<String, EMConferenceStream>> subscribed = new HashMap<String, Map<String, EMConferenceStream>>();
    private final Map<String, List<Event>> waiting = new HashMap<String, List<Event>>();
    private int seq;

    public void addConferenceListener(EMConferenceListener listener) { listeners.put(listener, me()); }

    public void removeConferenceListener(EMConferenceListener listener) { listeners.remove(listener); }

    public Map<String, EMConferenceStream> getAvailableStreamMap() {
        Map<String, EMConferenceStream> map = new HashMap<String, EMConferenceStream>();
        Conf c = joined.get(me());
        if (c != null) {
            for (EMConferenceStream s : c.streams) {
                if (!TextUtils.equals(s.getUsername(), me())) map.put(s.getStreamId(), s);
            }
        }
        return map;
    }

    public Map<String, EMConferenceStream> getSubscribedStreamMap() { return subs(); }

    public List<EMConferenceMember> getConferenceMemberList() {
        List<EMConferenceMember> list = new ArrayList<EMConferenceMember>();
        Conf c = joined.get(me());
        if (c != null) {
            for (String m : c.members) list.add(new EMConferenceMember(m));
        }
        return list;
    }

    /**
     * The conference type is ignored, so every conference behaves alike in this stub, unlike the
     * SDK.
     */
    public void createAndJoinConference(EMConferenceType type, String password, EMValueCallBack<EMConference> callBack) {
        Conf c = new Conf();
        c.id = "conf" + (++seq);
        c.password = TextUtils.isEmpty(password) ? UUID.randomUUID().toString().substring(0, 6) : password;
        confs.put(c.id, c);
        enter(c, callBack);
    }

    public void joinConference(String confId, String password, EMValueCallBack<EMConference> callBack) {
        Conf c = confs.get(confId);
        if (c == null) {
            callBack.onError(1, "conference not found: " + confId);
        } else if (!c.password.equals(password)) {
            callBack.onError(2, "wrong conference password");
        } else {
            List<EMConferenceStream> streams = new ArrayList<EMConferenceStream>(c.streams);
            enter(c, callBack);
            for (final EMConferenceStream s : streams) {
                tell(me(), l -> l.onStreamAdded(s));
            }
        }
    }

    private void enter(Conf c, EMValueCallBack<EMConference> callBack) {
        if (!c.members.contains(me())) c.members.add(me());
        joined.put(me(), c);
        callBack.onSuccess(new EMConference(c.id, c.password));
    }

    public void exitConference(EMValueCallBack<Object> callBack) {
        Conf c = joined.get(me());
        if (c == null) {
            callBack.onError(3, "not in a conference");
            return;
        }
        for (EMConferenceStream s : new ArrayList<EMConferenceStream>(c.streams)) {
            unpublish(s.getStreamId(), null);
        }
        joined.remove(me());
        c.members.remove(me());
        subscribed.remove(me());
        if (c.members.isEmpty()) confs.remove(c.id);
        callBack.onSuccess(null);
    }

    public void publish(EMStreamParam param, EMValueCallBack<String> callBack) {
        Conf c = joined.get(me());
        if (c == null) {
            callBack.onError(3, "not in a conference");
            return;
        }
        final EMConferenceStream s = new EMConferenceStream();
        s.setStreamId(c.id + "-" + (++seq));
        s.setUsername(me());
        s.setMemberName(me());
        s.setStreamName(me());
        s.setStreamType(param.getStreamType());
        s.setVideoOff(param.isVideoOff());
        s.setAudioOff(param.isAudioOff());
        c.streams.add(s);
        callBack.onSuccess(s.getStreamId());
        tellOthers(c, l -> l.onStreamAdded(s));
    }

    public void unpublish(String streamId, EMValueCallBack<String> callBack) {
        Conf c = joined.get(me());
        final EMConferenceStream s = own(c, streamId);
        if (s != null) {
            c.streams.remove(s);
            tellOthers(c, l -> l.onStreamRemoved(s));
        }
        if (callBack == null) return;
        if (s != null) callBack.onSuccess(streamId); else callBack.onError(4, "no such stream: " + streamId);
    }

    /**
     * The surface view is ignored and no video is ever rendered, whereas the SDK draws the
     * subscribed stream into it.
     */
    public void subscribe(EMConferenceStream stream, SurfaceView surfaceView, EMValueCallBack<String> callBack) {
        Conf c = joined.get(me());
        if (c != null && c.streams.contains(stream)) {
            subs().put(stream.getStreamId(), stream);
            callBack.onSuccess(stream.getStreamId());
        } else {
            callBack.onError(4, "no such stream");
        }
    }

    public void unsubscribe(EMConferenceStream stream, EMValueCallBack<String> callBack) {
        if (subs().remove(stream.getStreamId()) != null) {
            callBack.onSuccess(stream.getStreamId());
        } else {
            callBack.onError(4, "not subscribed");
        }
    }

    /**
     * setLocalSurfaceView and the speaker monitor methods do nothing here. onSpeakers is never
     * called, whereas the SDK shows the local preview and reports active speakers while monitoring
     * runs.
     */
    public void setLocalSurfaceView(SurfaceView surfaceView) { }

    public void startMonitorSpeaker(int interval) { }

    public void stopMonitorSpeaker() { }

    public void openVoiceTransfer() { transfer(false, false); }

    public void closeVoiceTransfer() { transfer(false, true); }

    public void openVideoTransfer() { transfer(true, false); }

    public void closeVideoTransfer() { transfer(true, true); }

    /** Sets the current user's own streams' audio or video off and tells the other members. */
    private void transfer(boolean video, boolean off) {
        Conf c = joined.get(me());
        if (c == null) return;
        for (final EMConferenceStream s : c.streams) {
            if (!TextUtils.equals(s.getUsername(), me())) continue;
            if (video) s.setVideoOff(off); else s.setAudioOff(off);
            tellOthers(c, l -> l.onStreamUpdate(s));
        }
    }

    /** Called by EMClient after a user logs in: hands that user what waited for them. */
    void onLogin(final String username) {
        final List<Event> events = waiting.remove(username);
        if (events == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Event e : events) {
                for (Map.Entry<EMConferenceListener, String> l : new ArrayList<Map.Entry<EMConferenceListener, String>>(listeners.entrySet())) {
                    if (l.getValue() == null || TextUtils.equals(l.getValue(), username)) e.to(l.getKey());
                }
            }
        });
    }

    private void tell(String user, Event event) {
        List<Event> list = waiting.get(user);
        if (list == null) waiting.put(user, list = new ArrayList<Event>());
        list.add(event);
        if (TextUtils.equals(user, me())) onLogin(user);
    }

    private void tellOthers(Conf c, Event event) {
        for (String m : c.members) {
            if (!TextUtils.equals(m, me())) tell(m, event);
        }
    }

    private EMConferenceStream own(Conf c, String streamId) {
        if (c != null) {
            for (EMConferenceStream s : c.streams) {
                if (s.getStreamId().equals(streamId) && TextUtils.equals(s.getUsername(), me())) return s;
            }
        }
        return null;
    }

    private Map<String, EMConferenceStream> subs() {
        Map<String, EMConferenceStream> map = subscribed.get(me());
        if (map == null) subscribed.put(me(), map = new HashMap<String, EMConferenceStream>());
        return map;
    }

    private static String me() { return EMClient.getInstance().getCurrentUser(); }
}
