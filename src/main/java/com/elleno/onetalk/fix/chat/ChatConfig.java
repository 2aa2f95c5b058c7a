/*
 * Holds the chat screen's fixed tables and settings: menu labels, toast and hint texts, time
 * limits in milliseconds, and pairs of parallel arrays that map labels or message types to icons,
 * values or layouts. Code reading these pairs depends on their entries staying in the same order
 * and count. isRecordType checks whether a message type appears in the record table.
 */
package com.elleno.onetalk.fix.chat;

import com.elleno.onetalk.app.ydyj.R;

public class ChatConfig {
    /**
     * Has 10 labels; each index matches the icon at the same index in EXT_IMGS.
     */
    public static final String[] EXT_NAMES = new String[]{"图片", "拍摄", "视频通话", "文件", "白板", "位置", "日程", "云盘", "语音输入", "名片"};
    /**
     * Has 10 entries, matching EXT_NAMES one for one; adding an option means changing both arrays
     * in the same place.
     */
    public static final int[] EXT_IMGS = new int[]{R.drawable.chat_ext_picture, R.drawable.chat_ext_capture, R.drawable.chat_ext_talk,
            R.drawable.chat_ext_file, R.drawable.chat_ext_draw, R.drawable.chat_ext_location, R.drawable.chat_ext_calendar,
            R.drawable.chat_ext_cloud, R.drawable.chat_ext_voice, R.drawable.chat_ext_cv};

    public static final int[] EMOJIS = new int[]{0x1F600, 0x1F601, 0x1F602, 0x1F923, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609, 0x1F60A,
            0x1F60B, 0x1F60E, 0x1F60D, 0x1F618, 0x1F617, 0x1F619, 0x1F61A, 0x0263A, 0x1F642, 0x1F917, 0x1F914, 0x1F610, 0x1F611, 0x1F636,
            0x1F644, 0x1F60F, 0x1F623, 0x1F625, 0x1F62E, 0x1F910, 0x1F62F, 0x1F62A, 0x1F62B, 0x1F634, 0x1F60C, 0x1F61B, 0x1F61C, 0x1F61D,
            0x1F924};

    public static final String[] CALENDAR_ALERT_ADVANCE = new String[]{"日程发生时", "提前5分钟", "提前10分钟", "提前15分钟", "提前30分钟", "不用提醒"};
    /**
     * Parallel to CALENDAR_ALERT_ADVANCE: each label maps to the number of minutes at the same
     * index, and -1 pairs with the last label, the no-reminder choice.
     */
    public static final int[] CALENDAR_ALERT_ADVANCE_VALUE = new int[]{0, 5, 10, 15, 30, -1};

    /**
     * Text messages get the extra copy item; media messages use CHAT_POPUP_MEDIA_MENU, which lacks
     * it.
     */
    public static final String[] CHAT_POPUP_TEXT_MENU = new String[]{"复制文字", "转发", "删除", "多选"};

    public static final String[] CHAT_POPUP_MEDIA_MENU = new String[]{"转发", "删除", "多选"};

    /**
     * The two speaker menus differ only in their first item, which toggles between loudspeaker and
     * earpiece.
     */
    public static final String[] CHAT_POPUP_SPEAKER_ON_MENU = new String[]{"切换至外放模式", "转换为文字"};

    public static final String[] CHAT_POPUP_SPEAKER_OFF_MENU = new String[]{"切换至听筒模式", "转换为文字"};

    /**
     * Takes one integer, the number of seconds.
     */
    public static final String CHAT_AUDIO_TOO_LONG = "语音消息长度最多%d秒";
    public static final String TOAST_SEND_FAILED = "发送失败";
    public static final String TOAST_VIDEO_TOO_SHORT = "视频时间过短";
    public static final String TOAST_TALKING = "您正在通话中";
    // message types shown in chat records; index matches RECORD_LAYOUTS
    public static final int RECORD_TYPES[] = new int[]{
            ChatInfo.C_TYPE_TEXT, ChatInfo.C_TYPE_AUDIO, ChatInfo.C_TYPE_VIDEO, ChatInfo.C_TYPE_CALENDAR,
            ChatInfo.C_TYPE_CV, ChatInfo.C_TYPE_FILE, ChatInfo.C_TYPE_LOCATION, ChatInfo.C_TYPE_URL,
            ChatInfo.C_TYPE_TALK, ChatInfo.C_TYPE_CLOUD_SHARE, ChatInfo.C_TYPE_CHAT_RECORD, ChatInfo.C_TYPE_IMG,
            ChatInfo.C_TYPE_TASK_CARD, ChatInfo.C_TYPE_ARTICLE, ChatInfo.C_TYPE_ARTICLES
    };


