// Engine stand-in (plain): one call's JSON arguments; every answer goes to the host's listener.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {
    public interface Listener {
        void onResult(JSONObject ret, JSONObject err, boolean delete);
    }

    private final JSONObject args;
    private final Listener listener;

    public UZModuleContext(JSONObject args, Listener listener) {
        this.args = args;
        this.listener = listener;
    }

    public String optString(String name) { return args.optString(name); }
    public String optString(String name, String def) { return args.optString(name, def); }
    public int optInt(String name) { return args.optInt(name); }
    public int optInt(String name, int def) { return args.optInt(name, def); }
    public boolean optBoolean(String name, boolean def) { return args.optBoolean(name, def); }
    public double optDouble(String name) { return args.optDouble(name); }
    public JSONObject optJSONObject(String name) { return args.optJSONObject(name); }
    public JSONArray optJSONArray(String name) { return args.optJSONArray(name); }
    public boolean isNull(String name) { return args.isNull(name); }

    /**
     * Answers go to the listener given here, not to a script callback as in the engine.
     */
    public void success(JSONObject ret, boolean delete) {
        listener.onResult(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        listener.onResult(ret, err, delete);
    }

    public String makeRealPath(String path) {
        return AppInfo.realPath(path);
    }
}
