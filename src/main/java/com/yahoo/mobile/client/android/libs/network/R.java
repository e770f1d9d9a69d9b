package com.yahoo.mobile.client.android.libs.network;

/**
 * String resource ids used by the network library.
 */
public final class R {

    public static final class string {
        public static final int abc_action_bar_home_description = 2131296256;
        public static final int abc_action_bar_home_description_format = 2131296257;
        public static final int abc_action_bar_home_subtitle_description_format = 2131296258;
        public static final int abc_action_bar_up_description = 2131296259;
        public static final int abc_action_menu_overflow_description = 2131296260;
        public static final int abc_action_mode_done = 2131296261;
        public static final int abc_activity_chooser_view_see_all = 2131296262;
        public static final int abc_activitychooserview_choose_application = 2131296263;
        public static final int abc_search_hint = 2131296266;
        public static final int abc_searchview_description_clear = 2131296267;
        public static final int abc_searchview_description_query = 2131296268;
        public static final int abc_searchview_description_search = 2131296269;
        public static final int abc_searchview_description_submit = 2131296270;
        public static final int abc_searchview_description_voice = 2131296271;
        public static final int abc_shareactionprovider_share_with = 2131296272;
        public static final int abc_shareactionprovider_share_with_application = 2131296273;
        public static final int abc_toolbar_collapse_description = 2131296274;
        public static final int network_unavailable_error;
        public static final int ssl_generic_error;
        public static final int ssl_hostname_no_match_error;
        public static final int ssl_peer_unverified_error;
        public static final int ssl_routing_error;

        public static final int BUILD_TYPE = 2131296703;
        public static final int app_name = 2131296683;
        public static final int hello = 2131296684;
        public static final int accept = 2131296747;
        public static final int cancel = 2131296612;
        public static final int app_not_available = 2131296611;
        public static final int copy_message_error_toast = 2131296613;
        public static final int copy_message_success_toast = 2131296614;
        public static final int date_format_month_day = 2131296615;
        public static final int date_format_month_day_year = 2131296616;
        public static final int date_time_format_long = 2131296617;
        public static final int date_time_format_long_24 = 2131296618;
        public static final int date_time_format_short = 2131296619;
        public static final int date_time_format_short_24 = 2131296620;
        public static final int day_1 = 2131296621;
        public static final int day_n = 2131296622;
        public static final int download_app = 2131296623;
        public static final int download_app_generic_partner = 2131296624;
        public static final int duration_format_hours = 2131296625;
        public static final int duration_format_minutes = 2131296626;
        public static final int duration_format_seconds = 2131296627;
        public static final int edit = 2131296628;
        public static final int hr_1 = 2131296629;
        public static final int hr_n = 2131296630;
        public static final int loading = 2131296631;
        public static final int min_1 = 2131296632;
        public static final int min_n = 2131296633;
        public static final int month_1 = 2131296634;
        public static final int month_n = 2131296635;
        public static final int no = 2131296637;
        public static final int no_google_play_dialog_message = 2131296638;
        public static final int no_google_play_dialog_title = 2131296639;
        public static final int no_handling_application_toast = 2131296640;
        public static final int ok = 2131296641;
        public static final int sec_1 = 2131296642;
        public static final int sec_n = 2131296643;
        public static final int short_time_format = 2131296644;
        public static final int store_picture_message = 2131296836;
        public static final int store_picture_title = 2131296837;
        public static final int year_1 = 2131296649;
        public static final int year_n = 2131296650;
        public static final int yes = 2131296651;
        public static final int create_calendar_message = 2131296763;
        public static final int create_calendar_title = 2131296764;
        public static final int decline = 2131296765;

        public static final int mr_media_route_controller_settings_description = 2131296336;
        public static final int mr_media_route_button_content_description = 2131296329;
        public static final int mr_media_route_chooser_searching = 2131296330;
        public static final int mr_media_route_chooser_title = 2131296331;
        public static final int mr_media_route_controller_disconnect = 2131296332;
        public static final int mr_media_route_controller_play = 2131296335;
        public static final int mr_media_route_controller_pause = 2131296334;
        public static final int mr_media_route_controller_stop = 2131296337;
        public static final int mr_system_route_name = 2131296338;
        public static final int mr_user_route_category_name = 2131296339;
        public static final int status_bar_notification_info_overflow = 2131296343;
        public static final int cast_notification_connected_message = 2131296286;
        public static final int cast_notification_connecting_message = 2131296287;
        public static final int cast_notification_disconnect = 2131296288;
        public static final int common_google_play_services_enable_button = 2131296309;
        public static final int common_google_play_services_enable_text = 2131296310;
        public static final int common_google_play_services_enable_title = 2131296311;
        public static final int common_google_play_services_install_button = 2131296312;
        public static final int common_google_play_services_install_text_phone = 2131296313;
        public static final int common_google_play_services_install_text_tablet = 2131296314;
        public static final int common_google_play_services_install_title = 2131296315;
        public static final int common_google_play_services_notification_ticker = 2131296316;
        public static final int common_google_play_services_unknown_issue = 2131296317;
        public static final int common_google_play_services_unsupported_text = 2131296318;
        public static final int common_google_play_services_unsupported_title = 2131296319;
        public static final int common_google_play_services_update_button = 2131296320;
        public static final int common_google_play_services_update_text = 2131296321;
        public static final int common_google_play_services_update_title = 2131296322;
        public static final int common_google_play_services_updating_text = 2131296323;
        public static final int common_google_play_services_updating_title = 2131296324;
        public static final int common_open_on_phone = 2131296326;
        public static final int common_signin_button_text = 2131296327;
        public static final int common_signin_button_text_long = 2131296328;

        static {
            network_unavailable_error = 2131296636;
            ssl_generic_error = 2131296645;
            ssl_hostname_no_match_error = 2131296646;
            ssl_peer_unverified_error = 2131296647;
            ssl_routing_error = 2131296648;
        }
    }

}
