package com.zenrenix.obsavan;

public final class R {

    public static final class drawable {

        public static int new_address_item_state_background = 2131231590;

        public static int new_address_marker_confirmed = 2131231591;

        public static int new_address_marker_new = 2131231592;

        public static int new_address_marker_rejected = 2131231593;

        public static int new_addresses_background_default = 2131231594;
        public static int new_addresses_background_default_unfocused = 2131231595;

        public static int new_addresses_item_back = 2131231596;

        public static int new_addresses_view_background = 2131231597;

        public static int news_count_background = 2131231598;

        public static int news_counter_background = 2131231599;
        public static int news_shadow_background = 2131231600;
        public static int option_ripple_rect_shadow_background = 2131231615;
        public static int order_aborted_back = 2131231616;
        public static int order_state_buttons = 2131231617;
        public static int orders_count_background = 2131231618;
        public static int orders_count_background_unselected = 2131231619;
        public static int orders_counter_background = 2131231620;
        public static int orders_counter_background_rect = 2131231621;
        public static int orders_history_menu_item_background = 2131231622;
        public static int orders_history_menu_options_background = 2131231623;

        public static int parking_item_back = 2131231628;
        public static int partner_background = 2131231629;
        public static int payment_ripple_no_shadow_background = 2131231634;
        public static int payment_ripple_rect_shadow_background = 2131231635;

        public static int picker_dialog_background = 2131231638;
        public static int pin_active = 2131231640;
        public static int pin_error = 2131231641;

        public static int pin_gradient = 2131231642;

        public static int pin_inactive = 2131231643;

        public static int placeholder_rect_button_background = 2131231644;
        public static int placeholder_round_background = 2131231645;
        public static int placeholder_round_button_background = 2131231646;
        public static int placeholder_text_background = 2131231647;
        public static int placeholder_text_background_round = 2131231648;
        public static int pre_screen_add_item_root_back = 2131231649;
        public static int pre_screen_address_clickable_back = 2131231650;
        public static int pre_screen_address_item_icon_accent = 2131231651;
        public static int pre_screen_address_root_back = 2131231652;
        public static int pre_screen_open_departure_background = 2131231653;
        public static int pre_screen_open_departure_background_default = 2131231654;
        public static int pre_screen_open_departure_background_default_disabled = 2131231655;
        public static int pre_screen_open_departure_background_disabled = 2131231656;
        public static int pre_screen_open_departure_background_pressed = 2131231657;
        public static int pre_screen_position_pin_down_layer = 2131231658;
        public static int pre_screen_position_pin_point_round = 2131231659;
        public static int pre_screen_position_pin_up_layer = 2131231660;
        public static int pre_screen_round_corner_button_default = 2131231661;
        public static int profile_button_background = 2131231663;
        public static int promo_counter_background = 2131231664;

        public static int radio_button_ripple_rect_shadow_background = 2131231665;

        public static int requirements_chat_count_background = 2131231666;
        public static int requirements_count_background = 2131231667;
        public static int requirements_count_background_bordered = 2131231668;
        public static int requirements_count_background_white = 2131231669;

        public static int ripple_animation_element = 2131231670;
        public static int round_corners_background = 2131231671;
        public static int round_marker = 2131231672;

        public static int round_ripple_background = 2131231674;
        public static int round_simple_ripple = 2131231675;
        public static int rounded_border_background = 2131231676;
        public static int rounded_corners_background = 2131231677;
        public static int rounded_corners_background_account = 2131231678;
        public static int rounded_corners_background_account_unselected = 2131231679;
        public static int rounded_corners_background_unselected = 2131231680;
        public static int route_item_back_selected = 2131231682;
        public static int route_item_back_unselected = 2131231683;
        public static int route_item_back_unselected_default = 2131231684;
        public static int route_item_back_unselected_pressed = 2131231685;

