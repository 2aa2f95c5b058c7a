package com.elleno.push;

public final class R {
    public static final class string {
        public static final int ag_sdk_cbg_root = 0x7f070033;
        public static final int hms_apk_not_installed_hints = 0x7f070014;
        public static final int hms_bindfaildlg_message = 0x7f070015;
        public static final int hms_bindfaildlg_title = 0x7f070102;
        public static final int hms_confirm = 0x7f070016;
        public static final int hms_is_spoof = 0x7f070017;
        public static final int hms_push_channel = 0x7f070018;
        public static final int hms_spoof_hints = 0x7f070019;
        public static final int push_cat_body = 0x7f070138;
        public static final int push_cat_head = 0x7f070139;
        public static final int system_default_channel = 0x7f070157;
        public static final int upsdk_app_download_info_new = 0x7f07001a;
        public static final int upsdk_app_download_installing = 0x7f07001b;
        public static final int upsdk_app_size = 0x7f07001c;
        public static final int upsdk_app_version = 0x7f07001d;
        public static final int upsdk_appstore_install = 0x7f07001e;
        public static final int upsdk_cancel = 0x7f07001f;
        public static final int upsdk_checking_update_prompt = 0x7f070020;
        public static final int upsdk_choice_update = 0x7f070021;
        public static final int upsdk_detail = 0x7f070022;
        public static final int upsdk_getting_message_fail_prompt_toast = 0x7f070023;
        public static final int upsdk_mobile_dld_warn = 0x7f070024;
        public static final int upsdk_no_available_network_prompt_toast = 0x7f070025;
        public static final int upsdk_ota_app_name = 0x7f070026;
        public static final int upsdk_ota_cancel = 0x7f070027;
        public static final int upsdk_ota_force_cancel_new = 0x7f070028;
        public static final int upsdk_ota_notify_updatebtn = 0x7f070029;
        public static final int upsdk_ota_title = 0x7f07002a;
        public static final int upsdk_storage_utils = 0x7f07002b;
        public static final int upsdk_third_app_dl_cancel_download_prompt_ex = 0x7f07002c;
        public static final int upsdk_third_app_dl_install_failed = 0x7f07002d;
        public static final int upsdk_third_app_dl_sure_cancel_download = 0x7f07002e;
        public static final int upsdk_update_check_no_new_version = 0x7f07002f;
    }

    public static final class drawable {
        public static final int upsdk_cancel_bg = 0x7f0201cf;
        public static final int upsdk_cancel_normal = 0x7f0201d0;
        public static final int upsdk_cancel_pressed_bg = 0x7f0201d1;
        public static final int upsdk_third_download_bg = 0x7f0201d2;
        public static final int stat_sys_third_app_notify = 0x7f0201a5;
    }

    public static final class style {
        public static final int Base_Translucent = 0x7f0b00bd;
    }

    public static final class layout {
        public static final int activity_endisable_service = 0x7f03001a;
        public static final int upsdk_app_dl_progress_dialog = 0x7f030127;
        public static final int upsdk_ota_update_view = 0x7f030128;
        public static final int hwpush_trans_activity = 0x7f0300ca;
    }

    public static final class id {
        public static final int action = 0x7f0d02c8;
        public static final int allsize_textview = 0x7f0d02d6;
        public static final int appsize_textview = 0x7f0d02d5;
        public static final int cancel_bg = 0x7f0d02cb;
        public static final int cancel_imageview = 0x7f0d02cc;
        public static final int content_layout = 0x7f0d02d7;
        public static final int content_textview = 0x7f0d02d8;
        public static final int divider = 0x7f0d02cf;
        public static final int name_layout = 0x7f0d02d0;
        public static final int name_textview = 0x7f0d02d1;
        public static final int scroll_layout = 0x7f0d02ce;
        public static final int size_layout = 0x7f0d02d4;
        public static final int third_app_dl_progress_text = 0x7f0d02c9;
        public static final int third_app_dl_progressbar = 0x7f0d02cd;
        public static final int third_app_warn_text = 0x7f0d02ca;
        public static final int version_layout = 0x7f0d02d2;
        public static final int version_textview = 0x7f0d02d3;
        public static final int enable_service_text = 0x7f0d0068;
    }

    public static final class color {
        public static final int upsdk_color_gray_1 = 0x7f0c00ad;
        public static final int upsdk_color_gray_10 = 0x7f0c00ae;
        public static final int upsdk_color_gray_7 = 0x7f0c00af;
    }

    public static final class dimen {
        public static final int upsdk_margin_xs = 0x7f0900d5;
        public static final int upsdk_margin_l = 0x7f0900d3;
        public static final int upsdk_margin_m = 0x7f0900d4;
        public static final int upsdk_master_body_2 = 0x7f0900d6;
        public static final int upsdk_master_subtitle = 0x7f0900d7;
    }
}
