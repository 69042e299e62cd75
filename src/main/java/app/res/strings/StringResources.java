/*
 * Holds named int ids as public static final fields, grouped by name prefix and declared in
 * ascending numeric order. Most fields have constant initializers, so the compiler copies their
 * values straight into any class that reads them. Seven ion_library fields are blank finals that
 * get their values in the static block at the end of the class, so other classes read those fields
 * at run time. There is no behaviour here beyond supplying these values.
 */
package app.res.strings;

public final class StringResources {
    /**
     * Values rise by one through the whole abc_ group, from 2131623938 here to 2131623976 at
     * abc_toolbar_collapse_description, which is 39 fields with no gaps.
     */
    public static final int abc_action_bar_home_description = 2131623938;

    public static final int abc_action_bar_up_description = 2131623939;

    public static final int abc_action_menu_overflow_description = 2131623940;

    public static final int abc_action_mode_done = 2131623941;

    public static final int abc_activity_chooser_view_see_all = 2131623942;

    public static final int abc_activitychooserview_choose_application = 2131623943;

    public static final int abc_capital_off = 2131623944;

    public static final int abc_capital_on = 2131623945;

    public static final int abc_font_family_body_1_material = 2131623946;

    public static final int abc_font_family_body_2_material = 2131623947;

    public static final int abc_font_family_button_material = 2131623948;

    public static final int abc_font_family_caption_material = 2131623949;

    public static final int abc_font_family_display_1_material = 2131623950;

    public static final int abc_font_family_display_2_material = 2131623951;

    public static final int abc_font_family_display_3_material = 2131623952;

    public static final int abc_font_family_display_4_material = 2131623953;

    public static final int abc_font_family_headline_material = 2131623954;

    public static final int abc_font_family_menu_material = 2131623955;

    public static final int abc_font_family_subhead_material = 2131623956;

    public static final int abc_font_family_title_material = 2131623957;

    public static final int abc_menu_alt_shortcut_label = 2131623958;

    public static final int abc_menu_ctrl_shortcut_label = 2131623959;

    public static final int abc_menu_delete_shortcut_label = 2131623960;

    public static final int abc_menu_enter_shortcut_label = 2131623961;

    public static final int abc_menu_function_shortcut_label = 2131623962;

    public static final int abc_menu_meta_shortcut_label = 2131623963;

    public static final int abc_menu_shift_shortcut_label = 2131623964;

    public static final int abc_menu_space_shortcut_label = 2131623965;

    public static final int abc_menu_sym_shortcut_label = 2131623966;

    public static final int abc_prepend_shortcut_label = 2131623967;

    public static final int abc_search_hint = 2131623968;

    public static final int abc_searchview_description_clear = 2131623969;

    public static final int abc_searchview_description_query = 2131623970;

    public static final int abc_searchview_description_search = 2131623971;

    public static final int abc_searchview_description_submit = 2131623972;

    public static final int abc_searchview_description_voice = 2131623973;

    public static final int abc_shareactionprovider_share_with = 2131623974;

    public static final int abc_shareactionprovider_share_with_application = 2131623975;

    public static final int abc_toolbar_collapse_description = 2131623976;

    /**
     * The sequence jumps here from 2131623976 to 2131623986, so no field in this class holds the
     * values in between.
     */
    public static final int appbar_scrolling_view_behavior = 2131623986;

    public static final int bottom_sheet_behavior = 2131623988;

    public static final int character_counter_content_description = 2131623990;

    public static final int character_counter_pattern = 2131623991;

    /**
     * The common_ group runs without gaps from 2131623994 to 2131624011, which is 18 consecutive
     * values.
     */
    public static final int common_google_play_services_enable_button = 2131623994;

    public static final int common_google_play_services_enable_text = 2131623995;

    public static final int common_google_play_services_enable_title = 2131623996;

    public static final int common_google_play_services_install_button = 2131623997;

    public static final int common_google_play_services_install_text = 2131623998;

