package com.yahoo.platform.mobile.crt.service.push;

public final class R {
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131558401;
        public static final int abc_config_actionMenuItemAllCaps = 2131558434;
        public static final int abc_config_closeDialogWhenTouchOutside = 2131558435;
        public static final int abc_config_showMenuShortcutsWhenKeyboardPresent = 2131558436;
        public static final int ENABLE_CIPHER = 2131558413;
        public static final int FILE_LOGGING_ENABLED = 2131558423;
        public static final int MESSAGING_SDK_ANALYTICS = 2131558427, SAVE_MESSAGING_SDK_LOG = 2131558433;
    }

    public static final class raw {
        public static final int cert = 2131230720;
    }

    public static final class string {

        public static final int BUILD_TYPE = 2131296703, abc_action_bar_home_description = 2131296256;
        public static final int abc_action_bar_home_description_format = 2131296257, 
        abc_action_bar_home_subtitle_description_format = 2131296258, 
        abc_action_bar_up_description = 2131296259, abc_action_menu_overflow_description = 2131296260, 
        abc_action_mode_done = 2131296261;
        public static final int abc_activity_chooser_view_see_all = 2131296262, abc_activitychooserview_choose_application = 2131296263, 
        abc_search_hint = 2131296266, 
        abc_searchview_description_clear = 2131296267;
        public static final int abc_searchview_description_query = 2131296268, abc_searchview_description_search = 2131296269, abc_searchview_description_submit = 2131296270, abc_searchview_description_voice = 2131296271;
        public static final int abc_shareactionprovider_share_with = 2131296272, abc_shareactionprovider_share_with_application = 2131296273, abc_toolbar_collapse_description = 2131296274;
        public static final int cast_notification_connected_message = 2131296286, cast_notification_connecting_message = 2131296287, cast_notification_disconnect = 2131296288;
        public static final int common_google_play_services_enable_button = 2131296309, common_google_play_services_enable_text = 2131296310, common_google_play_services_enable_title = 2131296311;
        public static final int common_google_play_services_install_button = 2131296312, common_google_play_services_install_text_phone = 2131296313, common_google_play_services_install_text_tablet = 2131296314, common_google_play_services_install_title = 2131296315, common_google_play_services_notification_ticker = 2131296316, common_google_play_services_unknown_issue = 2131296317, common_google_play_services_unsupported_text = 2131296318, common_google_play_services_unsupported_title = 2131296319, common_google_play_services_update_button = 2131296320, common_google_play_services_update_text = 2131296321, common_google_play_services_update_title = 2131296322, common_google_play_services_updating_text = 2131296323, common_google_play_services_updating_title = 2131296324;
        public static final int common_google_play_services_wear_update_text = 2131296325, common_open_on_phone = 2131296326, common_signin_button_text = 2131296327, common_signin_button_text_long = 2131296328, mr_media_route_button_content_description = 2131296329, mr_media_route_chooser_searching = 2131296330, mr_media_route_chooser_title = 2131296331, mr_media_route_controller_disconnect = 2131296332, mr_media_route_controller_pause = 2131296334, mr_media_route_controller_play = 2131296335, mr_media_route_controller_settings_description = 2131296336;
        public static final int mr_media_route_controller_stop = 2131296337, mr_system_route_name = 2131296338, mr_user_route_category_name = 2131296339, status_bar_notification_info_overflow = 2131296343, GCM_SENDER_ID = 2131296708, MESSAGING_SDK_LOG_LEVEL = 2131296713, ONE_PUSH_ENVIRONMENT = 2131296714, accept = 2131296747, create_calendar_message = 2131296763;
        public static final int create_calendar_title = 2131296764, decline = 2131296765, store_picture_message = 2131296836, store_picture_title = 2131296837, app_not_available
                                      = 2131296611, cancel = 2131296612, copy_message_error_toast = 2131296613, copy_message_success_toast = 2131296614, date_format_month_day = 2131296615,
                      date_format_month_day_year = 2131296616, date_time_format_long = 2131296617,
                      date_time_format_long_24 = 2131296618, date_time_format_short = 2131296619,
                      date_time_format_short_24 = 2131296620, day_1 = 2131296621;
        public static final int day_n = 2131296622, download_app = 2131296623, download_app_generic_partner = 2131296624, duration_format_hours = 2131296625, duration_format_minutes = 2131296626, duration_format_seconds = 2131296627, edit = 2131296628, hr_1 = 2131296629;
        public static final int hr_n = 2131296630, loading = 2131296631, min_1 = 2131296632, min_n = 2131296633, month_1 = 2131296634, month_n = 2131296635, no = 2131296637, no_google_play_dialog_message = 2131296638;
        public static final int no_google_play_dialog_title = 2131296639, no_handling_application_toast = 2131296640, ok = 2131296641, sec_1 = 2131296642, sec_n = 2131296643, short_time_format = 2131296644, year_1 = 2131296649, year_n = 2131296650;
        public static final int yes = 2131296651;
    }
}
