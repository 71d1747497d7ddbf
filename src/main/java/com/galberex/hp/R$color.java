/*
 * Holds the integer IDs used to look up the app's color resources at run time; each constant names
 * one color entry and carries no color value itself. Calling code passes a constant to the Android
 * resource APIs, such as Context.getColor or Resources.getColorStateList, which return the actual
 * color for the current configuration. Each ID follows the platform layout 0xPPTTEEEE: package
 * byte 0x7f for the app, type byte 0x05 shared by every entry here, and a 16-bit entry index. The
 * indices run without gaps from 0x0000 to 0x00df in the order the fields are declared, so the 224
 * colors never share an ID.
 */
package com.galberex.hp;

/**
 * Every field is a static final int initialised with a literal, so it is a compile-time constant
 * that javac copies into each class reading it. A changed value reaches a caller only after that
 * caller is recompiled. A value that no longer matches the packaged resource table makes a lookup
 * return some other entry's color, or throw Resources.NotFoundException if nothing has that ID.
 */
public final class R$color {
    /**
     * First entry, index 0x0000. The index of each later field equals its distance from this one,
     * so aa2 is 1 and aa3 is 2. A name such as aa1 says nothing about the color it stands for;
     * only the resource definitions hold that.
     */
    public static final int aa1 = 0x7f050000;
    public static final int aa2 = 0x7f050001;
    public static final int aa3 = 0x7f050002;
    /**
     * The abc_ names are not a separate range. They continue the same 0x05 numbering between aa3
     * and accent_material_dark, so the file is one ordered sequence rather than blocks per prefix.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 0x7f050003;
    public static final int abc_background_cache_hint_selector_material_light = 0x7f050004;
    public static final int abc_btn_colored_borderless_text_material = 0x7f050005;
    public static final int abc_btn_colored_text_material = 0x7f050006;
    public static final int abc_color_highlight_material = 0x7f050007;
    public static final int abc_hint_foreground_material_dark = 0x7f050008;
    public static final int abc_hint_foreground_material_light = 0x7f050009;
    public static final int abc_input_method_navigation_guard = 0x7f05000a;
    public static final int abc_primary_text_disable_only_material_dark = 0x7f05000b;
    public static final int abc_primary_text_disable_only_material_light = 0x7f05000c;
    public static final int abc_primary_text_material_dark = 0x7f05000d;
    public static final int abc_primary_text_material_light = 0x7f05000e;
    public static final int abc_search_url_text = 0x7f05000f;
    public static final int abc_search_url_text_normal = 0x7f050010;
    public static final int abc_search_url_text_pressed = 0x7f050011;
    public static final int abc_search_url_text_selected = 0x7f050012;
    public static final int abc_secondary_text_material_dark = 0x7f050013;
    public static final int abc_secondary_text_material_light = 0x7f050014;
    public static final int abc_tint_btn_checkable = 0x7f050015;
    public static final int abc_tint_default = 0x7f050016;
    public static final int abc_tint_edittext = 0x7f050017;
    public static final int abc_tint_seek_thumb = 0x7f050018;
    public static final int abc_tint_spinner = 0x7f050019;
    public static final int abc_tint_switch_track = 0x7f05001a;
    public static final int accent_material_dark = 0x7f05001b;
    public static final int accent_material_light = 0x7f05001c;
    /**
     * Worked example: 0x7f05001d splits into package 0x7f, type 0x05 and entry 0x001d, which is
     * 29. Counting aa1 as entry 0, this field is the thirtieth, and its position matches that
     * index.
     */
    public static final int app_theme_color = 0x7f05001d;
    public static final int background_floating_material_dark = 0x7f05001e;
    public static final int background_floating_material_light = 0x7f05001f;
    public static final int background_material_dark = 0x7f050020;
    public static final int background_material_light = 0x7f050021;
    /**
     * Names ending in _press are independent entries with their own index, 0x22 and 0x23 for this
     * pair. Nothing in this class ties a pressed variant to its normal one, so renaming or
     * removing one leaves the other as it is.
     */
    public static final int bg_slidingmenu = 0x7f050022;
    public static final int bg_slidingmenu_press = 0x7f050023;
    public static final int bg_transparent_100 = 0x7f050024;
    public static final int bg_transparent_50 = 0x7f050025;
    public static final int black = 0x7f050026;
    public static final int black_translucent = 0x7f050027;
    public static final int blue = 0x7f050028;
    public static final int blue_header = 0x7f050029;
    public static final int blue_login_bg = 0x7f05002a;
    public static final int blue_stroke = 0x7f05002b;
    public static final int bluedivideColor = 0x7f05002c;
    public static final int bright_foreground_disabled_material_dark = 0x7f05002d;
    public static final int bright_foreground_disabled_material_light = 0x7f05002e;
    public static final int bright_foreground_inverse_material_dark = 0x7f05002f;
    public static final int bright_foreground_inverse_material_light = 0x7f050030;
    public static final int bright_foreground_material_dark = 0x7f050031;
    public static final int bright_foreground_material_light = 0x7f050032;
    public static final int butgraybackground = 0x7f050033;
    public static final int button_material_dark = 0x7f050034;
    public static final int button_material_light = 0x7f050035;
    public static final int checkcode_press_color = 0x7f050036;
    /**
     * colorGrey (0x37) comes before color_bg_account_item (0x38) because an uppercase letter ranks
     * below an underscore at the same position. That is why camel-case and underscore names, such
     * as mainColor and main_item_color_light_blue, sit side by side where they do.
     */
    public static final int colorGrey = 0x7f050037;
    public static final int color_bg_account_item = 0x7f050038;
    public static final int color_bg_account_item_press = 0x7f050039;
    public static final int color_bg_listview = 0x7f05003a;
    public static final int color_bg_listview_press = 0x7f05003b;
    public static final int color_bg_wifi_item = 0x7f05003c;
    public static final int color_bg_wifi_item_press = 0x7f05003d;
    public static final int color_feedplan_sn_highlight = 0x7f05003e;
    public static final int color_feedplan_sn_lowlight = 0x7f05003f;
    public static final int color_radiobutton = 0x7f050040;
    /**
     * The ten common_google_signin_btn_text_ entries take the contiguous indices 0x41 to 0x4a.
     * Code should reach them by field name, since each number depends on how many names rank
     * before it.
     */
    public static final int common_google_signin_btn_text_dark = 0x7f050041;
    public static final int common_google_signin_btn_text_dark_default = 0x7f050042;
    public static final int common_google_signin_btn_text_dark_disabled = 0x7f050043;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f050044;
    public static final int common_google_signin_btn_text_dark_pressed = 0x7f050045;
    public static final int common_google_signin_btn_text_light = 0x7f050046;
    public static final int common_google_signin_btn_text_light_default = 0x7f050047;
    public static final int common_google_signin_btn_text_light_disabled = 0x7f050048;
    public static final int common_google_signin_btn_text_light_focused = 0x7f050049;
    public static final int common_google_signin_btn_text_light_pressed = 0x7f05004a;
    public static final int dark_blue = 0x7f05004b;
    public static final int dark_blue2 = 0x7f05004c;
    public static final int dark_grey = 0x7f05004d;
    public static final int dark_warm_grey = 0x7f05004e;
    public static final int deep_blue = 0x7f05004f;
    public static final int device_offline_color = 0x7f050050;
    public static final int devices_state_color = 0x7f050051;
    public static final int diable_func_text_color = 0x7f050052;
    public static final int dialog_title = 0x7f050053;
    public static final int dialog_title_red = 0x7f050054;
    public static final int dialog_white_bg = 0x7f050055;
    public static final int dim_foreground_disabled_material_dark = 0x7f050056;
    public static final int dim_foreground_disabled_material_light = 0x7f050057;
    public static final int dim_foreground_material_dark = 0x7f050058;
    public static final int dim_foreground_material_light = 0x7f050059;
    public static final int error_color_material_dark = 0x7f05005a;
    public static final int error_color_material_light = 0x7f05005b;
    public static final int fluore_green = 0x7f05005c;
    public static final int focus_white = 0x7f05005d;
    public static final int footbarpressedcolor = 0x7f05005e;
    public static final int foreground_material_dark = 0x7f05005f;
    public static final int foreground_material_light = 0x7f050060;
    public static final int frame_default_color = 0x7f050061;
    public static final int frame_selection_color = 0x7f050062;
    public static final int grayTextColor = 0x7f050063;
    public static final int gray_version_wl = 0x7f050064;
    public static final int graydivideColor = 0x7f050065;
    public static final int green = 0x7f050066;
    public static final int grey = 0x7f050067;
    public static final int grey_background = 0x7f050068;
    public static final int grey_darker = 0x7f050069;
    public static final int grey_green = 0x7f05006a;
    public static final int grey_stroke = 0x7f05006b;
    public static final int help_prompt_color = 0x7f05006c;
    public static final int highlighted_text_material_dark = 0x7f05006d;
    public static final int highlighted_text_material_light = 0x7f05006e;
    public static final int icon_background = 0x7f05006f;
    public static final int icon_background_font = 0x7f050070;
    public static final int intercom_press_color = 0x7f050071;
    public static final int lable_color = 0x7f050072;
    public static final int light_blue = 0x7f050073;
    public static final int light_grey = 0x7f050074;
    public static final int light_yollow = 0x7f050075;
    public static final int list_divider = 0x7f050076;
    public static final int login_with_other_plat_text_color = 0x7f050077;
    public static final int logo_text_color = 0x7f050078;
    public static final int mainColor = 0x7f050079;
    public static final int main_item_color_light_blue = 0x7f05007a;
    public static final int main_setting_font_color = 0x7f05007b;
    public static final int main_setting_item = 0x7f05007c;
    public static final int main_title_blue = 0x7f05007d;
    public static final int material_blue_grey_800 = 0x7f05007e;
    public static final int material_blue_grey_900 = 0x7f05007f;
    public static final int material_blue_grey_950 = 0x7f050080;
    public static final int material_deep_teal_200 = 0x7f050081;
    public static final int material_deep_teal_500 = 0x7f050082;
    public static final int material_grey_100 = 0x7f050083;
    public static final int material_grey_300 = 0x7f050084;
    /**
     * The numeric suffixes are part of each name, not the color value, and names are compared as
     * text. That puts material_grey_50 (0x85) after material_grey_300 (0x84) and before
     * material_grey_600 (0x86), although 50 is the smallest number.
     */
    public static final int material_grey_50 = 0x7f050085;
    public static final int material_grey_600 = 0x7f050086;
    public static final int material_grey_800 = 0x7f050087;
    public static final int material_grey_850 = 0x7f050088;
    public static final int material_grey_900 = 0x7f050089;
    public static final int menu_item_delete_normal = 0x7f05008a;
    public static final int menu_item_delete_pressed = 0x7f05008b;
    public static final int menu_title_blue = 0x7f05008c;
    public static final int myRed = 0x7f05008d;
    public static final int new_text_color = 0x7f05008e;
    public static final int new_text_color2 = 0x7f05008f;
    public static final int new_text_color3 = 0x7f050090;
    public static final int nickname_color = 0x7f050091;
    public static final int nickname_color2 = 0x7f050092;
    public static final int notification_action_color_filter = 0x7f050093;
    public static final int notification_icon_bg_color = 0x7f050094;
    public static final int online = 0x7f050095;
    public static final int orange_red = 0x7f050096;
    public static final int page_back = 0x7f050097;
    public static final int pairing_illustration_background = 0x7f050098;
    public static final int pairing_mainimage_color = 0x7f050099;
    public static final int possible_result_points = 0x7f05009a;
    public static final int primary_dark_material_dark = 0x7f05009b;
    public static final int primary_dark_material_light = 0x7f05009c;
    public static final int primary_material_dark = 0x7f05009d;
    public static final int primary_material_light = 0x7f05009e;
    public static final int primary_text_default_material_dark = 0x7f05009f;
    public static final int primary_text_default_material_light = 0x7f0500a0;
    public static final int primary_text_disabled_material_dark = 0x7f0500a1;
    public static final int primary_text_disabled_material_light = 0x7f0500a2;
    public static final int recessed_warm_grey = 0x7f0500a3;
    public static final int red = 0x7f0500a4;
    public static final int red_bg = 0x7f0500a5;
    public static final int red_bg1 = 0x7f0500a6;
    public static final int result_view = 0x7f0500a7;
    public static final int ripple_material_dark = 0x7f0500a8;
    public static final int ripple_material_light = 0x7f0500a9;
    public static final int roomdetail_itembg = 0x7f0500aa;
    public static final int roomdetail_itembg_pressed = 0x7f0500ab;
    public static final int secondary_text_default_material_dark = 0x7f0500ac;
    public static final int secondary_text_default_material_light = 0x7f0500ad;
    public static final int secondary_text_disabled_material_dark = 0x7f0500ae;
    public static final int secondary_text_disabled_material_light = 0x7f0500af;
    public static final int selector_room_3btn_bg = 0x7f0500b0;
    public static final int selector_tjjh_textcolor = 0x7f0500b1;
    public static final int series_color = 0x7f0500b2;
    public static final int setting_item_bg = 0x7f0500b3;
    public static final int setting_item_bg_press = 0x7f0500b4;
    public static final int setting_main_bg = 0x7f0500b5;
    public static final int setting_message_color = 0x7f0500b6;
    public static final int share_text = 0x7f0500b7;
    public static final int silingmenu_text_color = 0x7f0500b8;
    public static final int slidingmenu_border = 0x7f0500b9;
    public static final int slidingmenu_line = 0x7f0500ba;
    /**
     * The smssdk_ names form a contiguous run of nine IDs, 0xbb to 0xc3. They are read like any
     * other entry here, through the resource APIs.
     */
    public static final int smssdk_black = 0x7f0500bb;
    public static final int smssdk_gray = 0x7f0500bc;
    public static final int smssdk_gray_press = 0x7f0500bd;
    public static final int smssdk_lv_item_divider = 0x7f0500be;
    public static final int smssdk_lv_item_selector = 0x7f0500bf;
    public static final int smssdk_lv_title_color = 0x7f0500c0;
    public static final int smssdk_lv_tv_color = 0x7f0500c1;
    public static final int smssdk_transparent = 0x7f0500c2;
    public static final int smssdk_white = 0x7f0500c3;
    public static final int social_high_light_color = 0x7f0500c4;
    public static final int start_up_textcolor_selector = 0x7f0500c5;
    public static final int switch_thumb_disabled_material_dark = 0x7f0500c6;
    public static final int switch_thumb_disabled_material_light = 0x7f0500c7;
    public static final int switch_thumb_material_dark = 0x7f0500c8;
    public static final int switch_thumb_material_light = 0x7f0500c9;
    public static final int switch_thumb_normal_material_dark = 0x7f0500ca;
    public static final int switch_thumb_normal_material_light = 0x7f0500cb;
    public static final int text_color = 0x7f0500cc;
    public static final int text_fqa_color = 0x7f0500cd;
    public static final int theme_color = 0x7f0500ce;
    public static final int theme_new_color = 0x7f0500cf;
    public static final int theme_set_color = 0x7f0500d0;
    public static final int third_color = 0x7f0500d1;
    public static final int time_txt_high_color = 0x7f0500d2;
    public static final int time_txt_low_color = 0x7f0500d3;
    public static final int tooltip_background_dark = 0x7f0500d4;
    public static final int tooltip_background_light = 0x7f0500d5;
    /**
     * transparent is an ordinary resource ID (0x7f0500d6), not the ARGB value for no color. The
     * platform treats a resource ID of 0 as no resource, and no field here is 0.
     */
    public static final int transparent = 0x7f0500d6;
    public static final int transparent_dark_grey = 0x7f0500d7;
    public static final int view_frame_color = 0x7f0500d8;
    public static final int viewfinder_frame = 0x7f0500d9;
    public static final int viewfinder_laser = 0x7f0500da;
    public static final int viewfinder_mask = 0x7f0500db;
    public static final int warm_grey = 0x7f0500dc;
    /**
     * white resolves to entry 0xdd, which is 221. The int is only a lookup key: passing it
     * straight to a method that expects an ARGB color, such as View.setBackgroundColor, paints
     * whatever color 0x7f0500dd encodes, not white.
     */
    public static final int white = 0x7f0500dd;
    public static final int xlable_color = 0x7f0500de;
    /**
     * Highest index, 0x00df, which is 223. Indices 0 through 223 cover the 224 fields exactly, and
     * the 16-bit entry field leaves room up to 0xffff.
     */
    public static final int yellowButColor = 0x7f0500df;
}
