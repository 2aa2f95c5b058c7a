package com.elleno.imageeditor;

public final class R {
    public static final class anim {
        public static final int image_dialog_enter = 0x7f04000c;
        public static final int image_dialog_exit = 0x7f04000d;
        public static final int image_fade_in = 0x7f04000e;
        public static final int image_fade_out = 0x7f04000f;
    }
    public static final class attr {
        public static final int image_color = 0x7f0100da;
        public static final int image_stroke_color = 0x7f0100db;
    }
    public static final class color {
        public static final int image_color_accent = 0x7f0c006c;
        public static final int image_color_black = 0x7f0c006d;
        public static final int image_color_blue = 0x7f0c006e;
        public static final int image_color_cyan = 0x7f0c006f;
        /** 颜色定义
         */
        public static final int image_color_primary = 0x7f0c0070;
        public static final int image_color_red = 0x7f0c0071;
        public static final int image_color_text = 0x7f0c00d9;
        public static final int image_color_white = 0x7f0c0072;
        public static final int image_color_yellow = 0x7f0c0073;
    }
    public static final class dimen {
        public static final int image_color = 0x7f090085;
        public static final int image_color_margin = 0x7f090086;
        public static final int image_mode_space = 0x7f090087;
    }
    public static final class drawable {
        public static final int image_bg_bottom = 0x7f0200fd;
        public static final int image_bg_top = 0x7f0200fe;
        public static final int image_btn_arrow = 0x7f0200ff;
        public static final int image_btn_cancel = 0x7f020100;
        public static final int image_btn_clip = 0x7f020101;
        public static final int image_btn_doodle = 0x7f020102;
        public static final int image_btn_mosaic = 0x7f020103;
        public static final int image_btn_ok = 0x7f020104;
        public static final int image_btn_rect = 0x7f020105;
        public static final int image_btn_rotate = 0x7f020106;
        public static final int image_btn_round = 0x7f020107;
        public static final int image_btn_text = 0x7f020108;
        public static final int image_btn_undo = 0x7f020109;
        public static final int image_ic_adjust = 0x7f02010a;
        public static final int image_ic_arrow = 0x7f02010b;
        public static final int image_ic_arrow_checked = 0x7f02010c;
        public static final int image_ic_cancel = 0x7f02010d;
        public static final int image_ic_cancel_pressed = 0x7f02010e;
        public static final int image_ic_clip = 0x7f02010f;
        public static final int image_ic_clip_checked = 0x7f020110;
        public static final int image_ic_delete = 0x7f020111;
        public static final int image_ic_doodle = 0x7f020112;
        public static final int image_ic_doodle_checked = 0x7f020113;
        public static final int image_ic_mosaic = 0x7f020114;
        public static final int image_ic_mosaic_checked = 0x7f020115;
        public static final int image_ic_ok = 0x7f020116;
        public static final int image_ic_ok_pressed = 0x7f020117;
        public static final int image_ic_rect = 0x7f020118;
        public static final int image_ic_rect_checked = 0x7f020119;
        public static final int image_ic_rotate = 0x7f02011a;
        public static final int image_ic_rotate_pressed = 0x7f02011b;
        public static final int image_ic_round = 0x7f02011c;
        public static final int image_ic_round_checked = 0x7f02011d;
        public static final int image_ic_text = 0x7f02011e;
        public static final int image_ic_text_checked = 0x7f02011f;
        public static final int image_ic_undo = 0x7f020120;
        public static final int image_ic_undo_disable = 0x7f020121;
    }
    public static final class id {
        public static final int btn_clip = 0x7f0d0268;
        public static final int btn_text = 0x7f0d0266;
        public static final int btn_undo = 0x7f0d0260;
        public static final int cg_colors = 0x7f0d0254;
        public static final int cr_red = 0x7f0d025f;
        public static final int cr_white = 0x7f0d0255;
        public static final int et_text = 0x7f0d0269;
        public static final int ib_clip_cancel = 0x7f0d0259;
        public static final int ib_clip_done = 0x7f0d025b;
        public static final int ib_clip_rotate = 0x7f0d0258;
        public static final int image_canvas = 0x7f0d0256;
        public static final int layout_op_sub = 0x7f0d025d;
        public static final int rb_arrow = 0x7f0d0264;
        public static final int rb_doodle = 0x7f0d0265;
        public static final int rb_mosaic = 0x7f0d0267;
        public static final int rb_rect = 0x7f0d0262;
        public static final int rb_round = 0x7f0d0263;
        public static final int rg_modes = 0x7f0d0261;
        public static final int tv_cancel = 0x7f0d00d2;
        public static final int tv_clip_reset = 0x7f0d025a;
        public static final int tv_done = 0x7f0d025c;
        public static final int vs_op = 0x7f0d0257;
        public static final int vs_op_sub = 0x7f0d025e;
    }
    public static final class layout {
        public static final int image_color_layout = 0x7f0300cb;
        public static final int image_edit_activity = 0x7f0300cc;
        public static final int image_edit_clip_layout = 0x7f0300cd;
        public static final int image_edit_opt_layout = 0x7f0300ce;
        public static final int image_text_dialog = 0x7f0300cf;
    }
    public static final class string {
        public static final int image_cancel = 0x7f07010f;
        public static final int image_clip = 0x7f070110;
        public static final int image_done = 0x7f070111;
        public static final int image_doodle = 0x7f070112;
        public static final int image_mosaic = 0x7f070113;
        public static final int image_mosaic_tip = 0x7f070114;
        public static final int image_open_error = 0x7f070115;
        public static final int image_reset = 0x7f070116;
        public static final int image_rotate = 0x7f070117;
        public static final int image_text = 0x7f070118;
        public static final int image_undo = 0x7f070119;
    }
    public static final class style {
        /** Dialog 外部View动画
         */
        public static final int ImageDialogAnimation = 0x7f0b00c7;
        /** 全局定义
         */
        public static final int ImageEditTheme = 0x7f0b0018;
        public static final int ImageTextDialog = 0x7f0b0019;
    }
    public static final class styleable {
        public static final int[] IMGColorRadio = { 0x7f0100da, 0x7f0100db };
        public static final int IMGColorRadio_image_color = 0x00000000;
        public static final int IMGColorRadio_image_stroke_color = 0x00000001;
    }
}