        public static int scanner_overlay = 2131231686;
        public static int search_on_map_btn_background = 2131231687;
        public static int select_date_time_dialog_background = 2131231688;
        public static int select_date_time_dialog_bordered_background = 2131231689;
        public static int select_date_time_dialog_bordered_background_pressed = 2131231690;
        public static int selected_background = 2131231691;
        public static int selected_rating_bar = 2131231692;
        public static int selector_accent_button = 2131231693;
        public static int selector_accept_button = 2131231694;
        public static int selector_black_button = 2131231695;
        public static int selector_chat_answer_round_corner_button = 2131231696;
        public static int selector_delete_addr = 2131231697;
        public static int selector_error_state_button = 2131231698;
        public static int selector_gray_button = 2131231699;
        public static int selector_oval_button = 2131231700;
        public static int selector_pre_screen_dark_round_button = 2131231701;
        public static int selector_pre_screen_dark_round_button_default = 2131231702;
        public static int selector_pre_screen_dark_round_button_pressed = 2131231703;
        public static int selector_pre_screen_round_button = 2131231704;
        public static int selector_pre_screen_round_button_default = 2131231705;
        public static int selector_pre_screen_round_button_pressed = 2131231706;
        public static int selector_red_button = 2131231707;
        public static int selector_round_button = 2131231708;
        public static int selector_spec_tech_round_corner_button = 2131231709;
        public static int send_message_back = 2131231710;
        public static int send_message_back_default = 2131231711;
        public static int send_message_back_pressed = 2131231712;
        public static int shape_accent_button = 2131231713;
        public static int shape_accent_button_disabled = 2131231714;
        public static int shape_accent_button_disabled_dark = 2131231715;
        public static int shape_accent_button_pressed = 2131231716;
        public static int shape_auction_accept_button = 2131231717;
        public static int shape_auction_accept_pressed = 2131231718;
        public static int shape_curved_fade_top = 2131231719;

        public static int shape_error_state_button = 2131231720;
        public static int shape_error_state_button_pressed = 2131231721;
        public static int shape_gray_button = 2131231722;
        public static int shape_gray_button_pressed = 2131231723;
        public static int shape_gray_to_transparent_gradient = 2131231724;
        public static int shape_oval_button = 2131231725;
        public static int shape_oval_button_disabled = 2131231726;
        public static int shape_oval_button_pressed = 2131231727;
        public static int shape_red_button = 2131231728;
        public static int shape_red_button_pressed = 2131231729;
        public static int shape_round_button = 2131231730;
        public static int shape_round_button_disabled = 2131231731;
        public static int shape_round_button_pressed = 2131231732;
        public static int shape_with_inset = 2131231733;

        public static int sp_transport_simple_ripple = 2131231736;
        public static int sp_transport_simple_ripple_round = 2131231737;
        public static int spec_tech_round_corner_button_default = 2131231738;
        public static int spec_tech_round_corner_button_pressed = 2131231739;
        public static int splash = 2131231740;
        public static int statistics_draggable_background = 2131231741;
        public static int stop_comment_back = 2131231742;
        public static int stop_detail_icon = 2131231743;
        public static int stop_detail_icon_back = 2131231744;
        public static int stop_icon = 2131231745;
        public static int stops_change_dir_back = 2131231746;
        public static int stops_change_dir_back_pressed = 2131231747;
        public static int stops_change_dir_background = 2131231748;
        public static int suggested_stop_detail_icon_back = 2131231749;
        public static int super_group_background = 2131231750;
        public static int super_group_background_selected = 2131231751;
        public static int super_group_name_back_selected = 2131231752;
        public static int super_group_name_back_unselected = 2131231753;

        public static int take_photo_btn_back = 2131231754;

        public static int tariff_change_background = 2131231755;
        public static int tariff_change_clickable = 2131231756;
        public static int tariff_info_selector = 2131231757;
        public static int obsavan_spinner_view_back = 2131231758;
        public static int obsavan_switch_thumb = 2131231759;
        public static int obsavan_switch_track = 2131231760;
        public static int today_background = 2131231762;
        public static int today_selected_background = 2131231763;
        public static int toggle = 2131231764;
        public static int toggle_checked = 2131231765;
        public static int toggle_checked_unchecked = 2131231766;
        public static int toggle_unchecked = 2131231767;
        public static int toggle_unchecked_checked = 2131231768;

