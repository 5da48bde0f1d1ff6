/*
 * Shared constant values for the UI: list and request type codes, notification ids, message codes,
 * detail command codes, timings, preference keys, date patterns and a brightness level. Most codes
 * are built by adding an offset to a base, so moving a base shifts its whole group. As interface
 * fields all of them are implicitly public static final, including the two message codes declared
 * without final.
 */
package com.ralreria.android.ui.util;

import android.text.format.DateUtils;

public interface UIConstants {

	// Main Menu
    static final int REQUEST_ID_LIST = 0x100;
    
    /**
     * Equal to REQUEST_ID_LIST; the list types then run one apart up to TYPE_PHONE_REQUIRED at
     * 0x109.
     */
    static final int TYPE_RANK_SOFT = REQUEST_ID_LIST + 0;
    
    static final int TYPE_RANK_GAME = TYPE_RANK_SOFT + 1;
    
    static final int TYPE_RANK_ALL = TYPE_RANK_GAME + 1;
    
    static final int TYPE_CATEGORY_SOFT = TYPE_RANK_ALL + 1;
    
    static final int TYPE_CATEGORY_GAME = TYPE_CATEGORY_SOFT + 1;
    
    static final int TYPE_CATEGORY_WALLPAPER = TYPE_CATEGORY_GAME + 1;
    
    static final int TYPE_CATEGORY_THEME = TYPE_CATEGORY_WALLPAPER + 1;
    
    static final int TYPE_CATEGORY_RING = TYPE_CATEGORY_THEME + 1;
    
    static final int TYPE_CATEGORY = TYPE_CATEGORY_RING + 1; // 分类列表
    
    static final int TYPE_PHONE_REQUIRED =TYPE_CATEGORY + 1;
    
    static final int TYPE_TAG_APP = 0x110;
    
    /**
     * Hot app is 0x112 and hot game 0x111, both just after the tag type 0x110.
     */
    static final int TYPE_TODAY_HOT_APP =TYPE_TAG_APP + 2;
    
    static final int TYPE_TODAY_HOT_GAME=TYPE_TAG_APP+1;
    
    static final int NI_UPDATE = 0x7fb00001;
    static final int NI_PUSH = NI_UPDATE + 1;
    
    // Download
    static int MSG_ICON_READY = 0x200;
    
    /**
     * 0x201, one above MSG_ICON_READY.
     */
    static int MSG_DOWNLOAD_COMPLETE = MSG_ICON_READY + 1;
    
    
    // Detail Command
    static final int CMD_DETAIL = 0x7f000001;
    /**
     * Commands count up by one from 0x7f000001 to CMD_DOWNLOAD_RESTART at 0x7f000009;
     * CMD_DOWNLOAD_CONTINUE then jumps seven to 0x7f000010.
     */
    static final int CMD_DELETE = CMD_DETAIL + 1;
    static final int CMD_LAUNCH = CMD_DELETE + 1;
    static final int CMD_INSTALL = CMD_LAUNCH + 1;
    static final int CMD_UNINSTALL = CMD_INSTALL + 1;
    static final int CMD_UPDATE = CMD_UNINSTALL + 1; // 对于已安装的软件，检查更新
    static final int CMD_DOWNLOAD_PAUSE = CMD_UPDATE + 1;
    static final int CMD_DOWNLOAD_START = CMD_DOWNLOAD_PAUSE + 1;
    static final int CMD_DOWNLOAD_RESTART = CMD_DOWNLOAD_START + 1;
    static final int CMD_DOWNLOAD_CONTINUE = CMD_DOWNLOAD_RESTART + 7;
    
    // 铃声
    static final int CMD_RING_START = CMD_DOWNLOAD_CONTINUE + 3;
    /**
     * Ring start and stop are 0x7f000013 and 0x7f000014, clear of the move commands at 0x7f000011
     * and 0x7f000012, which also count from CMD_DOWNLOAD_CONTINUE.
     */
    static final int CMD_RING_STOP = CMD_RING_START + 1;
    
    // 软件搬家
    static final int CMD_MOVE_TO_SDCARD = CMD_DOWNLOAD_CONTINUE + 1;
    static final int CMD_MOVE_TO_PHONE = CMD_MOVE_TO_SDCARD + 1;
    
    
    static final long TIME_LIST_REFRESH_DELAY = 100L; // 包应用列表刷新延时
    
    static final long TIME_BANNER_RUN_DURATION = 5000L;
    
    /**
     * One day, 86,400,000 ms.
     */
    static final long CLIENT_UPDATE_DURATION = DateUtils.DAY_IN_MILLIS;
    
    /**
     * Twenty minutes, 1,200,000 ms.
     */
    static final long PUSH_INTERVAL_TIME = DateUtils.MINUTE_IN_MILLIS * 20; // Push的时间间隔
    
    /**
     * Preference key strings; renaming one makes values saved under the old key unreachable.
     */
    static final String PREF_SHOW_NETWORK_ALERT = "show_network_alert"; 
    
    static final String PREF_VERSION_CODE = "version_code";
    
    static final String PREF_PUSH_LAST_ID = "push_last_id";
    
    static final String PREF_PUSH_LAST_TIME = "push_last_time";
    
    static final String PREF_PUSH_HOME_LAST_ID = "push_home_last_id";
    
    static final String PREF_PUSH_HOME_LAST_TIME = "push_home_last_time";
    
    static final String PREF_CLIENT_UPDATE_DATE = "client_update_date";
    
    static final String PREF_CLIENT_UPDATE_VERSION_CODE = "client_update_version_code";
    
    static final String PREF_CLIENT_UPDATE_VERSION_NAME = "client_update_version_name";
    
    static final String PREF_CLIENT_UPDATE_URL = "client_update_url";
    
    static final String PREF_CLIENT_UPDATE_MESSAGE = "client_update_message";
    
    static final String PREF_CLIENT_UPDATE_FORCE = "client_update_force";
    
    static final String PREF_CLIENT_UPDATE_CHECKTIME = "client_update_checktime";
    
    static final String DATE_FORMAT_CURRENT_YEAR = "MM月dd日";
    
    /**
     * Same month and day pattern as above with a four-digit year in front.
     */
    static final String DATE_FORMAT_PREVIOUS_YEAR = "yyyy年MM月dd日";
    
    static final int NIGHT_MODE_BRIGHTNESS = 40; // 夜间模式屏幕亮度

}