    public static final int common_google_play_services_install_title = 2131623999;

    public static final int common_google_play_services_notification_channel_name = 2131624000;

    public static final int common_google_play_services_notification_ticker = 2131624001;

    public static final int common_google_play_services_unknown_issue = 2131624002;

    public static final int common_google_play_services_unsupported_text = 2131624003;

    public static final int common_google_play_services_update_button = 2131624004;

    public static final int common_google_play_services_update_text = 2131624005;

    public static final int common_google_play_services_update_title = 2131624006;

    public static final int common_google_play_services_updating_text = 2131624007;

    public static final int common_google_play_services_wear_update_text = 2131624008;

    public static final int common_open_on_phone = 2131624009;

    public static final int common_signin_button_text = 2131624010;

    public static final int common_signin_button_text_long = 2131624011;

    /**
     * The sequence jumps here from 2131624011 to 2131624091.
     */
    public static final int fab_transformation_scrim_behavior = 2131624091;

    public static final int fab_transformation_sheet_behavior = 2131624092;

    public static final int hide_bottom_view_on_scroll_behavior = 2131624101;

    /**
     * This field has no initializer, so it is a blank final that must be assigned exactly once in
     * the static block. Removing that assignment, or adding a second one, is a compile error.
     */
    public static final int ion_library_already_exist;

    /**
     * Together with the statically assigned fields, the ion_library group covers 2131624104
     * through 2131624114 with no gaps: already_exist 104, delete 105, details 106,
     * force_sign_out_message 107, and so on up to wrong_qr_code 114.
     */
    public static final int ion_library_delete = 2131624105;

    public static final int ion_library_details = 2131624106;

    /**
     * This field is not a constant variable, so unlike its initialized neighbours it cannot be
     * used as a switch case label.
     */
    public static final int ion_library_force_sign_out_message;

    public static final int ion_library_from_file_message;

    public static final int ion_library_permission_message;

    public static final int ion_library_retry = 2131624110;

    public static final int ion_library_settings = 2131624111;

    public static final int ion_library_success;

    public static final int ion_library_wrong_config_file;

    public static final int ion_library_wrong_qr_code;

    /**
     * The mdm_ group holds six consecutive values, from 2131624122 to 2131624127.
     */
    public static final int mdm_allow_custom_server_list_description = 2131624122;

    public static final int mdm_allow_custom_server_list_title = 2131624123;

    public static final int mdm_enable_analytics_description = 2131624124;

    public static final int mdm_enable_analytics_title = 2131624125;

    public static final int mdm_managed_server_description = 2131624126;

    public static final int mdm_managed_server_title = 2131624127;

    public static final int mtrl_chip_close_icon_content_description = 2131624132;

    public static final int password_toggle_content_description = 2131624136;

    /**
     * The four path_password_ fields take the consecutive values 2131624137 to 2131624140.
     */
    public static final int path_password_eye = 2131624137;

    public static final int path_password_eye_mask_strike_through = 2131624138;

    public static final int path_password_eye_mask_visible = 2131624139;

    public static final int path_password_strike_through = 2131624140;

    public static final int search_menu_title = 2131624155;

    /**
     * This is the last and largest value in the class.
     */
    public static final int status_bar_notification_info_overflow = 2131624161;

    // Assigned at class initialization so these ids are not inlined as compile-time constants.
    static {
        // This block runs once, when the class is initialized. Reading one of the initialized
        // constant fields does not trigger initialization, but the first read of any of these
        // seven fields does. None of these assignments reads another field, so their order is
        // free.
        ion_library_already_exist = 2131624104;
        ion_library_force_sign_out_message = 2131624107;
        ion_library_from_file_message = 2131624108;
        ion_library_permission_message = 2131624109;
        ion_library_success = 2131624112;
        ion_library_wrong_config_file = 2131624113;
        ion_library_wrong_qr_code = 2131624114;
    }
}