        public static int top_sided_rect_shadow_background = 2131231771;
        public static int track_address_selected_background = 2131231772;
        public static int track_item_disabled = 2131231773;
        public static int track_item_disabled_image = 2131231774;

        public static int type_name_selected_back = 2131231776;
        public static int type_name_unselected_back = 2131231777;

        public static int universal_button_background = 2131231778;
        public static int universal_rect_shadow_background = 2131231779;
        public static int universal_ripple_rect_shadow_background = 2131231780;
        public static int universal_round_shadow_background = 2131231781;
        public static int universal_round_shadow_background_default = 2131231782;
        public static int universal_round_shadow_background_pressed = 2131231783;
        public static int unselected_rating_bar = 2131231784;
        public static int user_profile_background = 2131231785;
        public static int variant_question_clickable = 2131231786;
        public static int variant_question_title_back = 2131231787;
        public static int vehicle_sharing_select = 2131231788;
        public static int vehicle_sharing_selected_back = 2131231789;

        public static int x_pin_face_icon = 2131231790;

        public static int x_pin_finger_icon = 2131231791;
        public static int x_pin_large_icon = 2131231792;

        public static int x_test_crew = 2131231793;

        public static int x_test_logo = 2131231794;

        public static int x_test_partner = 2131231795;
    }

    public static final class ViewIds {
        public static int CropOverlayView = 2131296260;
        public static int CropProgressBar = 2131296261;

        public static int ImageView_image = 2131296263;

        public static int about_delimiter = 2131296273;
        public static int about_icon = 2131296274;
        public static int about_root_view = 2131296275;
        public static int about_title = 2131296276;
        public static int about_update = 2131296277;
        public static int about_view_app_sub_section = 2131296278;
        public static int about_view_app_sub_section_divider = 2131296279;
        public static int about_view_container = 2131296280;
        public static int about_view_demo = 2131296281;
        public static int about_view_demo_divider = 2131296282;
        public static int about_view_limit_mode = 2131296283;
        public static int about_view_map_terms = 2131296284;
        public static int about_view_map_terms_divider = 2131296285;
        public static int about_view_privacy = 2131296286;
        public static int about_view_privacy_divider = 2131296287;
        public static int about_view_user_data_change = 2131296288;
        public static int about_view_user_data_change_divider = 2131296289;
        public static int about_view_version = 2131296290;

        public static int accelerate_button = 2131296293;
        public static int acceleration_button = 2131296294;
        public static int accelerations_recycler = 2131296295;

        public static int account_background = 2131296329;
        public static int account_change_icon = 2131296330;
        public static int account_delete_button = 2131296331;
        public static int account_delete_phone_hint = 2131296332;
        public static int account_delete_phone_info = 2131296333;
        public static int account_delete_phone_value = 2131296334;
        public static int account_group = 2131296335;
        public static int account_icon = 2131296336;
        public static int account_item_icon = 2131296337;
        public static int account_item_subtitle = 2131296338;
        public static int account_item_title = 2131296339;
        public static int account_item_value = 2131296340;
        public static int account_messages_count_icon = 2131296341;

        public static int accounts_divider = 2131296342;

        public static int achievements_empty = 2131296343;
        public static int achievements_placeholder = 2131296344;
        public static int achievements_recycler = 2131296345;
        public static int achievements_view_clickable = 2131296346;
        public static int achievements_view_icon = 2131296347;
        public static int achievements_view_subtitle_0 = 2131296348;
        public static int achievements_view_subtitle_1 = 2131296349;
        public static int achievements_view_title = 2131296350;
        public static int action = 2131296351;
        public static int action_button = 2131296363;
        public static int action_button_0 = 2131296364;
        public static int action_button_1 = 2131296365;

