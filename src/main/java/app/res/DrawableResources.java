/*
 * Declares one int constant for each drawable name in its Javadoc tags, with no methods or state,
 * so the class serves only as a namespace of keys. Every value shares the upper half 0x7F08.
 * Unlike the color constants, these are declared in strictly ascending numeric order, which is
 * also the alphabetical order of their names. Being compile-time constants, the values are inlined
 * into every reading class, so callers must be recompiled to see a change.
 */
package app.res;

/**
 * Values usually step by one but sometimes jump. For example, abc_btn_check_material is 0x7F080014
 * and abc_btn_check_to_on_mtrl_000 is 0x7F080016, while abc_vector_test at 0x7F080066 is followed
 * by notification_action_background at 0x7F0800CF. Each _dark/_light pair has the light value one
 * above the dark one, for example abc_text_select_handle_left_mtrl_dark 0x7F08005B and
 * abc_text_select_handle_left_mtrl_light 0x7F08005C.
 */
public final class DrawableResources {
    /** drawable:  abc_ab_share_pack_mtrl_alpha */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7F080011;

 	/** drawable:  abc_action_bar_item_background_material */
    public static final int abc_action_bar_item_background_material = 0x7F080012;

 	/** drawable:  abc_btn_borderless_material */
    public static final int abc_btn_borderless_material = 0x7F080013;

 	/** drawable:  abc_btn_check_material */
    public static final int abc_btn_check_material = 0x7F080014;

 	/** drawable:  abc_btn_check_to_on_mtrl_000 */
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7F080016;

 	/** drawable:  abc_btn_check_to_on_mtrl_015 */
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7F080017;

 	/** drawable:  abc_btn_colored_material */
    public static final int abc_btn_colored_material = 0x7F080018;

 	/** drawable:  abc_btn_default_mtrl_shape */
    public static final int abc_btn_default_mtrl_shape = 0x7F080019;

 	/** drawable:  abc_btn_radio_material */
    public static final int abc_btn_radio_material = 0x7F08001A;

 	/** drawable:  abc_btn_radio_to_on_mtrl_000 */
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7F08001C;

 	/** drawable:  abc_btn_radio_to_on_mtrl_015 */
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7F08001D;

 	/** drawable:  abc_btn_switch_to_on_mtrl_00001 */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7F08001E;

 	/** drawable:  abc_btn_switch_to_on_mtrl_00012 */
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7F08001F;

 	/** drawable:  abc_cab_background_internal_bg */
    public static final int abc_cab_background_internal_bg = 0x7F080020;

 	/** drawable:  abc_cab_background_top_material */
    public static final int abc_cab_background_top_material = 0x7F080021;

 	/** drawable:  abc_cab_background_top_mtrl_alpha */
    public static final int abc_cab_background_top_mtrl_alpha = 0x7F080022;

 	/** drawable:  abc_control_background_material */
    public static final int abc_control_background_material = 0x7F080023;

 	/** drawable:  abc_dialog_material_background */
    public static final int abc_dialog_material_background = 0x7F080024;

 	/** drawable:  abc_edit_text_material */
    public static final int abc_edit_text_material = 0x7F080025;

 	/** drawable:  abc_ic_ab_back_material */
    public static final int abc_ic_ab_back_material = 0x7F080026;

 	/** drawable:  abc_ic_arrow_drop_right_black_24dp */
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7F080027;

 	/** drawable:  abc_ic_clear_material */
    public static final int abc_ic_clear_material = 0x7F080028;

 	/** drawable:  abc_ic_commit_search_api_mtrl_alpha */
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7F080029;

 	/** drawable:  abc_ic_go_search_api_material */
    public static final int abc_ic_go_search_api_material = 0x7F08002A;

 	/** drawable:  abc_ic_menu_copy_mtrl_am_alpha */
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7F08002B;

 	/** drawable:  abc_ic_menu_cut_mtrl_alpha */
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7F08002C;

 	/** drawable:  abc_ic_menu_overflow_material */
    public static final int abc_ic_menu_overflow_material = 0x7F08002D;

 	/** drawable:  abc_ic_menu_paste_mtrl_am_alpha */
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7F08002E;

 	/** drawable:  abc_ic_menu_selectall_mtrl_alpha */
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7F08002F;

 	/** drawable:  abc_ic_menu_share_mtrl_alpha */
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7F080030;

 	/** drawable:  abc_ic_search_api_material */
    public static final int abc_ic_search_api_material = 0x7F080031;

