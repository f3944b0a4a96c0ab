package com.privilin.hmcp;

public final class R {
    private R() {
    }

    public static final class color {

        public static final int privilin_hmcp_black = 0x7f050068;
        public static final int privilin_hmcp_black75 = 0x7f050069;
        public static final int privilin_hmcp_black_alpha_10 = 0x7f05006a;
        public static final int privilin_hmcp_black_alpha_60 = 0x7f05006b;
        public static final int privilin_hmcp_black_alpha_90 = 0x7f05006c;
        public static final int privilin_hmcp_black_light = 0x7f05006d;
        public static final int privilin_hmcp_black_pw_bg = 0x7f05006e;
        public static final int privilin_hmcp_button_mapping_background = 0x7f05006f;
        public static final int privilin_hmcp_gray = 0x7f050070;
        public static final int privilin_hmcp_panel_black = 0x7f050071;
        public static final int privilin_hmcp_red = 0x7f050072;
        public static final int privilin_hmcp_red33 = 0x7f050073;
        public static final int privilin_hmcp_retry_text = 0x7f050074;
        public static final int privilin_hmcp_settings_bg = 0x7f050075;
        public static final int privilin_hmcp_tips_view_bg_translate = 0x7f050076;
        public static final int privilin_hmcp_translate = 0x7f050077;
        public static final int privilin_hmcp_transparent = 0x7f050078;
        public static final int privilin_hmcp_transparent_75 = 0x7f050079;
        public static final int privilin_hmcp_transparent_dark = 0x7f05007a;
        public static final int privilin_hmcp_white = 0x7f05007b;
        public static final int privilin_hmcp_white_30 = 0x7f05007c;
        public static final int privilin_hmcp_white_75 = 0x7f05007d;
        public static final int privilin_hmcp_white_alpha_40 = 0x7f05007e;
        public static final int privilin_hmcp_white_alpha_60 = 0x7f05007f;
        public static final int privilin_hmcp_white_ff = 0x7f050080;
        public static final int privilin_hmcp_whited8 = 0x7f050081;

        private color() {
        }
    }

    public static final class dimen {