        public static int add_address = 2131296379;
        public static int add_address_clickable = 2131296380;
        public static int add_card_button = 2131296381;
        public static int add_card_container = 2131296382;
        public static int add_card_error_msg = 2131296383;
        public static int add_card_progress = 2131296384;
        public static int add_card_web_view = 2131296385;
        public static int add_favorite_address_btn = 2131296386;
        public static int add_feedback_clickable = 2131296387;
        public static int add_tech = 2131296388;
        public static int additional_buttons = 2131296389;
        public static int address_clickable_area = 2131296390;
        public static int address_divider = 2131296391;
        public static int address_icon = 2131296392;
        public static int address_item = 2131296393;
        public static int address_name = 2131296394;
        public static int address_name_sub = 2131296395;
        public static int address_name_sup = 2131296396;
        public static int address_placeholder = 2131296397;
        public static int address_recycler = 2131296398;
        public static int address_subtitle = 2131296399;
        public static int address_title = 2131296400;

        public static int address_view = 2131296401;
        public static int address_view_group = 2131296402;
        public static int addresses = 2131296403;
        public static int addresses_add_icon = 2131296404;
        public static int addresses_container = 2131296405;
        public static int addresses_empty = 2131296406;
        public static int addresses_swap_icon = 2131296407;
        public static int agreement_accept = 2131296411;
        public static int agreement_container = 2131296412;
        public static int agreement_image = 2131296413;
        public static int agreement_progress = 2131296414;
        public static int agreement_root = 2131296415;
        public static int agreement_share = 2131296416;
        public static int agreements_recycler = 2131296417;

        public static int all_container = 2131296422;
        public static int all_menu_container = 2131296423;

        public static int amount_selected_value_hint = 2131296426;

        public static int answers_templates_delimiter = 2131296434;
        public static int answers_templates_recycler = 2131296435;

        public static int apartment_view = 2131296438;
        public static int app_btn_layout = 2131296439;
        public static int app_dialog_0 = 2131296440;
        public static int app_dialog_1 = 2131296441;
        public static int app_dialog_2 = 2131296442;
        public static int app_dialog_3 = 2131296443;
        public static int app_dialog_msg = 2131296444;
        public static int app_dialog_title = 2131296445;

        public static int arrival_address_container = 2131296447;
        public static int arrival_address_views = 2131296448;
        public static int arrival_addresses_layout = 2131296449;
        public static int arrival_placeholder = 2131296450;
        public static int arrival_search_on_map_btn = 2131296451;
        public static int arrival_subtitle = 2131296452;
        public static int arrival_time = 2131296453;
        public static int arrival_title = 2131296454;

        public static int assigned_crew = 2131296456;
        public static int assigned_crew_number = 2131296457;

        public static int attr_clickable = 2131296459;
        public static int attr_name = 2131296460;
        public static int attr_text = 2131296461;
        public static int attr_value = 2131296462;
        public static int attrs = 2131296463;
        public static int attrs_container = 2131296464;
        public static int attrs_group = 2131296465;
        public static int attrs_hint = 2131296466;
        public static int attrs_list = 2131296467;
        public static int attrs_view_title = 2131296468;
        public static int atts_container = 2131296469;
        public static int auction_amount_minus = 2131296470;
        public static int auction_amount_plus = 2131296471;
        public static int auction_arrow = 2131296472;
        public static int auction_crew_accepted = 2131296473;
        public static int auction_crew_process_back = 2131296474;
        public static int auction_crew_rejected = 2131296475;
        public static int auction_crews_info_view = 2131296476;
        public static int auction_drivers_black_background = 2131296477;
        public static int auction_drivers_msg = 2131296478;
        public static int auction_drivers_progress = 2131296479;
        public static int auction_drivers_progress_back = 2131296480;
        public static int auction_drivers_progress_back_back = 2131296481;
        public static int auction_drivers_recycler = 2131296482;
        public static int auction_drivers_title = 2131296483;
        public static int auction_full_price = 2131296484;
        public static int auction_hammer = 2131296485;
        public static int auction_info = 2131296486;
        public static int auction_price = 2131296487;
        public static int auction_process = 2131296488;
        public static int auction_process_value = 2131296489;
        public static int auction_root = 2131296490;
        public static int auction_subtitle = 2131296491;
        public static int auction_title = 2131296492;

