/*
 * Holds process-wide state as public static fields: appearance strings and flags, JSON option
 * objects, UZModuleContext callback handles, and references to the live chat-list and contacts
 * activities. The class neither synchronizes nor resets these fields, so a value stays until some
 * other code overwrites it, and a field read before it is set gives null, false or 0.
 */
package com.hyphenate.easeui;

import com.dorrobex.vuieasechat.ui.ChatListActivity;
import com.dorrobex.vuieasechat.ui.ContactsActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

public class Configs {
    /**
     * The *_config fields hold what configureChat sets; the same-named plain fields hold what
     * chat, chatList and contactsList set.
     */
    public static boolean statusBarAppearance_config = false;
    public static boolean statusBarAppearance = false;
    /**
     * An explicit null initializer acts the same as the implicit null on chat_bg and the other
     * uninitialized reference fields.
     */
    public static String navigationBarBg_config = null;
    public static String chat_bg;
    public static String navigationBarBg;
    public static String bg;
    public static String chat_bgColor_config = null;
    public static String chat_bgColor;  // 背景颜色
    public static String chat_title;
    public static String chat_nickname;
    public static String chat_title_config;
    public static String chat_avatar;
    public static String chat_groupAvatar;
    public static String chat_titleColor_config = null;
    public static String chat_titleColor;
    public static JSONObject contactJson;
    public static JSONObject rightButtonInfoJson = null;
    public static JSONObject chatJson;
    /**
     * This field has the same simple name as its type. Inside this class, an unqualified
     * ContactsActivity in an expression therefore means the field, not the class.
     */
    public static ContactsActivity ContactsActivity;
    public static UZModuleContext mGroupListenerContext;
    public static UZModuleContext RecordButtonListener;
    public static JSONObject groupAvatarJson;
    public static JSONObject avatarJson;
    public static UZModuleContext AvatarListener;
    public static ChatListActivity ChatListActivity;
    public static String backImg_config = null;
    public static String backImg;
    public static int avaterCorner = 20;
    public static boolean hideVideo = false;
    /**
     * Notification, sound and vibration flags start enabled, unlike most other boolean fields
     * here, which start false.
     */
    public static boolean msgNotify=true;
    public static boolean conversationTop=false;


    /**
     * The int fields here, such as txtFontColor, locFontSize and avatarSize, start at 0 when
     * nothing has set them. A reader cannot tell that from an explicit 0.
     */
    public static int txtFontColor;
    public static UZModuleContext mAlwaysContext;
    public static UZModuleContext mCallDidReceive;
    public static UZModuleContext rightButtonListener = null;
    public static JSONObject chatListNicknameJson;
    public static JSONObject contactsListNicknameJson;
    public static JSONObject nicknameJson;
    public static boolean msgVoice=true;
    public static boolean msgVibrate=true;
    public static boolean chat_isPic;
    public static UZModuleContext mChatListenerModule=null;
    public static boolean callishidden;

    public static boolean hideLocation=false;
    public static int locFontColor;
    public static int locFontSize;
    /**
     * Both call flags start false.
     */
    public static boolean isVideoCalling;
    public static boolean isVoiceCalling;
    public static int txtFontSize;
    public static JSONObject revealAvatarJson;
    public static int avatarSize;
    public static boolean inputSave=false;
}