 	/** drawable:  abc_ic_star_black_16dp */
    public static final int abc_ic_star_black_16dp = 0x7F080032;

 	/** drawable:  abc_ic_star_black_36dp */
    public static final int abc_ic_star_black_36dp = 0x7F080033;

 	/** drawable:  abc_ic_star_black_48dp */
    public static final int abc_ic_star_black_48dp = 0x7F080034;

 	/** drawable:  abc_ic_star_half_black_16dp */
    public static final int abc_ic_star_half_black_16dp = 0x7F080035;

 	/** drawable:  abc_ic_star_half_black_36dp */
    public static final int abc_ic_star_half_black_36dp = 0x7F080036;

 	/** drawable:  abc_ic_star_half_black_48dp */
    public static final int abc_ic_star_half_black_48dp = 0x7F080037;

 	/** drawable:  abc_ic_voice_search_api_material */
    public static final int abc_ic_voice_search_api_material = 0x7F080038;

 	/** drawable:  abc_item_background_holo_dark */
    public static final int abc_item_background_holo_dark = 0x7F080039;

 	/** drawable:  abc_item_background_holo_light */
    public static final int abc_item_background_holo_light = 0x7F08003A;

 	/** drawable:  abc_list_divider_material */
    public static final int abc_list_divider_material = 0x7F08003B;

 	/** drawable:  abc_list_divider_mtrl_alpha */
    public static final int abc_list_divider_mtrl_alpha = 0x7F08003C;

 	/** drawable:  abc_list_focused_holo */
    public static final int abc_list_focused_holo = 0x7F08003D;

 	/** drawable:  abc_list_longpressed_holo */
    public static final int abc_list_longpressed_holo = 0x7F08003E;

 	/** drawable:  abc_list_pressed_holo_dark */
    public static final int abc_list_pressed_holo_dark = 0x7F08003F;

 	/** drawable:  abc_list_pressed_holo_light */
    public static final int abc_list_pressed_holo_light = 0x7F080040;

 	/** drawable:  abc_list_selector_background_transition_holo_dark */
    public static final int abc_list_selector_background_transition_holo_dark = 0x7F080041;

 	/** drawable:  abc_list_selector_background_transition_holo_light */
    public static final int abc_list_selector_background_transition_holo_light = 0x7F080042;

 	/** drawable:  abc_list_selector_disabled_holo_dark */
    public static final int abc_list_selector_disabled_holo_dark = 0x7F080043;

 	/** drawable:  abc_list_selector_disabled_holo_light */
    public static final int abc_list_selector_disabled_holo_light = 0x7F080044;

 	/** drawable:  abc_list_selector_holo_dark */
    public static final int abc_list_selector_holo_dark = 0x7F080045;

 	/** drawable:  abc_list_selector_holo_light */
    public static final int abc_list_selector_holo_light = 0x7F080046;

 	/** drawable:  abc_menu_hardkey_panel_mtrl_mult */
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7F080047;

 	/** drawable:  abc_popup_background_mtrl_mult */
    public static final int abc_popup_background_mtrl_mult = 0x7F080048;

 	/** drawable:  abc_ratingbar_indicator_material */
    public static final int abc_ratingbar_indicator_material = 0x7F080049;

 	/** drawable:  abc_ratingbar_material */
    public static final int abc_ratingbar_material = 0x7F08004A;

 	/** drawable:  abc_ratingbar_small_material */
    public static final int abc_ratingbar_small_material = 0x7F08004B;

 	/** drawable:  abc_scrubber_control_off_mtrl_alpha */
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7F08004C;

 	/** drawable:  abc_scrubber_control_to_pressed_mtrl_000 */
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7F08004D;

 	/** drawable:  abc_scrubber_control_to_pressed_mtrl_005 */
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7F08004E;

 	/** drawable:  abc_scrubber_primary_mtrl_alpha */
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7F08004F;

 	/** drawable:  abc_scrubber_track_mtrl_alpha */
    public static final int abc_scrubber_track_mtrl_alpha = 0x7F080050;

 	/** drawable:  abc_seekbar_thumb_material */
    public static final int abc_seekbar_thumb_material = 0x7F080051;

 	/** drawable:  abc_seekbar_tick_mark_material */
    public static final int abc_seekbar_tick_mark_material = 0x7F080052;

 	/** drawable:  abc_seekbar_track_material */
    public static final int abc_seekbar_track_material = 0x7F080053;