        public static int auth_country_select_code = 2131296493;
        public static int auth_country_select_list = 2131296494;
        public static int auth_country_select_root = 2131296495;
        public static int auth_country_select_title = 2131296496;
        public static int auth_view_button_0 = 2131296497;
        public static int auth_view_button_1 = 2131296498;
        public static int auth_view_button_2 = 2131296499;
        public static int auth_view_button_3 = 2131296500;
        public static int auth_view_button_4 = 2131296501;
        public static int auth_view_button_5 = 2131296502;
        public static int auth_view_button_6 = 2131296503;
        public static int auth_view_button_7 = 2131296504;
        public static int auth_view_button_8 = 2131296505;
        public static int auth_view_button_9 = 2131296506;
        public static int auth_view_button_bs = 2131296507;
        public static int auth_view_button_enter = 2131296508;
        public static int auth_view_button_finger = 2131296509;
        public static int auth_view_code_input = 2131296510;
        public static int auth_view_code_input_error = 2131296511;
        public static int auth_view_code_input_header = 2131296512;
        public static int auth_view_code_input_request = 2131296513;
        public static int auth_view_digit_0 = 2131296514;
        public static int auth_view_digit_1 = 2131296515;
        public static int auth_view_digit_2 = 2131296516;
        public static int auth_view_digit_3 = 2131296517;
        public static int auth_view_digit_underline_0 = 2131296518;
        public static int auth_view_digit_underline_1 = 2131296519;
        public static int auth_view_digit_underline_2 = 2131296520;
        public static int auth_view_digit_underline_3 = 2131296521;
        public static int auth_view_end_auth = 2131296522;
        public static int auth_view_keyboard_shadow = 2131296523;
        public static int auth_view_mail_confirmed_button = 2131296524;
        public static int auth_view_mail_confirmed_header = 2131296525;
        public static int auth_view_mail_confirmed_img = 2131296526;
        public static int auth_view_mail_pass_reset_button = 2131296527;
        public static int auth_view_mail_pass_reset_header = 2131296528;
        public static int auth_view_mail_pass_reset_layout = 2131296529;
        public static int auth_view_mail_pass_reset_phone = 2131296530;
        public static int auth_view_next_code_request = 2131296531;
        public static int auth_view_privacy_accept = 2131296532;
        public static int auth_view_privacy_content = 2131296533;
        public static int auth_view_start_auth = 2131296534;
        public static int auth_view_user_icon = 2131296535;
        public static int auth_view_user_login_copy = 2131296536;
        public static int auth_view_user_login_edit = 2131296537;
        public static int auth_view_user_login_header = 2131296538;
        public static int auth_view_user_login_layout = 2131296539;
        public static int auth_view_user_pass_copy = 2131296540;
        public static int auth_view_user_pass_edit = 2131296541;
        public static int auth_view_user_pass_layout = 2131296542;
        public static int auth_view_user_rating = 2131296543;
        public static int auto_search_button = 2131296550;
        public static int available_crew_color = 2131296553;
        public static int available_crew_favorite_heart = 2131296554;
        public static int available_crew_info = 2131296555;
        public static int available_crew_number = 2131296556;
        public static int available_crew_rating = 2131296557;
        public static int available_crew_rating_star = 2131296558;
        public static int available_crew_title = 2131296559;

        public static int available_crews_info_view = 2131296560;
        public static int available_crews_no_available_crews = 2131296561;
        public static int available_crews_pager_view = 2131296562;
        public static int available_crews_recycler_view = 2131296563;
        public static int available_status_view_group = 2131296564;

