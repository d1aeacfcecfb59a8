/*
 * Maps each dimension resource name to a fixed int resource ID, so code can name a dimension
 * through a field instead of a bare number. Every value has the form 0xPPTTEEEE: package byte
 * 0x7f, type byte 0x07, and a 16-bit entry index in the low half. The indices run from 0x0000 to
 * 0x0138 without gaps, in declaration order, and the names are declared in character-code order,
 * so a field's index is its position in that sorted list. The class holds no state and needs no
 * call order; besides the constants it has only a private constructor.
 */
package com.belnerel.bk;

/** Dimension values. */

public final class R$dimen {
    /** Width of the indicator */
    public static final int WheelIndicatorSize=0x7f070000;
    /** Item height */
    public static final int WheelItemHeightSpace=0x7f070001;
    /** Items space */
    public static final int WheelItemSpace=0x7f070002;
    /** Item text size */
    public static final int WheelItemTextSize=0x7f070003;
    /** Item width */
    public static final int WheelItemWidthSpace=0x7f070004;
    /** Items margins */
    public static final int WheelMargins=0x7f070005;
    /** Item selected text size */
    public static final int WheelSelectedItemTextSize=0x7f070006;
    /**
     * Entry index 0x0007 comes directly after the seven Wheel constants (0x0000 to 0x0006), which
     * sort first because uppercase 'W' (0x57) has a lower character code than lowercase 'a'
     * (0x61). Like every field here, this is a static final int set from a literal, so it is a
     * compile-time constant: the Java compiler copies the number into any class that reads it, and
     * it may appear as a switch case label.
     */
    public static final int abc_action_bar_content_inset_material=0x7f070007;
    public static final int abc_action_bar_content_inset_with_nav=0x7f070008;
    public static final int abc_action_bar_default_height_material=0x7f070009;
    public static final int abc_action_bar_default_padding_end_material=0x7f07000a;
    public static final int abc_action_bar_default_padding_start_material=0x7f07000b;
    public static final int abc_action_bar_elevation_material=0x7f07000c;
    public static final int abc_action_bar_icon_vertical_padding_material=0x7f07000d;
    public static final int abc_action_bar_overflow_padding_end_material=0x7f07000e;
    public static final int abc_action_bar_overflow_padding_start_material=0x7f07000f;
    /**
     * Worked example of the layout: 0x7f070010 splits into package 0x7f, type 0x07 and entry
     * 0x0010, which is 16, the seventeenth position in the sorted name list counting from zero.
     */
    public static final int abc_action_bar_stacked_max_height=0x7f070010;
    public static final int abc_action_bar_stacked_tab_max_width=0x7f070011;
    public static final int abc_action_bar_subtitle_bottom_margin_material=0x7f070012;
    public static final int abc_action_bar_subtitle_top_margin_material=0x7f070013;
    public static final int abc_action_button_min_height_material=0x7f070014;
    public static final int abc_action_button_min_width_material=0x7f070015;
    public static final int abc_action_button_min_width_overflow_material=0x7f070016;
    public static final int abc_alert_dialog_button_bar_height=0x7f070017;
    public static final int abc_alert_dialog_button_dimen=0x7f070018;
    public static final int abc_button_inset_horizontal_material=0x7f070019;
    public static final int abc_button_inset_vertical_material=0x7f07001a;
    public static final int abc_button_padding_horizontal_material=0x7f07001b;
    public static final int abc_button_padding_vertical_material=0x7f07001c;
    public static final int abc_cascading_menus_min_smallest_width=0x7f07001d;
    /**
     * The mixed-case name is kept exactly as written; a Java field name and its resource name must
     * match character for character, so renaming it here alone would break the link to the
     * dimension it identifies.
     */
    public static final int abc_config_prefDialogWidth=0x7f07001e;
    public static final int abc_control_corner_material=0x7f07001f;
    public static final int abc_control_inset_material=0x7f070020;
    public static final int abc_control_padding_material=0x7f070021;
    public static final int abc_dialog_corner_radius_material=0x7f070022;
    public static final int abc_dialog_fixed_height_major=0x7f070023;
    public static final int abc_dialog_fixed_height_minor=0x7f070024;
    public static final int abc_dialog_fixed_width_major=0x7f070025;
    public static final int abc_dialog_fixed_width_minor=0x7f070026;
    public static final int abc_dialog_list_padding_bottom_no_buttons=0x7f070027;
    public static final int abc_dialog_list_padding_top_no_title=0x7f070028;
    public static final int abc_dialog_min_width_major=0x7f070029;
    public static final int abc_dialog_min_width_minor=0x7f07002a;
    public static final int abc_dialog_padding_material=0x7f07002b;
    public static final int abc_dialog_padding_top_material=0x7f07002c;
    public static final int abc_dialog_title_divider_material=0x7f07002d;
    /**
     * This name follows abc_dialog_title_divider_material because "dis" sorts after "dia" ('s'
     * after 'a'). The ordering is by character codes, not by what the names describe.
     */
    public static final int abc_disabled_alpha_material_dark=0x7f07002e;
    public static final int abc_disabled_alpha_material_light=0x7f07002f;
    public static final int abc_dropdownitem_icon_width=0x7f070030;
    public static final int abc_dropdownitem_text_padding_left=0x7f070031;
    public static final int abc_dropdownitem_text_padding_right=0x7f070032;
    public static final int abc_edit_text_inset_bottom_material=0x7f070033;
    public static final int abc_edit_text_inset_horizontal_material=0x7f070034;
    public static final int abc_edit_text_inset_top_material=0x7f070035;
    public static final int abc_floating_window_z=0x7f070036;
    public static final int abc_list_item_height_large_material=0x7f070037;
    public static final int abc_list_item_height_material=0x7f070038;
    public static final int abc_list_item_height_small_material=0x7f070039;
    public static final int abc_list_item_padding_horizontal_material=0x7f07003a;
    public static final int abc_panel_menu_list_width=0x7f07003b;
    public static final int abc_progress_bar_height_material=0x7f07003c;
    public static final int abc_search_view_preferred_height=0x7f07003d;
    public static final int abc_search_view_preferred_width=0x7f07003e;
    public static final int abc_seekbar_track_background_height_material=0x7f07003f;
    public static final int abc_seekbar_track_progress_height_material=0x7f070040;
    public static final int abc_select_dialog_padding_start_material=0x7f070041;
    public static final int abc_star_big=0x7f070042;
    public static final int abc_star_medium=0x7f070043;
    public static final int abc_star_small=0x7f070044;
    public static final int abc_switch_padding=0x7f070045;
    public static final int abc_text_size_body_1_material=0x7f070046;
    public static final int abc_text_size_body_2_material=0x7f070047;
    public static final int abc_text_size_button_material=0x7f070048;
    public static final int abc_text_size_caption_material=0x7f070049;
    public static final int abc_text_size_display_1_material=0x7f07004a;
    public static final int abc_text_size_display_2_material=0x7f07004b;
    public static final int abc_text_size_display_3_material=0x7f07004c;
    public static final int abc_text_size_display_4_material=0x7f07004d;
    public static final int abc_text_size_headline_material=0x7f07004e;
    public static final int abc_text_size_large_material=0x7f07004f;
    public static final int abc_text_size_medium_material=0x7f070050;
    public static final int abc_text_size_menu_header_material=0x7f070051;
    public static final int abc_text_size_menu_material=0x7f070052;
    public static final int abc_text_size_small_material=0x7f070053;
    public static final int abc_text_size_subhead_material=0x7f070054;
    public static final int abc_text_size_subtitle_material_toolbar=0x7f070055;
    public static final int abc_text_size_title_material=0x7f070056;
    public static final int abc_text_size_title_material_toolbar=0x7f070057;
    /**
     * Entry 0x58 is 88, so exactly 88 constants come before this one: the 7 Wheel fields at
     * indices 0 to 6 and the 81 lowercase "abc_" fields at indices 7 to 87.
     */
    public static final int activity_horizontal_margin=0x7f070058;
    public static final int activity_vertical_margin=0x7f070059;
    /**
     * Character-code order places bottom_ before bt_ ('o' 0x6F is below 't' 0x74) and bt_ before
     * buttom_ ('t' is below 'u'), and buttom_ precedes button_ because 'm' is below 'n'.
     */
    public static final int bottom_button_height=0x7f07005a;
    public static final int bottom_dialog_cancel_height=0x7f07005b;
    public static final int bottom_dialog_max_height=0x7f07005c;
    public static final int bottom_dialog_title_height=0x7f07005d;
    public static final int bt_image_padding=0x7f07005e;
    public static final int bt_image_size=0x7f07005f;
    public static final int buttom_actionbar_height=0x7f070060;
    public static final int button_height=0x7f070061;
    public static final int button_top_margin=0x7f070062;
    public static final int cardview_compat_inset_shadow=0x7f070063;
    public static final int cardview_default_elevation=0x7f070064;
    public static final int cardview_default_radius=0x7f070065;
    public static final int compat_button_inset_horizontal_material=0x7f070066;
    public static final int compat_button_inset_vertical_material=0x7f070067;
    public static final int compat_button_padding_horizontal_material=0x7f070068;
    public static final int compat_button_padding_vertical_material=0x7f070069;
    public static final int compat_control_corner_material=0x7f07006a;
    public static final int compat_notification_large_icon_max_height=0x7f07006b;
    public static final int compat_notification_large_icon_max_width=0x7f07006c;
    /**
     * def_height sorts ahead of all the default_ names because '_' (0x5F) has a lower code than
     * 'a' (0x61), so the shorter prefix followed by an underscore comes first.
     */
    public static final int def_height=0x7f07006d;
    public static final int default_button_size=0x7f07006e;
    public static final int default_delete_button_size=0x7f07006f;
    public static final int default_dot_diameter=0x7f070070;
    public static final int default_dot_spacing=0x7f070071;
    public static final int default_horizontal_spacing=0x7f070072;
    public static final int default_text_size=0x7f070073;
    public static final int default_vertical_spacing=0x7f070074;
    /**
     * Worked example: 0x7f070075 has entry 0x75 = 117; subtracting the first lowercase index 7
     * shows it is the 111th lowercase name in sorted order.
     */
    public static final int design_appbar_elevation=0x7f070075;
    public static final int design_bottom_navigation_active_item_max_width=0x7f070076;
    public static final int design_bottom_navigation_active_item_min_width=0x7f070077;
    public static final int design_bottom_navigation_active_text_size=0x7f070078;
    public static final int design_bottom_navigation_elevation=0x7f070079;
    public static final int design_bottom_navigation_height=0x7f07007a;
    public static final int design_bottom_navigation_icon_size=0x7f07007b;
    public static final int design_bottom_navigation_item_max_width=0x7f07007c;
    public static final int design_bottom_navigation_item_min_width=0x7f07007d;
    public static final int design_bottom_navigation_margin=0x7f07007e;
    public static final int design_bottom_navigation_shadow_height=0x7f07007f;
    public static final int design_bottom_navigation_text_size=0x7f070080;
    public static final int design_bottom_sheet_modal_elevation=0x7f070081;
    public static final int design_bottom_sheet_peek_height_min=0x7f070082;
    public static final int design_fab_border_width=0x7f070083;
    public static final int design_fab_elevation=0x7f070084;
    public static final int design_fab_image_size=0x7f070085;
    public static final int design_fab_size_mini=0x7f070086;
    public static final int design_fab_size_normal=0x7f070087;
    public static final int design_fab_translation_z_hovered_focused=0x7f070088;
    public static final int design_fab_translation_z_pressed=0x7f070089;
    public static final int design_navigation_elevation=0x7f07008a;
    public static final int design_navigation_icon_padding=0x7f07008b;
    public static final int design_navigation_icon_size=0x7f07008c;
    public static final int design_navigation_item_horizontal_padding=0x7f07008d;
    public static final int design_navigation_item_icon_padding=0x7f07008e;
    public static final int design_navigation_max_width=0x7f07008f;
    public static final int design_navigation_padding_bottom=0x7f070090;
    public static final int design_navigation_separator_vertical_padding=0x7f070091;
    public static final int design_snackbar_action_inline_max_width=0x7f070092;
    public static final int design_snackbar_background_corner_radius=0x7f070093;
    public static final int design_snackbar_elevation=0x7f070094;
    public static final int design_snackbar_extra_spacing_horizontal=0x7f070095;
    public static final int design_snackbar_max_width=0x7f070096;
    public static final int design_snackbar_min_width=0x7f070097;
    public static final int design_snackbar_padding_horizontal=0x7f070098;
    public static final int design_snackbar_padding_vertical=0x7f070099;
    public static final int design_snackbar_padding_vertical_2lines=0x7f07009a;
    public static final int design_snackbar_text_size=0x7f07009b;
    public static final int design_tab_max_width=0x7f07009c;
    public static final int design_tab_scrollable_min_width=0x7f07009d;
    public static final int design_tab_text_size=0x7f07009e;
    public static final int design_tab_text_size_2line=0x7f07009f;
    public static final int design_textinput_caption_translate_y=0x7f0700a0;
    public static final int disabled_alpha_material_dark=0x7f0700a1;
    public static final int disabled_alpha_material_light=0x7f0700a2;
    /**
     * dp_10, dp_4 and dp_40 sort by their characters, not by numeric value: '1' (0x31) is below
     * '4' (0x34), and dp_4 precedes dp_40 because it is a prefix. The digits in the names
     * therefore say nothing about their order in the ID sequence.
     */
    public static final int dp_10=0x7f0700a3;
    public static final int dp_4=0x7f0700a4;
    public static final int dp_40=0x7f0700a5;
    public static final int fastscroll_default_thickness=0x7f0700a6;
    public static final int fastscroll_margin=0x7f0700a7;
    public static final int fastscroll_minimum_range=0x7f0700a8;
    public static final int folder_cover_size=0x7f0700a9;
    public static final int highlight_alpha_material_colored=0x7f0700aa;
    public static final int highlight_alpha_material_dark=0x7f0700ab;
    public static final int highlight_alpha_material_light=0x7f0700ac;
    public static final int hint_alpha_material_dark=0x7f0700ad;
    public static final int hint_alpha_material_light=0x7f0700ae;
    public static final int hint_pressed_alpha_material_dark=0x7f0700af;
    public static final int hint_pressed_alpha_material_light=0x7f0700b0;
    /**
     * An ID such as this one is the argument that the platform's Resources.getDimensionPixelSize
     * and Resources.getDimension take; the field holds only the identifier, and the actual size is
     * resolved at run time for the current configuration.
     */
    public static final int image_size=0x7f0700b1;
    public static final int item_touch_helper_max_drag_scroll_per_frame=0x7f0700b2;
    public static final int item_touch_helper_swipe_escape_max_velocity=0x7f0700b3;
    public static final int item_touch_helper_swipe_escape_velocity=0x7f0700b4;
    public static final int left_right_margin=0x7f0700b5;
    public static final int left_right_margin_half=0x7f0700b6;
    public static final int list_item_height=0x7f0700b7;
    public static final int main_tab_height=0x7f0700b8;
    public static final int margin_huge=0x7f0700b9;
    public static final int margin_large=0x7f0700ba;
    public static final int margin_medium=0x7f0700bb;
    public static final int margin_small=0x7f0700bc;
    public static final int margin_tiny=0x7f0700bd;
    public static final int memo_input_height=0x7f0700be;
    public static final int memo_text_size=0x7f0700bf;
    /**
     * The capital 'O' (0x4F) sorts below '_' (0x5F), which is why fabOffsetEndMode comes before
     * every fab_ name that follows.
     */
    public static final int mtrl_bottomappbar_fabOffsetEndMode=0x7f0700c0;
    public static final int mtrl_bottomappbar_fab_cradle_margin=0x7f0700c1;
    public static final int mtrl_bottomappbar_fab_cradle_rounded_corner_radius=0x7f0700c2;
    public static final int mtrl_bottomappbar_fab_cradle_vertical_offset=0x7f0700c3;
    public static final int mtrl_bottomappbar_height=0x7f0700c4;
    public static final int mtrl_btn_corner_radius=0x7f0700c5;
    public static final int mtrl_btn_dialog_btn_min_width=0x7f0700c6;
    public static final int mtrl_btn_disabled_elevation=0x7f0700c7;
    public static final int mtrl_btn_disabled_z=0x7f0700c8;
    public static final int mtrl_btn_elevation=0x7f0700c9;
    public static final int mtrl_btn_focused_z=0x7f0700ca;
    public static final int mtrl_btn_hovered_z=0x7f0700cb;
    public static final int mtrl_btn_icon_btn_padding_left=0x7f0700cc;
    public static final int mtrl_btn_icon_padding=0x7f0700cd;
    public static final int mtrl_btn_inset=0x7f0700ce;
    public static final int mtrl_btn_letter_spacing=0x7f0700cf;
    public static final int mtrl_btn_padding_bottom=0x7f0700d0;
    public static final int mtrl_btn_padding_left=0x7f0700d1;
    public static final int mtrl_btn_padding_right=0x7f0700d2;
    public static final int mtrl_btn_padding_top=0x7f0700d3;
    public static final int mtrl_btn_pressed_z=0x7f0700d4;
    public static final int mtrl_btn_stroke_size=0x7f0700d5;
    public static final int mtrl_btn_text_btn_icon_padding=0x7f0700d6;
    public static final int mtrl_btn_text_btn_padding_left=0x7f0700d7;
    public static final int mtrl_btn_text_btn_padding_right=0x7f0700d8;
    public static final int mtrl_btn_text_size=0x7f0700d9;
    public static final int mtrl_btn_z=0x7f0700da;
    public static final int mtrl_card_elevation=0x7f0700db;
    public static final int mtrl_card_spacing=0x7f0700dc;
    public static final int mtrl_chip_pressed_translation_z=0x7f0700dd;
    public static final int mtrl_chip_text_size=0x7f0700de;
    public static final int mtrl_fab_elevation=0x7f0700df;
    public static final int mtrl_fab_translation_z_hovered_focused=0x7f0700e0;
    public static final int mtrl_fab_translation_z_pressed=0x7f0700e1;
    public static final int mtrl_navigation_elevation=0x7f0700e2;
    public static final int mtrl_navigation_item_horizontal_padding=0x7f0700e3;
    public static final int mtrl_navigation_item_icon_padding=0x7f0700e4;
    public static final int mtrl_snackbar_background_corner_radius=0x7f0700e5;
    public static final int mtrl_snackbar_margin=0x7f0700e6;
    public static final int mtrl_textinput_box_bottom_offset=0x7f0700e7;
    public static final int mtrl_textinput_box_corner_radius_medium=0x7f0700e8;
    public static final int mtrl_textinput_box_corner_radius_small=0x7f0700e9;
    public static final int mtrl_textinput_box_label_cutout_padding=0x7f0700ea;
    public static final int mtrl_textinput_box_padding_end=0x7f0700eb;
    public static final int mtrl_textinput_box_stroke_width_default=0x7f0700ec;
    public static final int mtrl_textinput_box_stroke_width_focused=0x7f0700ed;
    public static final int mtrl_textinput_outline_box_expanded_padding=0x7f0700ee;
    public static final int mtrl_toolbar_default_height=0x7f0700ef;
    public static final int notification_action_icon_size=0x7f0700f0;
    public static final int notification_action_text_size=0x7f0700f1;
    public static final int notification_big_circle_margin=0x7f0700f2;
    public static final int notification_content_margin_start=0x7f0700f3;
    public static final int notification_large_icon_height=0x7f0700f4;
    public static final int notification_large_icon_width=0x7f0700f5;
    public static final int notification_main_column_padding_top=0x7f0700f6;
    public static final int notification_media_narrow_margin=0x7f0700f7;
    public static final int notification_right_icon_size=0x7f0700f8;
    public static final int notification_right_side_padding_top=0x7f0700f9;
    public static final int notification_small_icon_background_padding=0x7f0700fa;
    public static final int notification_small_icon_size_as_large=0x7f0700fb;
    public static final int notification_subtext_size=0x7f0700fc;
    public static final int notification_top_pad=0x7f0700fd;
    public static final int notification_top_pad_large_text=0x7f0700fe;
    /**
     * Entry 0x00ff (255) is the largest index that fits in two hex digits; the next field,
     * 0x7f070100, carries into the third digit while the package byte 0x7f and the type byte 0x07
     * stay the same. The 16-bit entry field allows indices up to 0xffff.
     */
    public static final int num_keyboard_height=0x7f0700ff;
    public static final int photo_margin=0x7f070100;
    public static final int qmui_btn_border_width=0x7f070101;
    public static final int qmui_btn_text_size=0x7f070102;
    public static final int qmui_content_padding_horizontal=0x7f070103;
    public static final int qmui_content_spacing_horizontal=0x7f070104;
    public static final int qmui_dialog_radius=0x7f070105;
    public static final int qmui_group_list_section_header_footer_padding_vertical=0x7f070106;
    /**
     * This name and the one on the next line differ only in textSize versus text_size. They are
     * separate constants with distinct IDs (0x107 and 0x108), so code using one does not reach the
     * resource named by the other. The capital 'S' (0x53) sorts below '_', so the mixed-case form
     * comes first.
     */
    public static final int qmui_group_list_section_header_footer_textSize=0x7f070107;
    public static final int qmui_group_list_section_header_footer_text_size=0x7f070108;
    public static final int qmui_list_divider_height=0x7f070109;
    public static final int qmui_list_divider_height_negative=0x7f07010a;
    public static final int qmui_list_item_height=0x7f07010b;
    public static final int qmui_list_item_height_higher=0x7f07010c;
    public static final int qmui_list_item_inset_left=0x7f07010d;
    public static final int qmui_rv_swipe_action_escape_max_velocity=0x7f07010e;
    public static final int qmui_rv_swipe_action_escape_velocity=0x7f07010f;
    public static final int qmui_switch_size=0x7f070110;
    public static final int qmui_tab_segment_indicator_height=0x7f070111;
    public static final int qmui_tab_segment_text_size=0x7f070112;
    /**
     * The same split between a mixed-case and an underscore spelling appears here. The two minSize
     * names take indices 0x113 and 0x114, ahead of the min_size pair at 0x115 and 0x116, again
     * because 'S' sorts before '_'.
     */
    public static final int qmui_tab_sign_count_view_minSize=0x7f070113;
    public static final int qmui_tab_sign_count_view_minSize_with_text=0x7f070114;
    public static final int qmui_tab_sign_count_view_min_size=0x7f070115;
    public static final int qmui_tab_sign_count_view_min_size_with_text=0x7f070116;
    public static final int qmui_tips_point_size=0x7f070117;
    /**
     * rect_corner precedes rect_corner_16 because it is a prefix of it, and both precede
     * recyclerview_fast_scroller_width because 't' (0x74) is below 'y' (0x79).
     */
    public static final int rect_corner=0x7f070118;
    public static final int rect_corner_16=0x7f070119;
    public static final int recyclerview_fast_scroller_width=0x7f07011a;
    public static final int small_text_size=0x7f07011b;
    /**
     * Since each of these fields is inlined where it is compiled, changing a value here does not
     * change classes that were compiled against the old number until they are compiled again.
     */
    public static final int sp_14=0x7f07011c;
    public static final int stress_money_size=0x7f07011d;
    public static final int stress_text_size=0x7f07011e;
    public static final int stress_text_size_28=0x7f07011f;
    public static final int sub_memo_text_size=0x7f070120;
    public static final int sub_small_text_size=0x7f070121;
    /**
     * sub_ names come before subtitle_ names because the fourth character '_' (0x5F) is below 't'
     * (0x74), even though both start with "sub".
     */
    public static final int sub_title_text_size=0x7f070122;
    public static final int sub_title_text_size_small=0x7f070123;
    public static final int subtitle_corner_radius=0x7f070124;
    public static final int subtitle_outline_width=0x7f070125;
    public static final int subtitle_shadow_offset=0x7f070126;
    public static final int subtitle_shadow_radius=0x7f070127;
    public static final int text_margin=0x7f070128;
    public static final int time_picker_item_height=0x7f070129;
    public static final int title_text_size=0x7f07012a;
    public static final int title_text_size_17=0x7f07012b;
    public static final int toolbar_height=0x7f07012c;
    public static final int tooltip_corner_radius=0x7f07012d;
    public static final int tooltip_horizontal_padding=0x7f07012e;
    public static final int tooltip_margin=0x7f07012f;
    /**
     * Entry 0x130 is 304; the remaining fields continue one index at a time, with no repeated or
     * skipped values.
     */
    public static final int tooltip_precise_anchor_extra_offset=0x7f070130;
    public static final int tooltip_precise_anchor_threshold=0x7f070131;
    public static final int tooltip_vertical_padding=0x7f070132;
    public static final int tooltip_y_offset_non_touch=0x7f070133;
    public static final int tooltip_y_offset_touch=0x7f070134;
    public static final int top_actionbar_height=0x7f070135;
    public static final int vertical_item_height=0x7f070136;
    public static final int vertical_item_higher_height=0x7f070137;
    /**
     * This is the highest index, 0x138 = 312. Because the indices run from 0 to 312 with none
     * missing, the class declares 313 dimension constants in all.
     */
    public static final int vertical_item_margin=0x7f070138;

    /**
     * The private constructor stops any instance from being created; the class serves only as a
     * holder for its static constants.
     */
    private R$dimen() {}
}
