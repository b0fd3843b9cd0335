package com.pririto.robotctl;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 0x7f050019;
        public static int accent_dark = 0x7f05001a;
        public static int blue_100 = 0x7f050023;
        public static int blue_900 = 0x7f050024;
        public static int brand_color = 0x7f050025;
        public static int danger = 0x7f050034;
        public static int heading = 0x7f050063;
        public static int hm_bg = 0x7f050066;
        public static int hm_border = 0x7f050067;
        public static int hm_surface = 0x7f050068;
        public static int hm_text = 0x7f050069;
        public static int muted = 0x7f0502f8;
        public static int ok = 0x7f0502fb;
        public static int surface_alt = 0x7f05030a;
        public static int terminal_bg = 0x7f050311;
        public static int warn = 0x7f050314;
        public static int white = 0x7f050315;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_card = 0x7f07007d;
        public static int dot = 0x7f07008b;
        public static int ic_bluetooth = 0x7f07008d;
        public static int ic_book = 0x7f07008e;
        public static int ic_brand = 0x7f07008f;
        public static int ic_home = 0x7f070098;
        public static int ic_launcher_foreground = 0x7f07009a;
        public static int ic_mic = 0x7f07009e;
        public static int ic_news = 0x7f0700a3;
        public static int ic_poses = 0x7f0700a4;
        public static int ic_settings = 0x7f0700a6;
        public static int ic_shop = 0x7f0700a7;
        public static int ic_stat_brand = 0x7f0700a8;
        public static int ic_tune = 0x7f0700a9;
        public static int ic_update = 0x7f0700aa;
        public static int splash_background = 0x7f0700f4;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class id {
        private id() {}

        public static int ad_container = 0x7f080046;
        public static int anim_duration = 0x7f08004d;
        public static int anim_info = 0x7f08004e;
        public static int anim_joint = 0x7f08004f;
        public static int anim_loop = 0x7f080050;
        public static int anim_name = 0x7f080051;
        public static int anim_nudge = 0x7f080052;
        public static int anim_sliders = 0x7f080053;
        public static int anim_status = 0x7f080054;
        public static int anim_steps = 0x7f080055;
        public static int boards = 0x7f080067;
        public static int boot_baud = 0x7f080068;
        public static int bt_baud = 0x7f08006e;
        public static int bt_rx = 0x7f08006f;
        public static int bt_tx = 0x7f080070;
        public static int btn_add_joint = 0x7f080071;
        public static int btn_add_phrase = 0x7f080072;
        public static int btn_anim_add = 0x7f080073;
        public static int btn_anim_back = 0x7f080074;
        public static int btn_anim_delete = 0x7f080075;
        public static int btn_anim_library = 0x7f080076;
        public static int btn_anim_play = 0x7f080077;
        public static int btn_anim_save = 0x7f080078;
        public static int btn_anim_stand = 0x7f080079;
        public static int btn_anim_stop = 0x7f08007a;
        public static int btn_animate = 0x7f08007b;
        public static int btn_bt_settings = 0x7f08007c;
        public static int btn_capture = 0x7f08007d;
        public static int btn_car_back = 0x7f08007e;
        public static int btn_car_bind = 0x7f08007f;
        public static int btn_car_flash = 0x7f080080;
        public static int btn_car_logs = 0x7f080081;
        public static int btn_car_pinout = 0x7f080082;
        public static int btn_car_reconnect = 0x7f080083;
        public static int btn_car_repair = 0x7f080084;
        public static int btn_car_stop = 0x7f080085;
        public static int btn_center = 0x7f080086;
        public static int btn_config = 0x7f080087;
        public static int btn_copy = 0x7f080088;
        public static int btn_disconnect = 0x7f080089;
        public static int btn_drawer = 0x7f08008a;
        public static int btn_export = 0x7f08008b;
        public static int btn_firmware = 0x7f08008c;
        public static int btn_flash = 0x7f08008d;
        public static int btn_flash_example = 0x7f08008e;
        public static int btn_flash_usb = 0x7f08008f;
        public static int btn_home = 0x7f080090;
        public static int btn_import = 0x7f080091;
        public static int btn_key_delete = 0x7f080092;
        public static int btn_key_update = 0x7f080093;
        public static int btn_mic = 0x7f080094;
        public static int btn_new_clip = 0x7f080095;
        public static int btn_pinout = 0x7f080096;
        public static int btn_pinout_back = 0x7f080097;
        public static int btn_pinout_copy = 0x7f080098;
        public static int btn_pinout_share = 0x7f080099;
        public static int btn_protocol = 0x7f08009a;
        public static int btn_quad_anim = 0x7f08009b;
        public static int btn_quad_back = 0x7f08009c;
        public static int btn_quad_baldir = 0x7f08009d;
        public static int btn_quad_bind = 0x7f08009e;
        public static int btn_quad_flash = 0x7f08009f;
        public static int btn_quad_legtest = 0x7f0800a0;
        public static int btn_quad_logs = 0x7f0800a1;
        public static int btn_quad_pinout = 0x7f0800a2;
        public static int btn_quad_reconnect = 0x7f0800a3;
        public static int btn_quad_repair = 0x7f0800a4;
        public static int btn_quad_stop = 0x7f0800a5;
        public static int btn_query = 0x7f0800a6;
        public static int btn_refresh = 0x7f0800a7;
        public static int btn_relax = 0x7f0800a8;
        public static int btn_restore = 0x7f0800a9;
        public static int btn_resync = 0x7f0800aa;
        public static int btn_save = 0x7f0800ab;
        public static int btn_save_pose = 0x7f0800ac;
        public static int btn_share = 0x7f0800ad;
        public static int btn_shop_retry = 0x7f0800ae;
        public static int btn_starter_custom = 0x7f0800af;
        public static int btn_starter_rm16 = 0x7f0800b0;
        public static int btn_starter_rm17 = 0x7f0800b1;
        public static int btn_stop = 0x7f0800b2;
        public static int btn_stop_play = 0x7f0800b3;
        public static int btn_test = 0x7f0800b4;
        public static int btn_update = 0x7f0800b5;
        public static int btn_usb_refresh = 0x7f0800b6;
        public static int btn_wiring = 0x7f0800b7;
        public static int cal_hint = 0x7f0800ba;
        public static int cal_invert = 0x7f0800bb;
        public static int cal_minus = 0x7f0800bc;
        public static int cal_plus = 0x7f0800bd;
        public static int cal_set_center = 0x7f0800be;
        public static int cal_set_max = 0x7f0800bf;
        public static int cal_set_min = 0x7f0800c0;
        public static int cal_slider = 0x7f0800c1;
        public static int cal_summary = 0x7f0800c2;
        public static int cal_sweep = 0x7f0800c3;
        public static int cal_title = 0x7f0800c4;
        public static int cal_value = 0x7f0800c5;
        public static int car_cmd = 0x7f0800c8;
        public static int car_last = 0x7f0800c9;
        public static int car_progress = 0x7f0800ca;
        public static int car_speed = 0x7f0800cb;
        public static int car_status = 0x7f0800cc;
        public static int card_car = 0x7f0800cd;
        public static int card_humanoid = 0x7f0800ce;
        public static int card_quad = 0x7f0800cf;
        public static int channel_rows = 0x7f0800d9;
        public static int clip_list = 0x7f0800e0;
        public static int config_text = 0x7f0800e6;
        public static int container = 0x7f0800e9;
        public static int device_empty = 0x7f080102;
        public static int device_list = 0x7f080103;
        public static int devices = 0x7f080104;
        public static int drawer = 0x7f080115;
        public static int drawer_about = 0x7f080116;
        public static int drawer_account = 0x7f080117;
        public static int drawer_flash = 0x7f080118;
        public static int drawer_protocol = 0x7f080119;
        public static int drawer_remove_ads = 0x7f08011a;
        public static int drawer_robot = 0x7f08011b;
        public static int drawer_site = 0x7f08011c;
        public static int drawer_sync = 0x7f08011d;
        public static int drawer_wiring = 0x7f08011e;
        public static int empty = 0x7f080129;
        public static int ex_board = 0x7f08012f;
        public static int ex_code = 0x7f080130;
        public static int ex_log = 0x7f080131;
        public static int ex_progress = 0x7f080132;
        public static int ex_summary = 0x7f080133;
        public static int ex_title = 0x7f080134;
        public static int ex_wiring = 0x7f080135;
        public static int example_list = 0x7f080136;
        public static int fw_info = 0x7f08014b;
        public static int header = 0x7f080154;
        public static int heard = 0x7f080156;
        public static int hello_text = 0x7f080157;
        public static int home_container = 0x7f08015c;
        public static int home_version = 0x7f08015d;
        public static int intent = 0x7f08016a;
        public static int joints = 0x7f080170;
        public static int joystick_left = 0x7f080171;
        public static int joystick_right = 0x7f080172;
        public static int label = 0x7f080175;
        public static int lang = 0x7f080177;
        public static int last_line = 0x7f080178;
        public static int link_info = 0x7f080180;
        public static int log = 0x7f080183;
        public static int main_nav = 0x7f080185;
        public static int nav = 0x7f0801c1;
        public static int nav_connect = 0x7f0801c2;
        public static int nav_control = 0x7f0801c3;
        public static int nav_drawer = 0x7f0801c4;
        public static int nav_poses = 0x7f0801c5;
        public static int nav_setup = 0x7f0801c6;
        public static int nav_voice = 0x7f0801c7;
        public static int news_empty = 0x7f0801d2;
        public static int news_list = 0x7f0801d3;
        public static int partial = 0x7f0801f6;
        public static int phrase_list = 0x7f0801fc;
        public static int pinout_code = 0x7f0801fe;
        public static int pinout_text = 0x7f0801ff;
        public static int pinout_title = 0x7f080200;
        public static int playback_box = 0x7f080201;
        public static int playback_progress = 0x7f080202;
        public static int playback_text = 0x7f080203;
        public static int pose_list = 0x7f080205;
        public static int profile_name = 0x7f080209;
        public static int progress = 0x7f08020a;
        public static int quad_cmd = 0x7f08020d;
        public static int quad_last = 0x7f08020e;
        public static int quad_progress = 0x7f08020f;
        public static int quad_speed = 0x7f080210;
        public static int quad_speed_text = 0x7f080211;
        public static int quad_status = 0x7f080212;
        public static int shell_title = 0x7f080237;
        public static int shop_error = 0x7f080238;
        public static int shop_error_text = 0x7f080239;
        public static int shop_progress = 0x7f08023a;
        public static int slider = 0x7f080243;
        public static int speed = 0x7f08024b;
        public static int speed_1 = 0x7f08024c;
        public static int speed_2 = 0x7f08024d;
        public static int speed_group = 0x7f08024e;
        public static int speed_half = 0x7f08024f;
        public static int speed_label = 0x7f080250;
        public static int speed_text = 0x7f080251;
        public static int status_bar = 0x7f080262;
        public static int status_dot = 0x7f080263;
        public static int status_text = 0x7f080264;
        public static int step = 0x7f080265;
        public static int sw_anim_loop = 0x7f08026b;
        public static int sw_balance = 0x7f08026c;
        public static int sw_loop = 0x7f08026d;
        public static int sw_mirror = 0x7f08026e;
        public static int sw_offline = 0x7f08026f;
        public static int sw_reconnect = 0x7f080270;
        public static int sw_tts = 0x7f080271;
        public static int tab_examples = 0x7f080273;
        public static int tab_home = 0x7f080274;
        public static int tab_news = 0x7f080275;
        public static int tab_shop = 0x7f080276;
        public static int tab_updates = 0x7f080277;
        public static int timeline = 0x7f080296;
        public static int update_status = 0x7f0802ad;
        public static int usb_empty = 0x7f0802ae;
        public static int usb_list = 0x7f0802af;
        public static int value = 0x7f0802b1;
        public static int version = 0x7f0802b2;
        public static int voice_status = 0x7f0802bc;
        public static int web_holder = 0x7f0802bd;
        public static int wiring_text = 0x7f0802bf;
    }

    public static final class layout {
        private layout() {}

        public static int activity_animation = 0x7f0b001c;
        public static int activity_car = 0x7f0b001d;
        public static int activity_example = 0x7f0b001e;
        public static int activity_flash = 0x7f0b001f;
        public static int activity_home = 0x7f0b0020;
        public static int activity_main = 0x7f0b0021;
        public static int activity_pinout = 0x7f0b0022;
        public static int activity_quad = 0x7f0b0023;
        public static int activity_quad_anim = 0x7f0b0024;
        public static int activity_wiring = 0x7f0b0025;
        public static int dialog_calibration = 0x7f0b0036;
        public static int fragment_connect = 0x7f0b0037;
        public static int fragment_control = 0x7f0b0038;
        public static int fragment_examples = 0x7f0b0039;
        public static int fragment_home = 0x7f0b003a;
        public static int fragment_news = 0x7f0b003b;
        public static int fragment_poses = 0x7f0b003c;
        public static int fragment_setup = 0x7f0b003d;
        public static int fragment_shop = 0x7f0b003e;
        public static int fragment_updates = 0x7f0b003f;
        public static int fragment_voice = 0x7f0b0040;
        public static int item_header = 0x7f0b0043;
        public static int item_joint = 0x7f0b0044;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav = 0x7f0d0000;
        public static int drawer = 0x7f0d0001;
        public static int main_nav = 0x7f0d0002;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f11000b;
        public static int SplashTheme = 0x7f110194;
        public static int TextAppearance_Robot_Section = 0x7f11020a;
        public static int Widget_Robot_BigButton = 0x7f110468;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
        public static int tab_connect = 0x7f1000a7;
        public static int tab_control = 0x7f1000a8;
        public static int tab_poses = 0x7f1000a9;
        public static int tab_setup = 0x7f1000aa;
        public static int tab_voice = 0x7f1000ab;
        public static int voice_help = 0x7f1000ac;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f130000;
    }
}