        public static final int privilin_hmcp_common_0_5dp = 0x7f06047a;
        public static final int privilin_hmcp_common_103dp = 0x7f06047b;
        public static final int privilin_hmcp_common_107dp = 0x7f06047c;
        public static final int privilin_hmcp_common_10dp = 0x7f06047d;
        public static final int privilin_hmcp_common_112dp = 0x7f06047e;
        public static final int privilin_hmcp_common_126dp = 0x7f06047f;
        public static final int privilin_hmcp_common_128_5dp = 0x7f060480;
        public static final int privilin_hmcp_common_12dp = 0x7f060481;
        public static final int privilin_hmcp_common_13dp = 0x7f060482;
        public static final int privilin_hmcp_common_14dp = 0x7f060483;
        public static final int privilin_hmcp_common_15dp = 0x7f060484;
        public static final int privilin_hmcp_common_162dp = 0x7f060485;
        public static final int privilin_hmcp_common_173dp = 0x7f060486;
        public static final int privilin_hmcp_common_17dp = 0x7f060487;
        public static final int privilin_hmcp_common_180dp = 0x7f060488;
        public static final int privilin_hmcp_common_182dp = 0x7f060489;
        public static final int privilin_hmcp_common_18dp = 0x7f06048a;
        public static final int privilin_hmcp_common_203dp = 0x7f06048b;
        public static final int privilin_hmcp_common_20dp = 0x7f06048c;
        public static final int privilin_hmcp_common_21dp = 0x7f06048d;
        public static final int privilin_hmcp_common_22dp = 0x7f06048e;
        public static final int privilin_hmcp_common_23dp = 0x7f06048f;
        public static final int privilin_hmcp_common_249dp = 0x7f060490;
        public static final int privilin_hmcp_common_25dp = 0x7f060491;
        public static final int privilin_hmcp_common_260dp = 0x7f060492;
        public static final int privilin_hmcp_common_268dp = 0x7f060493;
        public static final int privilin_hmcp_common_270dp = 0x7f060494;
        public static final int privilin_hmcp_common_2dp = 0x7f060495;
        public static final int privilin_hmcp_common_305dp = 0x7f060496;
        public static final int privilin_hmcp_common_30dp = 0x7f060497;
        public static final int privilin_hmcp_common_320dp = 0x7f060498;
        public static final int privilin_hmcp_common_347dp = 0x7f060499;
        public static final int privilin_hmcp_common_34dp = 0x7f06049a;
        public static final int privilin_hmcp_common_350dp = 0x7f06049b;
        public static final int privilin_hmcp_common_35dp = 0x7f06049c;
        public static final int privilin_hmcp_common_36dp = 0x7f06049d;
        public static final int privilin_hmcp_common_38dp = 0x7f06049e;
        public static final int privilin_hmcp_common_39dp = 0x7f06049f;
        public static final int privilin_hmcp_common_40dp = 0x7f0604a0;
        public static final int privilin_hmcp_common_44dp = 0x7f0604a1;
        public static final int privilin_hmcp_common_45dp = 0x7f0604a2;
        public static final int privilin_hmcp_common_48dp = 0x7f0604a3;
        public static final int privilin_hmcp_common_49dp = 0x7f0604a4;
        public static final int privilin_hmcp_common_4dp = 0x7f0604a5;
        public static final int privilin_hmcp_common_50dp = 0x7f0604a6;
        public static final int privilin_hmcp_common_56dp = 0x7f0604a7;
        public static final int privilin_hmcp_common_60dp = 0x7f0604a8;
        public static final int privilin_hmcp_common_65dp = 0x7f0604a9;
        public static final int privilin_hmcp_common_6dp = 0x7f0604aa;
        public static final int privilin_hmcp_common_7dp = 0x7f0604ab;
        public static final int privilin_hmcp_common_80dp = 0x7f0604ac;
        public static final int privilin_hmcp_common_8dp = 0x7f0604ad;
        public static final int privilin_hmcp_common_92dp = 0x7f0604ae;
        public static final int privilin_hmcp_common_95dp = 0x7f0604af;
        public static final int privilin_hmcp_common_9dp = 0x7f0604b0;
        public static final int privilin_hmcp_popwindow_height = 0x7f0604b1;
        public static final int privilin_hmcp_popwindow_height_lower = 0x7f0604b2;
        public static final int privilin_hmcp_popwindow_width = 0x7f0604b3;
        public static final int privilin_hmcp_popwindow_width_portrait = 0x7f0604b4;
        public static final int privilin_hmcp_radius_10px = 0x7f0604b5;
        public static final int privilin_hmcp_radius_16px = 0x7f0604b6;
        public static final int privilin_hmcp_soft_key_height = 0x7f0604b7;
        public static final int privilin_hmcp_soft_key_padding = 0x7f0604b8;
        public static final int privilin_hmcp_soft_key_width = 0x7f0604b9;
        public static final int privilin_hmcp_text_size_10sp = 0x7f0604ba;
        public static final int privilin_hmcp_text_size_12sp = 0x7f0604bb;
        public static final int privilin_hmcp_text_size_13sp = 0x7f0604bc;
        public static final int privilin_hmcp_text_size_14sp = 0x7f0604bd;
        public static final int privilin_hmcp_text_size_16sp = 0x7f0604be;
        public static final int privilin_hmcp_text_size_18sp = 0x7f0604bf;
        public static final int privilin_hmcp_text_size_20sp = 0x7f0604c0;
        public static final int privilin_hmcp_text_size_22sp = 0x7f0604c1;
        public static final int privilin_hmcp_text_size_24sp = 0x7f0604c2;
        public static final int privilin_hmcp_text_size_26sp = 0x7f0604c3;
        public static final int privilin_hmcp_toast_height = 0x7f0604c4;
        public static final int privilin_hmcp_toast_margin_top = 0x7f0604c5;

        private dimen() {
        }
    }

    public static final class string {

