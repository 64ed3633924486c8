/*
 * Declares a set of int constants, one for each color name in its Javadoc tags, as a pure
 * namespace with no methods and no mutable state. Every value shares the upper half 0x7F06 and
 * differs only in its lower 16 bits. These fields are compile-time constants, so javac copies
 * their values into each class that reads them. Changing a value here does not reach already
 * compiled callers until they are rebuilt.
 */
package app.res;

/**
 * The fields are declared in no numeric order. Their values rise with the alphabetical order of
 * their names, though not always by one. For example,
 * abc_background_cache_hint_selector_material_dark is 0x7F060006 and
 * abc_btn_colored_borderless_text_material is 0x7F060008. Names compare as text, so
 * material_grey_50 (0x7F0600DD) follows material_grey_300 (0x7F0600DC). In every _dark/_light pair
 * here, the light value is exactly one above the dark one, as with accent_material_dark 0x7F06001F
 * and accent_material_light 0x7F060020.
 */
public final class ColorResources {
    /** color:  notification_icon_bg_color */
    public static final int notification_icon_bg_color = 0x7F060121;

 	/** color:  ripple_material_light */
    public static final int ripple_material_light = 0x7F06013A;

 	/** color:  secondary_text_default_material_light */
    public static final int secondary_text_default_material_light = 0x7F060140;

 	/** color:  primary_text_default_material_light */
    public static final int primary_text_default_material_light = 0x7F06012D;

 	/** color:  primary_text_disabled_material_dark */
    public static final int primary_text_disabled_material_dark = 0x7F06012E;

 	/** color:  highlighted_text_material_light */
    public static final int highlighted_text_material_light = 0x7F0600B6;

 	/** color:  primary_dark_material_dark */
    public static final int primary_dark_material_dark = 0x7F060128;

 	/** color:  accent_material_light */
    public static final int accent_material_light = 0x7F060020;

 	/** color:  bright_foreground_disabled_material_dark */
    public static final int bright_foreground_disabled_material_dark = 0x7F06004B;

 	/** color:  dim_foreground_disabled_material_light */
    public static final int dim_foreground_disabled_material_light = 0x7F0600A2;

 	/** color:  secondary_text_disabled_material_light */
    public static final int secondary_text_disabled_material_light = 0x7F060142;

 	/** color:  background_floating_material_dark */
    public static final int background_floating_material_dark = 0x7F06002A;

 	/** color:  secondary_text_default_material_dark */
    public static final int secondary_text_default_material_dark = 0x7F06013F;

 	/** color:  primary_dark_material_light */
    public static final int primary_dark_material_light = 0x7F060129;

 	/** color:  primary_text_disabled_material_light */
    public static final int primary_text_disabled_material_light = 0x7F06012F;

 	/** color:  error_color_material_dark */
    public static final int error_color_material_dark = 0x7F0600A6;

 	/** color:  switch_thumb_material_light */
    public static final int switch_thumb_material_light = 0x7F06014A;

 	/** color:  notification_action_color_filter */
    public static final int notification_action_color_filter = 0x7F060120;

 	/** color:  foreground_material_light */
    public static final int foreground_material_light = 0x7F0600A9;

 	/** color:  accent_material_dark */
    public static final int accent_material_dark = 0x7F06001F;

 	/** color:  highlighted_text_material_dark */
    public static final int highlighted_text_material_dark = 0x7F0600B5;

 	/** color:  foreground_material_dark */
    public static final int foreground_material_dark = 0x7F0600A8;

 	/** color:  background_floating_material_light */
    public static final int background_floating_material_light = 0x7F06002B;

 	/** color:  secondary_text_disabled_material_dark */
    public static final int secondary_text_disabled_material_dark = 0x7F060141;

 	/** color:  primary_text_default_material_dark */
    public static final int primary_text_default_material_dark = 0x7F06012C;

 	/** color:  switch_thumb_disabled_material_light */
    public static final int switch_thumb_disabled_material_light = 0x7F060148;

 	/** color:  switch_thumb_normal_material_dark */
    public static final int switch_thumb_normal_material_dark = 0x7F06014B;

 	/** color:  button_material_dark */
    public static final int button_material_dark = 0x7F060052;

 	/** color:  abc_search_url_text_pressed */
    public static final int abc_search_url_text_pressed = 0x7F060015;

 	/** color:  abc_search_url_text_normal */
    public static final int abc_search_url_text_normal = 0x7F060014;

 	/** color:  abc_search_url_text_selected */
    public static final int abc_search_url_text_selected = 0x7F060016;

 	/** color:  material_blue_grey_900 */
    public static final int material_blue_grey_900 = 0x7F0600D7;

 	/** color:  material_blue_grey_800 */
    public static final int material_blue_grey_800 = 0x7F0600D6;

 	/** color:  material_grey_300 */
    public static final int material_grey_300 = 0x7F0600DC;

 	/** color:  material_grey_850 */
    public static final int material_grey_850 = 0x7F0600E0;

 	/** color:  abc_primary_text_disable_only_material_dark */
    public static final int abc_primary_text_disable_only_material_dark = 0x7F06000F;

 	/** color:  tooltip_background_dark */
    public static final int tooltip_background_dark = 0x7F06015C;

 	/** color:  dim_foreground_disabled_material_dark */
    public static final int dim_foreground_disabled_material_dark = 0x7F0600A1;

