package com.pelrelix.ultities;

public final class R {

    public static final class attr {
        public static final int border_color = 2130968637;
        public static final int border_width = 2130968638;
        public static final int bounded_height = 2130968642;
        public static final int bounded_width = 2130968643;
        public static final int corner_radius = 2130968731;
        public static final int font = 2130968774;
        public static final int fontProviderAuthority = 2130968776;
        public static final int fontProviderCerts = 2130968777;
        public static final int fontProviderFetchStrategy = 2130968778;
        public static final int fontProviderFetchTimeout = 2130968779;
        public static final int fontProviderPackage = 2130968780;
        public static final int fontProviderQuery = 2130968781;
        public static final int fontStyle = 2130968782;
        public static final int fontWeight = 2130968783;
        public static final int font_name = 2130968784;
        public static final int is_oval = 2130968814;
        public static final int minTextSize = 2130968852;
        public static final int precision = 2130968875;
        public static final int round_background = 2130968908;
        public static final int sizeToFit = 2130968925;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099780;
        public static final int notification_icon_bg_color = 2131099781;
        public static final int notification_material_background_media_default_color = 2131099782;
        public static final int primary_text_default_material_dark = 2131099787;
        public static final int ripple_material_light = 2131099792;
        public static final int secondary_text_default_material_dark = 2131099794;
        public static final int secondary_text_default_material_light = 2131099795;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165277;
        public static final int compat_button_inset_vertical_material = 2131165278;
        public static final int compat_button_padding_horizontal_material = 2131165279;
        public static final int compat_button_padding_vertical_material = 2131165280;
        public static final int compat_control_corner_material = 2131165281;
        public static final int notification_action_icon_size = 2131165368;
        public static final int notification_action_text_size = 2131165369;
        public static final int notification_big_circle_margin = 2131165370;
        public static final int notification_content_margin_start = 2131165371;
        public static final int notification_large_icon_height = 2131165372;
        public static final int notification_large_icon_width = 2131165373;
        public static final int notification_main_column_padding_top = 2131165374;
        public static final int notification_media_narrow_margin = 2131165375;
        public static final int notification_right_icon_size = 2131165376;
        public static final int notification_right_side_padding_top = 2131165377;
        public static final int notification_small_icon_background_padding = 2131165378;
        public static final int notification_small_icon_size_as_large = 2131165379;
        public static final int notification_subtext_size = 2131165380;
        public static final int notification_top_pad = 2131165381;
        public static final int notification_top_pad_large_text = 2131165382;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131230932;
        public static final int notification_bg = 2131230933;
        public static final int notification_bg_low = 2131230934;
        public static final int notification_bg_low_normal = 2131230935;
        public static final int notification_bg_low_pressed = 2131230936;
        public static final int notification_bg_normal = 2131230937;
        public static final int notification_bg_normal_pressed = 2131230938;
        public static final int notification_icon_background = 2131230940;
        public static final int notification_template_icon_bg = 2131230943;
        public static final int notification_template_icon_low_bg = 2131230944;
        public static final int notification_tile_bg = 2131230945;
        public static final int notify_panel_notification_icon_bg = 2131230946;
    }

    public static final class id {
        public static final int action0 = 2131296262;
        public static final int action_container = 2131296270;
        public static final int action_divider = 2131296272;
        public static final int action_image = 2131296273;
        public static final int action_text = 2131296279;
        public static final int actions = 2131296280;
        public static final int async = 2131296288;
        public static final int blocking = 2131296292;
        public static final int cancel_action = 2131296299;
        public static final int chronometer = 2131296308;
        public static final int end_padder = 2131296342;
        public static final int forever = 2131296363;
        public static final int icon = 2131296375;
        public static final int icon_group = 2131296376;
        public static final int info = 2131296442;
        public static final int italic = 2131296444;
        public static final int line1 = 2131296449;
        public static final int line3 = 2131296450;
        public static final int media_actions = 2131296497;
        public static final int normal = 2131296505;
        public static final int notification_background = 2131296506;
        public static final int notification_main_column = 2131296507;
        public static final int notification_main_column_container = 2131296508;
        public static final int right_icon = 2131296536;
        public static final int right_side = 2131296537;
        public static final int status_bar_latest_event_content = 2131296579;
        public static final int tag_transition_group = 2131296586;
        public static final int text = 2131296587;
        public static final int text2 = 2131296588;
        public static final int time = 2131296595;
        public static final int title = 2131296596;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131361796;
        public static final int status_bar_notification_info_maxnum = 2131361808;
    }

    public static final class layout {
        public static final int notification_action = 2131427429;
        public static final int notification_action_tombstone = 2131427430;
        public static final int notification_media_action = 2131427431;
        public static final int notification_media_cancel_action = 2131427432;
        public static final int notification_template_big_media = 2131427433;
        public static final int notification_template_big_media_custom = 2131427434;
        public static final int notification_template_big_media_narrow = 2131427435;
        public static final int notification_template_big_media_narrow_custom = 2131427436;
        public static final int notification_template_custom_big = 2131427437;
        public static final int notification_template_icon_group = 2131427438;
        public static final int notification_template_lines_media = 2131427439;
        public static final int notification_template_media = 2131427440;
        public static final int notification_template_media_custom = 2131427441;
        public static final int notification_template_part_chronometer = 2131427442;
        public static final int notification_template_part_time = 2131427443;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131493054;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131558656;
        public static final int TextAppearance_Compat_Notification_Info = 2131558657;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131558658;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131558659;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131558660;
        public static final int TextAppearance_Compat_Notification_Media = 2131558661;
        public static final int TextAppearance_Compat_Notification_Time = 2131558662;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131558663;
        public static final int TextAppearance_Compat_Notification_Title = 2131558664;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131558665;
        public static final int Widget_Compat_NotificationActionContainer = 2131558786;
        public static final int Widget_Compat_NotificationActionText = 2131558787;
    }

    public static final class styleable {
        public static final int AutofitTextView_minTextSize = 0;
        public static final int AutofitTextView_precision = 1;
        public static final int AutofitTextView_sizeToFit = 2;
        public static final int BoundedLinearLayout_bounded_height = 0;
        public static final int BoundedLinearLayout_bounded_width = 1;
        public static final int CircleRoundImageView_android_scaleType = 0;
        public static final int CircleRoundImageView_border_color = 1;
        public static final int CircleRoundImageView_border_width = 2;
        public static final int CircleRoundImageView_corner_radius = 3;
        public static final int CircleRoundImageView_is_oval = 4;
        public static final int CircleRoundImageView_round_background = 5;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontStyleable_font_name = 0;
        public static final int[] AutofitTextView = {R.attr.minTextSize, R.attr.precision, R.attr.sizeToFit};
        public static final int[] BoundedLinearLayout = {R.attr.bounded_height, R.attr.bounded_width};
        public static final int[] CircleRoundImageView = {16843037, R.attr.border_color, R.attr.border_width, R.attr.corner_radius, R.attr.is_oval, R.attr.round_background};
        public static final int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, R.attr.font, R.attr.fontStyle, R.attr.fontWeight};
        public static final int[] FontStyleable = {R.attr.font_name};
    }
}