        public static final int Error_000001 = 0x7f0f0001;
        public static final int Error_000002 = 0x7f0f0002;
        public static final int Error_000003 = 0x7f0f0003;
        public static final int Error_000004 = 0x7f0f0004;
        public static final int privilin_hmcp_N_A = 0x7f0f0052;
        public static final int privilin_hmcp_SDK_parse_error = 0x7f0f0053;
        public static final int privilin_hmcp_a_cache = 0x7f0f0054;
        public static final int privilin_hmcp_back = 0x7f0f0055;
        public static final int privilin_hmcp_board_type_i_ii = 0x7f0f0056;
        public static final int privilin_hmcp_board_type_iii = 0x7f0f0057;
        public static final int privilin_hmcp_cancel = 0x7f0f0058;
        public static final int privilin_hmcp_china_mobile = 0x7f0f0059;
        public static final int privilin_hmcp_china_telecom = 0x7f0f005a;
        public static final int privilin_hmcp_china_unicom = 0x7f0f005b;
        public static final int privilin_hmcp_choose_resolution = 0x7f0f005c;
        public static final int privilin_hmcp_cid_error = 0x7f0f005d;
        public static final int privilin_hmcp_clean_alert_message = 0x7f0f005e;
        public static final int privilin_hmcp_clean_alert_ng = 0x7f0f005f;
        public static final int privilin_hmcp_clean_alert_ok = 0x7f0f0060;
        public static final int privilin_hmcp_clean_alert_title = 0x7f0f0061;
        public static final int privilin_hmcp_close = 0x7f0f0062;
        public static final int privilin_hmcp_confirm = 0x7f0f0063;
        public static final int privilin_hmcp_continue_play = 0x7f0f0064;
        public static final int privilin_hmcp_countly_error = 0x7f0f0065;
        public static final int privilin_hmcp_did_error = 0x7f0f0066;
        public static final int privilin_hmcp_duration = 0x7f0f0067;
        public static final int privilin_hmcp_errorMsg_null = 0x7f0f0068;
        public static final int privilin_hmcp_error_prompt = 0x7f0f0069;
        public static final int privilin_hmcp_exit = 0x7f0f006a;
        public static final int privilin_hmcp_exit_message = 0x7f0f006b;
        public static final int privilin_hmcp_exit_play = 0x7f0f006c;
        public static final int privilin_hmcp_fps = 0x7f0f006d;
        public static final int privilin_hmcp_frame_delay = 0x7f0f006e;
        public static final int privilin_hmcp_home = 0x7f0f006f;
        public static final int privilin_hmcp_hour = 0x7f0f0070;
        public static final int privilin_hmcp_instance_error = 0x7f0f0071;
        public static final int privilin_hmcp_key_control = 0x7f0f0072;
        public static final int privilin_hmcp_loading = 0x7f0f0073;
        public static final int privilin_hmcp_menu = 0x7f0f0074;
        public static final int privilin_hmcp_min = 0x7f0f0075;
        public static final int privilin_hmcp_net_error = 0x7f0f0076;
        public static final int privilin_hmcp_net_timeout = 0x7f0f0077;
        public static final int privilin_hmcp_network_no_data = 0x7f0f0078;
        public static final int privilin_hmcp_network_unavailable_prompt = 0x7f0f0079;
        public static final int privilin_hmcp_parse_error = 0x7f0f007a;
        public static final int privilin_hmcp_recent = 0x7f0f007b;
        public static final int privilin_hmcp_refresh_stoken_over_max = 0x7f0f007c;
        public static final int privilin_hmcp_retry = 0x7f0f007d;
        public static final int privilin_hmcp_saas_ws_error = 0x7f0f007e;
        public static final int privilin_hmcp_sample = 0x7f0f007f;
        public static final int privilin_hmcp_scene_apply_cloud_instance = 0x7f0f0080;
        public static final int privilin_hmcp_scene_apply_cloud_instance_fail = 0x7f0f0081;
        public static final int privilin_hmcp_scene_complete_play_titles = 0x7f0f0082;
        public static final int privilin_hmcp_scene_cred = 0x7f0f0083;
        public static final int privilin_hmcp_scene_crst = 0x7f0f0084;
        public static final int privilin_hmcp_scene_crtp = 0x7f0f0085;
        public static final int privilin_hmcp_scene_cur_id = 0x7f0f0086;
        public static final int privilin_hmcp_scene_cur_rate = 0x7f0f0087;
        public static final int privilin_hmcp_scene_delay_less_minimum = 0x7f0f0088;
        public static final int privilin_hmcp_scene_des = 0x7f0f0089;
        public static final int privilin_hmcp_scene_done = 0x7f0f008a;
        public static final int privilin_hmcp_scene_exchange_control_fail = 0x7f0f008b;
        public static final int privilin_hmcp_scene_exchange_control_other_error = 0x7f0f008c;
        public static final int privilin_hmcp_scene_exchange_control_restore_fail = 0x7f0f008d;
        public static final int privilin_hmcp_scene_exchange_control_restore_success = 0x7f0f008e;
        public static final int privilin_hmcp_scene_exchange_control_success = 0x7f0f008f;
        public static final int privilin_hmcp_scene_extra_info = 0x7f0f0090;
        public static final int privilin_hmcp_scene_extra_info_current_iswifi = 0x7f0f0091;
        public static final int privilin_hmcp_scene_extra_info_speed = 0x7f0f0092;
        public static final int privilin_hmcp_scene_first_frame_arrival = 0x7f0f0093;
        public static final int privilin_hmcp_scene_game_restart = 0x7f0f0094;
        public static final int privilin_hmcp_scene_id = 0x7f0f0095;
        public static final int privilin_hmcp_scene_instance_err = 0x7f0f0096;
        public static final int privilin_hmcp_scene_interval = 0x7f0f0097;
        public static final int privilin_hmcp_scene_mait = 0x7f0f0098;
        public static final int privilin_hmcp_scene_method = 0x7f0f0099;
        public static final int privilin_hmcp_scene_minimum = 0x7f0f009a;
        public static final int privilin_hmcp_scene_multi_inst = 0x7f0f009b;
        public static final int privilin_hmcp_scene_need_wait = 0x7f0f009c;
        public static final int privilin_hmcp_scene_network_cuts = 0x7f0f009d;
        public static final int privilin_hmcp_scene_network_off = 0x7f0f009e;
        public static final int privilin_hmcp_scene_no_operation = 0x7f0f009f;
        public static final int privilin_hmcp_scene_open_api_release_instance = 0x7f0f00a0;
        public static final int privilin_hmcp_scene_play = 0x7f0f00a1;
        public static final int privilin_hmcp_scene_progress = 0x7f0f00a2;
        public static final int privilin_hmcp_scene_reason = 0x7f0f00a3;
        public static final int privilin_hmcp_scene_request_err = 0x7f0f00a4;
        public static final int privilin_hmcp_scene_result = 0x7f0f00a5;
        public static final int privilin_hmcp_scene_soon = 0x7f0f00a6;
        public static final int privilin_hmcp_scene_source = 0x7f0f00a7;
        public static final int privilin_hmcp_scene_speed_test_completed = 0x7f0f00a8;
        public static final int privilin_hmcp_scene_speed_test_start = 0x7f0f00a9;
        public static final int privilin_hmcp_scene_start = 0x7f0f00aa;
        public static final int privilin_hmcp_scene_start_less_minimum = 0x7f0f00ab;
        public static final int privilin_hmcp_scene_start_playing_titles = 0x7f0f00ac;
        public static final int privilin_hmcp_scene_start_wait = 0x7f0f00ad;
        public static final int privilin_hmcp_scene_stop = 0x7f0f00ae;
        public static final int privilin_hmcp_scene_time_limit = 0x7f0f00af;
        public static final int privilin_hmcp_scene_timeout = 0x7f0f00b0;
        public static final int privilin_hmcp_scene_token_expire = 0x7f0f00b1;
        public static final int privilin_hmcp_scene_usb_mouse_change = 0x7f0f00b2;
        public static final int privilin_hmcp_scene_usb_mouse_operation_mode = 0x7f0f00b3;
        public static final int privilin_hmcp_scene_usb_mouse_sensitivity = 0x7f0f00b4;
        public static final int privilin_hmcp_scene_wait = 0x7f0f00b5;
        public static final int privilin_hmcp_second = 0x7f0f00b6;
        public static final int privilin_hmcp_set_mouse_move_step = 0x7f0f00b7;
        public static final int privilin_hmcp_settings = 0x7f0f00b8;
        public static final int privilin_hmcp_show_info = 0x7f0f00b9;
        public static final int privilin_hmcp_show_key_map = 0x7f0f00ba;
        public static final int privilin_hmcp_toggle_player = 0x7f0f00bb;
        public static final int privilin_hmcp_toggle_ratio = 0x7f0f00bc;
        public static final int privilin_hmcp_toggle_render = 0x7f0f00bd;
        public static final int privilin_hmcp_tracks = 0x7f0f00be;
        public static final int privilin_hmcp_v_cache = 0x7f0f00bf;
        public static final int privilin_hmcp_vdec = 0x7f0f00c0;
        public static final int privilin_hmcp_videoCachedPackets = 0x7f0f00c1;
        public static final int privilin_hmcp_videoDecodeFramesPerSecond = 0x7f0f00c2;
        public static final int privilin_hmcp_videoDecoder = 0x7f0f00c3;
        public static final int privilin_hmcp_videoOutputFramesPerSecond = 0x7f0f00c4;
        public static final int privilin_hmcp_videoSarDen = 0x7f0f00c5;
        public static final int privilin_hmcp_videoSarNum = 0x7f0f00c6;
        public static final int pin_code_error = 0x7f0f0117;
        public static final int steam_type_not_match = 0x7f0f0131;

        private string() {
        }
    }

    public static final class style {

        public static final int privilin_hmcp_dialog_style = 0x7f1002c1;
        public static final int privilin_hmcp_video_dialog = 0x7f1002c2;

        private style() {
        }
    }

}
