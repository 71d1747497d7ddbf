/*
 * Holds the integer IDs of the app's dimension resources. Calling code hands one to Resources
 * methods such as getDimensionPixelSize or getDimension to get the size converted for the current
 * screen density. Each constant is package byte 0x7f, type byte 0x06 and a 16-bit entry index, and
 * the indices cover 0x0000 to 0x00dc without gaps, 221 entries. The numbers in names such as _10dp
 * describe the resource, but the int is only a key: _10dp is 0x7f060003, entry 3, not ten of
 * anything. A few names with an inner underscore are numbered one step before a neighbour declared
 * above them, so IDs do not always rise down the list.
 */
package com.galberex.hp;

/**
 * Every field is a plain int, so the compiler cannot tell a dimension ID from a color ID or from a
 * pixel count. Passing _16dp where a size in pixels is expected uses 0x7f060018, a number above
 * two billion, as the size. Like any literal static final int, each value is copied into the
 * classes that read it at compile time.
 */
public final class R$dimen {
    /**
     * Entry 0. The underscore standing in for a decimal point is only part of the name. The size
     * it yields is set in the resource definitions, not here.
     */
    public static final int _0_5dp = 0x7f060000;
    public static final int _0dp = 0x7f060001;
    public static final int _100dp = 0x7f060002;
    public static final int _10dp = 0x7f060003;
    public static final int _10sp = 0x7f060004;
    public static final int _110dp = 0x7f060005;
    public static final int _11dp = 0x7f060006;
    public static final int _11sp = 0x7f060007;
    public static final int _120dp = 0x7f060008;
    public static final int _12dp = 0x7f060009;
    public static final int _12sp = 0x7f06000a;
    public static final int _130dp = 0x7f06000b;
    public static final int _135dp = 0x7f06000c;
    public static final int _13dp = 0x7f06000d;
    public static final int _13sp = 0x7f06000e;
    public static final int _140dp = 0x7f06000f;
    public static final int _145dp = 0x7f060010;
    public static final int _14dp = 0x7f060011;
    public static final int _14sp = 0x7f060012;
    public static final int _150dp = 0x7f060013;
    public static final int _153dp = 0x7f060014;
    public static final int _15dp = 0x7f060015;
    public static final int _15sp = 0x7f060016;
    public static final int _165dp = 0x7f060017;
    public static final int _16dp = 0x7f060018;
    public static final int _16sp = 0x7f060019;
    public static final int _170dp = 0x7f06001a;
    public static final int _172dp = 0x7f06001b;
    public static final int _17dp = 0x7f06001c;
    public static final int _18_5dp = 0x7f06001d;
    public static final int _18dp = 0x7f06001e;
    public static final int _18sp = 0x7f06001f;
    public static final int _1dp = 0x7f060020;
    /**
     * Here the list leaves index order. _1px is 0x21 and the next field, _200dp, is 0x23, while
     * 0x22 belongs to _2_5dp, declared further down.
     */
    public static final int _1px = 0x7f060021;
    /**
     * _200dp is declared before _2_5dp but numbered after it. The numbering ranks an underscore
     * ahead of a digit in the same position, while this list ranks it after, so the two orders
     * differ only for such pairs.
     */
    public static final int _200dp = 0x7f060023;
    public static final int _20dp = 0x7f060024;
    public static final int _20sp = 0x7f060025;
    public static final int _21dp = 0x7f060026;
    public static final int _220dp = 0x7f060028;
    /**
     * _22_5dp (0x27) is declared after _220dp (0x28) but numbered before it. Code that scans for
     * the largest or the neighbouring ID must read the values, not assume that the line order
     * gives them.
     */
    public static final int _22_5dp = 0x7f060027;
    public static final int _22dp = 0x7f060029;
    public static final int _22sp = 0x7f06002a;
    public static final int _23sp = 0x7f06002b;
    public static final int _243dp = 0x7f06002c;
    public static final int _24dp = 0x7f06002d;
    public static final int _250dp = 0x7f06002e;
    public static final int _25dp = 0x7f06002f;
    public static final int _26dp = 0x7f060030;
    public static final int _270dp = 0x7f060032;
    /**
     * The same pattern again: _27_5dp holds 0x31 and _270dp, declared just above, holds 0x32.
     * _26dp at 0x30 comes directly before both.
     */
    public static final int _27_5dp = 0x7f060031;
    public static final int _27dp = 0x7f060033;
    public static final int _28dp = 0x7f060034;
    public static final int _28sp = 0x7f060035;
    /**
     * _2_5dp fills the gap at 0x22 between _1px and _200dp. Only the value matters at run time, so
     * where this line sits in the file changes no lookup.
     */
    public static final int _2_5dp = 0x7f060022;
    public static final int _2dp = 0x7f060036;
    public static final int _300dp = 0x7f060037;
    public static final int _30dp = 0x7f060038;
    public static final int _30sp = 0x7f060039;
    public static final int _32dp = 0x7f06003a;
    public static final int _34dp = 0x7f06003b;
    public static final int _35dp = 0x7f06003c;
    public static final int _36dp = 0x7f06003d;
    public static final int _37dp = 0x7f06003e;
    public static final int _3dp = 0x7f06003f;
    public static final int _400dp = 0x7f060040;
    public static final int _40dp = 0x7f060041;
    public static final int _42dp = 0x7f060042;
    public static final int _44dp = 0x7f060043;
    public static final int _45dp = 0x7f060044;
    public static final int _48dp = 0x7f060045;
    public static final int _4dp = 0x7f060046;
    public static final int _50dp = 0x7f060047;
    public static final int _52dp = 0x7f060048;
    /**
     * _53_55dp (0x49) lands between _52dp and _54dp in both orders, because its inner underscore
     * follows the same digits, 53, that decide its place.
     */
    public static final int _53_55dp = 0x7f060049;
    public static final int _54dp = 0x7f06004a;
    public static final int _55dp = 0x7f06004b;
    public static final int _56dp = 0x7f06004c;
    public static final int _5dp = 0x7f06004d;
    public static final int _5sp = 0x7f06004e;
    public static final int _60dp = 0x7f06004f;
    public static final int _64dp = 0x7f060050;
    public static final int _65dp = 0x7f060051;
    public static final int _6dp = 0x7f060052;
    public static final int _6sp = 0x7f060053;
    public static final int _70dp = 0x7f060054;
    public static final int _7dp = 0x7f060055;
    public static final int _7sp = 0x7f060056;
    public static final int _80dp = 0x7f060057;
    public static final int _84dp = 0x7f060058;
    public static final int _85dp = 0x7f060059;
    public static final int _8dp = 0x7f06005a;
    public static final int _8sp = 0x7f06005b;
    public static final int _9sp = 0x7f06005c;
    /**
     * Names with two leading underscores are separate entries from the one-underscore forms:
     * __10dp is 0x5d and _10dp is 0x03. Dropping an underscore in a reference silently reads the
     * other resource rather than failing.
     */
    public static final int __10dp = 0x7f06005d;
    public static final int __20dp = 0x7f06005e;
    public static final int __3dp = 0x7f06005f;
    /**
     * From here the abc_ names continue the same numbering at 0x60. The app's own size names and
     * these share the single 0x06 type range, so an index alone does not show which group an entry
     * belongs to.
     */
    public static final int abc_action_bar_content_inset_material = 0x7f060060;
    public static final int abc_action_bar_content_inset_with_nav = 0x7f060061;
    public static final int abc_action_bar_default_height_material = 0x7f060062;
    public static final int abc_action_bar_default_padding_end_material = 0x7f060063;
    public static final int abc_action_bar_default_padding_start_material = 0x7f060064;
    public static final int abc_action_bar_elevation_material = 0x7f060065;
    public static final int abc_action_bar_icon_vertical_padding_material = 0x7f060066;
    public static final int abc_action_bar_overflow_padding_end_material = 0x7f060067;
    public static final int abc_action_bar_overflow_padding_start_material = 0x7f060068;
    public static final int abc_action_bar_stacked_max_height = 0x7f060069;
    public static final int abc_action_bar_stacked_tab_max_width = 0x7f06006a;
    public static final int abc_action_bar_subtitle_bottom_margin_material = 0x7f06006b;
    public static final int abc_action_bar_subtitle_top_margin_material = 0x7f06006c;
    public static final int abc_action_button_min_height_material = 0x7f06006d;
    public static final int abc_action_button_min_width_material = 0x7f06006e;
    public static final int abc_action_button_min_width_overflow_material = 0x7f06006f;
    public static final int abc_alert_dialog_button_bar_height = 0x7f060070;
    public static final int abc_alert_dialog_button_dimen = 0x7f060071;
    public static final int abc_button_inset_horizontal_material = 0x7f060072;
    public static final int abc_button_inset_vertical_material = 0x7f060073;
    public static final int abc_button_padding_horizontal_material = 0x7f060074;
    public static final int abc_button_padding_vertical_material = 0x7f060075;
    public static final int abc_cascading_menus_min_smallest_width = 0x7f060076;
    public static final int abc_config_prefDialogWidth = 0x7f060077;
    public static final int abc_control_corner_material = 0x7f060078;
    public static final int abc_control_inset_material = 0x7f060079;
    public static final int abc_control_padding_material = 0x7f06007a;
    public static final int abc_dialog_corner_radius_material = 0x7f06007b;
    public static final int abc_dialog_fixed_height_major = 0x7f06007c;
    public static final int abc_dialog_fixed_height_minor = 0x7f06007d;
    public static final int abc_dialog_fixed_width_major = 0x7f06007e;
    public static final int abc_dialog_fixed_width_minor = 0x7f06007f;
    public static final int abc_dialog_list_padding_bottom_no_buttons = 0x7f060080;
    public static final int abc_dialog_list_padding_top_no_title = 0x7f060081;
    public static final int abc_dialog_min_width_major = 0x7f060082;
    public static final int abc_dialog_min_width_minor = 0x7f060083;
    public static final int abc_dialog_padding_material = 0x7f060084;
    public static final int abc_dialog_padding_top_material = 0x7f060085;
    public static final int abc_dialog_title_divider_material = 0x7f060086;
    public static final int abc_disabled_alpha_material_dark = 0x7f060087;
    public static final int abc_disabled_alpha_material_light = 0x7f060088;
    public static final int abc_dropdownitem_icon_width = 0x7f060089;
    public static final int abc_dropdownitem_text_padding_left = 0x7f06008a;
    public static final int abc_dropdownitem_text_padding_right = 0x7f06008b;
    public static final int abc_edit_text_inset_bottom_material = 0x7f06008c;
    public static final int abc_edit_text_inset_horizontal_material = 0x7f06008d;
    public static final int abc_edit_text_inset_top_material = 0x7f06008e;
    public static final int abc_floating_window_z = 0x7f06008f;
    public static final int abc_list_item_padding_horizontal_material = 0x7f060090;
    public static final int abc_panel_menu_list_width = 0x7f060091;
    public static final int abc_progress_bar_height_material = 0x7f060092;
    public static final int abc_search_view_preferred_height = 0x7f060093;
    public static final int abc_search_view_preferred_width = 0x7f060094;
    public static final int abc_seekbar_track_background_height_material = 0x7f060095;
    public static final int abc_seekbar_track_progress_height_material = 0x7f060096;
    public static final int abc_select_dialog_padding_start_material = 0x7f060097;
    public static final int abc_switch_padding = 0x7f060098;
    public static final int abc_text_size_body_1_material = 0x7f060099;
    public static final int abc_text_size_body_2_material = 0x7f06009a;
    public static final int abc_text_size_button_material = 0x7f06009b;
    public static final int abc_text_size_caption_material = 0x7f06009c;
    public static final int abc_text_size_display_1_material = 0x7f06009d;
    public static final int abc_text_size_display_2_material = 0x7f06009e;
    public static final int abc_text_size_display_3_material = 0x7f06009f;
    public static final int abc_text_size_display_4_material = 0x7f0600a0;
    public static final int abc_text_size_headline_material = 0x7f0600a1;
    public static final int abc_text_size_large_material = 0x7f0600a2;
    public static final int abc_text_size_medium_material = 0x7f0600a3;
    public static final int abc_text_size_menu_header_material = 0x7f0600a4;
    public static final int abc_text_size_menu_material = 0x7f0600a5;
    public static final int abc_text_size_small_material = 0x7f0600a6;
    public static final int abc_text_size_subhead_material = 0x7f0600a7;
    public static final int abc_text_size_subtitle_material_toolbar = 0x7f0600a8;
    public static final int abc_text_size_title_material = 0x7f0600a9;
    public static final int abc_text_size_title_material_toolbar = 0x7f0600aa;
    /**
     * activity_horizontal_margin (0xab) and activity_vertical_margin (0xac) are two separate
     * entries. Swapping the fields swaps the margins used, with no error from the compiler or at
     * run time.
     */
    public static final int activity_horizontal_margin = 0x7f0600ab;
    public static final int activity_vertical_margin = 0x7f0600ac;
    public static final int bind_length = 0x7f0600ad;
    public static final int compat_button_inset_horizontal_material = 0x7f0600ae;
    public static final int compat_button_inset_vertical_material = 0x7f0600af;
    public static final int compat_button_padding_horizontal_material = 0x7f0600b0;
    public static final int compat_button_padding_vertical_material = 0x7f0600b1;
    public static final int compat_control_corner_material = 0x7f0600b2;
    public static final int compat_notification_large_icon_max_height = 0x7f0600b3;
    public static final int compat_notification_large_icon_max_width = 0x7f0600b4;
    public static final int disabled_alpha_material_dark = 0x7f0600b5;
    public static final int disabled_alpha_material_light = 0x7f0600b6;
    public static final int fastscroll_default_thickness = 0x7f0600b7;
    public static final int fastscroll_margin = 0x7f0600b8;
    public static final int fastscroll_minimum_range = 0x7f0600b9;
    public static final int highlight_alpha_material_colored = 0x7f0600ba;
    public static final int highlight_alpha_material_dark = 0x7f0600bb;
    public static final int highlight_alpha_material_light = 0x7f0600bc;
    public static final int hint_alpha_material_dark = 0x7f0600bd;
    public static final int hint_alpha_material_light = 0x7f0600be;
    public static final int hint_pressed_alpha_material_dark = 0x7f0600bf;
    public static final int hint_pressed_alpha_material_light = 0x7f0600c0;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0600c1;
    public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0600c2;
    public static final int item_touch_helper_swipe_escape_velocity = 0x7f0600c3;
    public static final int notification_action_icon_size = 0x7f0600c4;
    public static final int notification_action_text_size = 0x7f0600c5;
    public static final int notification_big_circle_margin = 0x7f0600c6;
    public static final int notification_content_margin_start = 0x7f0600c7;
    public static final int notification_large_icon_height = 0x7f0600c8;
    public static final int notification_large_icon_width = 0x7f0600c9;
    public static final int notification_main_column_padding_top = 0x7f0600ca;
    public static final int notification_media_narrow_margin = 0x7f0600cb;
    public static final int notification_right_icon_size = 0x7f0600cc;
    public static final int notification_right_side_padding_top = 0x7f0600cd;
    public static final int notification_small_icon_background_padding = 0x7f0600ce;
    public static final int notification_small_icon_size_as_large = 0x7f0600cf;
    public static final int notification_subtext_size = 0x7f0600d0;
    public static final int notification_top_pad = 0x7f0600d1;
    public static final int notification_top_pad_large_text = 0x7f0600d2;
    public static final int online_status_width = 0x7f0600d3;
    /**
     * slidingmenu_line exists here as 0x7f0600d4 and in the color class as 0x7f0500ba. The type
     * byte, 0x06 against 0x05, keeps the two apart, so a name may repeat across resource types but
     * not within one.
     */
    public static final int slidingmenu_line = 0x7f0600d4;
    public static final int tooltip_corner_radius = 0x7f0600d5;
    public static final int tooltip_horizontal_padding = 0x7f0600d6;
    public static final int tooltip_margin = 0x7f0600d7;
    public static final int tooltip_precise_anchor_extra_offset = 0x7f0600d8;
    public static final int tooltip_precise_anchor_threshold = 0x7f0600d9;
    public static final int tooltip_vertical_padding = 0x7f0600da;
    public static final int tooltip_y_offset_non_touch = 0x7f0600db;
    /**
     * Highest index, 0x00dc, which is 220. The 221 fields map onto indices 0 through 220 with none
     * shared.
     */
    public static final int tooltip_y_offset_touch = 0x7f0600dc;
}