 	/** color:  bright_foreground_inverse_material_light */
    public static final int bright_foreground_inverse_material_light = 0x7F06004E;

 	/** color:  material_grey_100 */
    public static final int material_grey_100 = 0x7F0600DB;

 	/** color:  material_grey_50 */
    public static final int material_grey_50 = 0x7F0600DD;

 	/** color:  abc_hint_foreground_material_light */
    public static final int abc_hint_foreground_material_light = 0x7F06000E;

 	/** color:  abc_secondary_text_material_dark */
    public static final int abc_secondary_text_material_dark = 0x7F060017;

 	/** color:  abc_background_cache_hint_selector_material_light */
    public static final int abc_background_cache_hint_selector_material_light = 0x7F060007;

 	/** color:  abc_secondary_text_material_light */
    public static final int abc_secondary_text_material_light = 0x7F060018;

 	/** color:  bright_foreground_disabled_material_light */
    public static final int bright_foreground_disabled_material_light = 0x7F06004C;

 	/** color:  tooltip_background_light */
    public static final int tooltip_background_light = 0x7F06015D;

 	/** color:  primary_material_dark */
    public static final int primary_material_dark = 0x7F06012A;

 	/** color:  abc_background_cache_hint_selector_material_dark */
    public static final int abc_background_cache_hint_selector_material_dark = 0x7F060006;

 	/** color:  dim_foreground_material_dark */
    public static final int dim_foreground_material_dark = 0x7F0600A3;

 	/** color:  error_color_material_light */
    public static final int error_color_material_light = 0x7F0600A7;

 	/** color:  switch_thumb_disabled_material_dark */
    public static final int switch_thumb_disabled_material_dark = 0x7F060147;

 	/** color:  abc_hint_foreground_material_dark */
    public static final int abc_hint_foreground_material_dark = 0x7F06000D;

 	/** color:  abc_search_url_text */
    public static final int abc_search_url_text = 0x7F060013;

 	/** color:  abc_color_highlight_material */
    public static final int abc_color_highlight_material = 0x7F06000A;

 	/** color:  background_material_light */
    public static final int background_material_light = 0x7F060035;

 	/** color:  abc_btn_colored_text_material */
    public static final int abc_btn_colored_text_material = 0x7F060009;

 	/** color:  material_deep_teal_500 */
    public static final int material_deep_teal_500 = 0x7F0600DA;

 	/** color:  material_deep_teal_200 */
    public static final int material_deep_teal_200 = 0x7F0600D9;

 	/** color:  bright_foreground_inverse_material_dark */
    public static final int bright_foreground_inverse_material_dark = 0x7F06004D;

 	/** color:  switch_thumb_material_dark */
    public static final int switch_thumb_material_dark = 0x7F060149;

 	/** color:  primary_material_light */
    public static final int primary_material_light = 0x7F06012B;

 	/** color:  background_material_dark */
    public static final int background_material_dark = 0x7F060034;

 	/** color:  abc_btn_colored_borderless_text_material */
    public static final int abc_btn_colored_borderless_text_material = 0x7F060008;

 	/** color:  dim_foreground_material_light */
    public static final int dim_foreground_material_light = 0x7F0600A4;

 	/** color:  material_blue_grey_950 */
    public static final int material_blue_grey_950 = 0x7F0600D8;

 	/** color:  abc_primary_text_material_light */
    public static final int abc_primary_text_material_light = 0x7F060012;

 	/** color:  showcase_cover_background */
    public static final int showcase_cover_background = 0x7F060143;

 	/** color:  overlay_transparent_black */
    public static final int overlay_transparent_black = 0x7F060126;

 	/** color:  abc_primary_text_material_dark */
    public static final int abc_primary_text_material_dark = 0x7F060011;

 	/** color:  abc_primary_text_disable_only_material_light */
    public static final int abc_primary_text_disable_only_material_light = 0x7F060010;

 	/** color:  abc_tint_btn_checkable */
    public static final int abc_tint_btn_checkable = 0x7F060019;

 	/** color:  abc_tint_default */
    public static final int abc_tint_default = 0x7F06001A;

 	/** color:  abc_tint_edittext */
    public static final int abc_tint_edittext = 0x7F06001B;

 	/** color:  abc_tint_seek_thumb */
    public static final int abc_tint_seek_thumb = 0x7F06001C;

 	/** color:  abc_tint_spinner */
    public static final int abc_tint_spinner = 0x7F06001D;

 	/** color:  abc_tint_switch_track */
    public static final int abc_tint_switch_track = 0x7F06001E;

 	/** color:  bright_foreground_material_dark */
    public static final int bright_foreground_material_dark = 0x7F06004F;

 	/** color:  bright_foreground_material_light */
    public static final int bright_foreground_material_light = 0x7F060050;

 	/** color:  button_material_light */
    public static final int button_material_light = 0x7F060053;

 	/** color:  data_frame_orange */
    public static final int data_frame_orange = 0x7F06007A;

 	/** color:  material_grey_600 */
    public static final int material_grey_600 = 0x7F0600DE;

 	/** color:  material_grey_800 */
    public static final int material_grey_800 = 0x7F0600DF;

 	/** color:  material_grey_900 */
    public static final int material_grey_900 = 0x7F0600E1;

 	/** color:  ripple_material_dark */
    public static final int ripple_material_dark = 0x7F060139;

 	/** color:  switch_thumb_normal_material_light */
    public static final int switch_thumb_normal_material_light = 0x7F06014C;

}