    /**
     * Has 15 entries, matching RECORD_TYPES one for one: text, talk and cloud share use the text
     * layout, while audio, calendar, business card, file and location share the cv layout.
     */
    public static final int RECORD_LAYOUTS[] = new int[] {
            R.layout.content_chat_record_text, R.layout.content_chat_record_cv, R.layout.content_chat_record_video,
            R.layout.content_chat_record_cv, R.layout.content_chat_record_cv, R.layout.content_chat_record_cv,
            R.layout.content_chat_record_cv, R.layout.content_chat_record_url, R.layout.content_chat_record_text,
            R.layout.content_chat_record_text, R.layout.content_chat_record_url, R.layout.content_chat_record_image,
            R.layout.content_chat_record_article, R.layout.content_chat_record_article,
            R.layout.content_chat_record_article
    };

    public static final String TOAST_AUDIO_START_ERROR = "无法开启录音";
    public static final String CHAT_CREATE_FAILED = "聊天无法使用";
    public static final String CHAT_HAD_QUIT = "您已退出群聊";
    public static final String CHAT_FILE_DOWNLOAD_FAILED = "文件下载失败";
    public static final String CHAT_FILE_DOWNLOADING = "文件正在下载";

    public static final String MSG_QUIT_CHAT = " 退出聊天";
    public static final String MSG_JOIN_CHAT = " 加入聊天";
    public static final String MSG_UNKNOWN = "暂不支持此消息";
    public static final String TOAST_AUDIO_TOO_SHORT = "录音时间过短";
    /**
     * 60 * 1000 = 60000 ms, one minute.
     */
    public static final int MAX_AUDIO_DURATION = 60 * 1000; //ms
    /**
     * Recordings shorter than this 1000 ms are rejected with TOAST_AUDIO_TOO_SHORT.
     */
    public static final int MIN_AUDIO_DURATION = 1 * 1000; //ms
    /**
     * Takes a floating-point seconds value and prints it to one decimal place.
     */
    public static final String MSG_AUDIO_FORMAT = "%.1f秒";
    public static final String TOAST_REF_NOT_FOUND = "无法定位到原消息";
    public static final int MIN_VIDEO_DURATION = 1500;
    /**
     * Declared as long; 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    public static final long DEFAULT_CHAT_TIME_INTERVAL = 5 * 60 * 1000;
    /**
     * 60 * 60 * 1000 = 3600000 ms, one hour, well within the int range.
     */
    public static final int MAX_WITHDRAW_DURATION = 60 * 60 * 1000;
    public static final String CHAT_INVITED_HINT = "我们已是好友，以后多交流~";
    public static final String CHAT_SERVICE_SUBSCRIBED_HINT = " 欢迎您加入~";
    public static final String CHAT_POPUP_STICK_SET_MENU = "置顶";
    public static final String CHAT_POPUP_STICK_UNSET_MENU = "移除置顶";
    public static final String CHAT_POPUP_WITHDRAW_MENU = "撤回";
    public static final String CHAT_POPUP_REPLY_MENU = "回复";
    public static final String MSG_DEFAULT_LOCATION = "用户共享位置";
    public static final String TOAST_UPLOADING = "正在上传";
    public static final String TOAST_UPLOADED = "上传成功";
    public static final String TOAST_UPLOAD_FAILED = "上传失败";
    public static final String TOAST_CANT_OPEN_FILE = "找不到打开此文件的应用";

    /**
     * Both format strings take String arguments, so the callers supply any zero padding.
     */
    public static final String CALENDAR_TIME_FORMAT = "%s:%s";
    public static final String CALENDAR_DATE_FORMAT = "%s年%s月%s日";

    public static final String TOAST_START_TIME_ERROR = "开始时间不能早于当前时间";
    public static final String TOAST_ALERT_TIME_ERROR = "提醒时间不能早于当前时间";
    public static final String TOAST_CALENDAR_TITLE_ERROR = "标题不能为空";

    public static final String TOAST_CALENDAR_DELETE = "日程已删除";
    public static final String TOAST_CALENDAR_CHANGED = "日程已修改";
    public static final String TOAST_CALENDAR_NOT_CHANGED = "日程没有改变";
    public static final String CALENDAR_TIP_HAD_CANCLED = "您已退出该日程";
    public static final String CALENDAR_TIP_NOT_EXIST = "该日程已被删除";

    public static final String SEND_PROJECT_CHOSEN_NULL = "无";



    /**
     * A linear scan of the 15 types; it returns false for any type not listed, including the
     * image-list type ARTICLES only if it were removed from the array.
     */
    public static boolean isRecordType(int type) {
        for (int i = 0; i < RECORD_TYPES.length; i++) {
            if (RECORD_TYPES[i] == type) {
                return true;
            }
        }
        return false;
    }
}