 	/** drawable:  abc_spinner_mtrl_am_alpha */
    public static final int abc_spinner_mtrl_am_alpha = 0x7F080054;

 	/** drawable:  abc_spinner_textfield_background_material */
    public static final int abc_spinner_textfield_background_material = 0x7F080055;

 	/** drawable:  abc_switch_thumb_material */
    public static final int abc_switch_thumb_material = 0x7F080056;

 	/** drawable:  abc_switch_track_mtrl_alpha */
    public static final int abc_switch_track_mtrl_alpha = 0x7F080057;

 	/** drawable:  abc_tab_indicator_material */
    public static final int abc_tab_indicator_material = 0x7F080058;

 	/** drawable:  abc_tab_indicator_mtrl_alpha */
    public static final int abc_tab_indicator_mtrl_alpha = 0x7F080059;

 	/** drawable:  abc_text_cursor_material */
    public static final int abc_text_cursor_material = 0x7F08005A;

 	/** drawable:  abc_text_select_handle_left_mtrl_dark */
    public static final int abc_text_select_handle_left_mtrl_dark = 0x7F08005B;

 	/** drawable:  abc_text_select_handle_left_mtrl_light */
    public static final int abc_text_select_handle_left_mtrl_light = 0x7F08005C;

 	/** drawable:  abc_text_select_handle_middle_mtrl_dark */
    public static final int abc_text_select_handle_middle_mtrl_dark = 0x7F08005D;

 	/** drawable:  abc_text_select_handle_middle_mtrl_light */
    public static final int abc_text_select_handle_middle_mtrl_light = 0x7F08005E;

 	/** drawable:  abc_text_select_handle_right_mtrl_dark */
    public static final int abc_text_select_handle_right_mtrl_dark = 0x7F08005F;

 	/** drawable:  abc_text_select_handle_right_mtrl_light */
    public static final int abc_text_select_handle_right_mtrl_light = 0x7F080060;

 	/** drawable:  abc_textfield_activated_mtrl_alpha */
    public static final int abc_textfield_activated_mtrl_alpha = 0x7F080061;

 	/** drawable:  abc_textfield_default_mtrl_alpha */
    public static final int abc_textfield_default_mtrl_alpha = 0x7F080062;

 	/** drawable:  abc_textfield_search_activated_mtrl_alpha */
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7F080063;

 	/** drawable:  abc_textfield_search_default_mtrl_alpha */
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7F080064;

 	/** drawable:  abc_textfield_search_material */
    public static final int abc_textfield_search_material = 0x7F080065;

 	/** drawable:  abc_vector_test */
    public static final int abc_vector_test = 0x7F080066;

 	/** drawable:  notification_action_background */
    public static final int notification_action_background = 0x7F0800CF;

 	/** drawable:  notification_bg */
    public static final int notification_bg = 0x7F0800D0;

 	/** drawable:  notification_bg_low */
    public static final int notification_bg_low = 0x7F0800D1;

 	/** drawable:  notification_bg_low_normal */
    public static final int notification_bg_low_normal = 0x7F0800D2;

 	/** drawable:  notification_bg_low_pressed */
    public static final int notification_bg_low_pressed = 0x7F0800D3;

 	/** drawable:  notification_bg_normal */
    public static final int notification_bg_normal = 0x7F0800D4;

 	/** drawable:  notification_bg_normal_pressed */
    public static final int notification_bg_normal_pressed = 0x7F0800D5;

 	/** drawable:  notification_icon_background */
    public static final int notification_icon_background = 0x7F0800D6;

 	/** drawable:  notification_template_icon_bg */
    public static final int notification_template_icon_bg = 0x7F0800D7;

 	/** drawable:  notification_template_icon_low_bg */
    public static final int notification_template_icon_low_bg = 0x7F0800D8;

 	/** drawable:  notification_tile_bg */
    public static final int notification_tile_bg = 0x7F0800D9;

 	/** drawable:  notify_panel_notification_icon_bg */
    public static final int notify_panel_notification_icon_bg = 0x7F0800DA;

 	/** drawable:  sh_circle_orange */
    public static final int sh_circle_orange = 0x7F0800EA;

 	/** drawable:  sh_rounded_rectangle */
    public static final int sh_rounded_rectangle = 0x7F0800FB;

 	/** drawable:  tooltip_frame_dark */
    public static final int tooltip_frame_dark = 0x7F080104;

 	/** drawable:  tooltip_frame_light */
    public static final int tooltip_frame_light = 0x7F080105;

}