        public static int award_view_award = 2131296565;
        public static int award_view_cards_container = 2131296566;
        public static int b_day = 2131296568;
        public static int b_day_clear = 2131296569;
        public static int b_day_layout = 2131296570;
        public static int b_day_layout_flap = 2131296571;
        public static int back_button = 2131296572;
        public static int back_history_button = 2131296573;
        public static int back_history_button_placeholder = 2131296574;
        public static int back_to_pre_screen_button = 2131296575;
        public static int back_to_pre_screen_clickable = 2131296576;
        public static int back_to_pre_screen_image = 2131296577;
        public static int back_to_tariff = 2131296578;
        public static int background = 2131296579;
        public static int balance_list_item_content_icon = 2131296580;
        public static int balance_list_item_content_time = 2131296581;
        public static int balance_list_item_content_title = 2131296582;
        public static int balance_list_item_content_value = 2131296583;
        public static int balance_list_item_header_root = 2131296584;
        public static int balance_list_item_header_value = 2131296585;
        public static int balance_view_empty_msg = 2131296586;
        public static int balance_view_filter_chips = 2131296587;
        public static int balance_view_filter_recycler = 2131296588;
        public static int balance_view_indicator = 2131296589;
        public static int balance_view_pager = 2131296590;

        public static int barrier = 2131296596;
        public static int barrier0 = 2131296597;
        public static int barrier1 = 2131296598;
        public static int barrier_0 = 2131296599;
        public static int barrier_1 = 2131296600;
        public static int barrier_2 = 2131296601;
        public static int barrier_consumer = 2131296602;
        public static int barrier_top = 2131296603;

        public static int base_price_hint = 2131296604;

        public static int block_clickable = 2131296610;

        public static int bonus_count = 2131296613;
        public static int bonus_icon = 2131296614;
        public static int bonus_max_hint = 2131296615;
        public static int bonus_min_limit_msg = 2131296616;
        public static int bonus_min_limit_value = 2131296617;
        public static int bonus_root_view = 2131296618;
        public static int bonus_selected_value = 2131296619;
        public static int bonus_step_hint = 2131296620;
        public static int bonus_switch = 2131296621;
        public static int bonus_title = 2131296622;
        public static int bonus_view = 2131296623;
        public static int bonus_view_custom_usage = 2131296624;
        public static int bonus_view_max_usage = 2131296625;
        public static int bonuses = 2131296626;
        public static int bonuses_back = 2131296627;
        public static int bonuses_button = 2131296628;
        public static int bonuses_clickable = 2131296629;
        public static int bonuses_sup_title = 2131296630;
        public static int bonuses_title = 2131296631;

        public static int bottom_back = 2131296634;
        public static int bottom_barrier = 2131296635;
        public static int bottom_container = 2131296636;
        public static int bottom_place_holder = 2131296637;

        public static int bottom_view_container = 2131296639;
        public static int btn0_placeholder = 2131296650;
        public static int btn1_placeholder = 2131296651;
        public static int btn2_placeholder = 2131296652;
        public static int btn_switch_camera = 2131296653;
        public static int btn_switch_camera_back = 2131296654;
        public static int bundle_crews_list_pager = 2131296660;
        public static int bundle_crews_list_tabs = 2131296661;
        public static int bundle_empty = 2131296662;
        public static int bundle_load_in_progress = 2131296663;
        public static int bundle_load_in_progress_back = 2131296664;
        public static int bundle_placeholder = 2131296665;
        public static int bundle_recycler = 2131296666;
        public static int renvino_history_empty = 2131296667;
        public static int renvino_root_view = 2131296668;
        public static int renvino_view_content = 2131296669;
        public static int renvino_wait_progress = 2131296670;
        public static int renvino_white_flap = 2131296671;

        public static int bus_marker_icon = 2131296672;
        public static int bus_marker_number = 2131296673;

        public static int button_text = 2131296679;
        public static int buttons_container = 2131296680;
        public static int buttons_divider = 2131296681;
    }
}
