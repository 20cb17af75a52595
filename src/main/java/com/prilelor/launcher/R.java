package com.prilelor.launcher;

/**
 * Resource definition stubs
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 0x7f050019;
        public static int accent_dark = 0x7f05001a;
        public static int accent_dim = 0x7f05001b;
        public static int accent_hover = 0x7f05001c;
        public static int bg_card = 0x7f050025;
        public static int bg_card_dark = 0x7f050026;
        public static int bg_card_light = 0x7f050027;
        public static int bg_dark = 0x7f050028;
        public static int bg_dark_dark = 0x7f050029;
        public static int bg_dark_light = 0x7f05002a;
        public static int bg_deep = 0x7f05002b;
        public static int bg_deep_dark = 0x7f05002c;
        public static int bg_deep_light = 0x7f05002d;
        public static int bg_hover = 0x7f05002e;
        public static int bg_hover_dark = 0x7f05002f;
        public static int bg_hover_light = 0x7f050030;
        public static int bg_input = 0x7f050031;
        public static int bg_input_dark = 0x7f050032;
        public static int bg_input_light = 0x7f050033;
        public static int blue = 0x7f050034;
        public static int border = 0x7f050035;
        public static int border_dark = 0x7f050036;
        public static int border_light = 0x7f050037;
        public static int border_light_dark = 0x7f050038;
        public static int border_light_light = 0x7f050039;
        public static int border_lighter_light = 0x7f05003a;
        public static int bottom_nav_color = 0x7f05003b;
        public static int danger = 0x7f05004a;
        public static int navigation_bar = 0x7f050306;
        public static int navigation_bar_dark = 0x7f050307;
        public static int navigation_bar_light = 0x7f050308;
        public static int on_primary = 0x7f05030b;
        public static int on_primary_dark = 0x7f05030c;
        public static int on_primary_light = 0x7f05030d;
        public static int primary = 0x7f05030f;
        public static int primary_container = 0x7f050310;
        public static int primary_dark = 0x7f050311;
        public static int purple = 0x7f05031a;
        public static int status_bar = 0x7f050321;
        public static int status_bar_dark = 0x7f050322;
        public static int status_bar_light = 0x7f050323;
        public static int text_muted = 0x7f05032a;
        public static int text_muted_dark = 0x7f05032b;
        public static int text_muted_light = 0x7f05032c;
        public static int text_primary = 0x7f05032d;
        public static int text_primary_dark = 0x7f05032e;
        public static int text_primary_light = 0x7f05032f;
        public static int text_secondary = 0x7f050330;
        public static int text_secondary_dark = 0x7f050331;
        public static int text_secondary_light = 0x7f050332;
        public static int warn = 0x7f050335;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_button_danger = 0x7f070079;
        public static int bg_button_primary = 0x7f07007a;
        public static int bg_button_secondary = 0x7f07007b;
        public static int bg_card = 0x7f07007c;
        public static int bg_hero = 0x7f07007d;
        public static int bg_input = 0x7f07007e;
        public static int bg_launcher_icon = 0x7f07007f;
        public static int bg_nav_item = 0x7f070080;
        public static int bg_stat_card = 0x7f070081;
        public static int bg_terminal = 0x7f070082;
        public static int bg_touch_button = 0x7f070083;
        public static int bg_touch_button_accent = 0x7f070084;
        public static int bg_touch_button_rect = 0x7f070085;
        public static int ic_download = 0x7f07009d;
        public static int ic_home = 0x7f07009e;
        public static int ic_launcher_foreground = 0x7f0700a0;
        public static int ic_log = 0x7f0700a1;
        public static int ic_settings = 0x7f0700aa;
        public static int ic_user = 0x7f0700ab;
        public static int nav_header_bg = 0x7f0700e6;
    }

    public static final class id {
        private id() {}
        public static int accountCard = 0x7f080030;
        public static int accountName = 0x7f080031;
        public static int accountType = 0x7f080032;
        public static int addOfflineBtn = 0x7f08004a;
        public static int attackBtn = 0x7f080058;
        public static int bottomNav = 0x7f080064;
        public static int cancelBtn = 0x7f08006c;
        public static int clearBtn = 0x7f08007b;
        public static int container = 0x7f080085;
        public static int debugText = 0x7f080093;
        public static int deleteBtn = 0x7f080098;
        public static int detectJavaBtn = 0x7f0800a0;
        public static int downloadJavaBtn = 0x7f0800a9;
        public static int drawerLayout = 0x7f0800b2;
        public static int drawer_account = 0x7f0800b3;
        public static int drawer_home = 0x7f0800b4;
        public static int drawer_log = 0x7f0800b5;
        public static int drawer_settings = 0x7f0800b6;
        public static int drawer_versions = 0x7f0800b7;
        public static int emptyText = 0x7f0800c2;
        public static int escBtn = 0x7f0800c7;
        public static int installNewBtn = 0x7f0800f6;
        public static int installProgress = 0x7f0800f7;
        public static int installStatus = 0x7f0800f8;
        public static int javaArgsEdit = 0x7f0800fe;
        public static int javaCard = 0x7f0800ff;
        public static int javaDownloadInfo = 0x7f080100;
        public static int javaDownloadProgress = 0x7f080101;
        public static int javaDownloadStatus = 0x7f080102;
        public static int javaInfo = 0x7f080103;
        public static int javaPathEdit = 0x7f080104;
        public static int jumpBtn = 0x7f080105;
        public static int keyboardBtn = 0x7f080108;
        public static int launchBtn = 0x7f08010a;
        public static int logText = 0x7f080115;
        public static int maxMemSlider = 0x7f080131;
        public static int maxMemValue = 0x7f080132;
        public static int microsoftLoginBtn = 0x7f080134;
        public static int mousePad = 0x7f08013e;
        public static int navLogo = 0x7f080157;
        public static int navSub = 0x7f080158;
        public static int navVer = 0x7f080159;
        public static int navView = 0x7f08015a;
        public static int nav_account = 0x7f08015b;
        public static int nav_home = 0x7f08015c;
        public static int nav_log = 0x7f08015d;
        public static int nav_settings = 0x7f08015e;
        public static int nav_versions = 0x7f08015f;
        public static int progressBar = 0x7f080199;
        public static int recyclerView = 0x7f08019f;
        public static int refreshBtn = 0x7f0801a1;
        public static int rightClickBtn = 0x7f0801a5;
        public static int runningStatus = 0x7f0801ac;
        public static int saveBtn = 0x7f0801ad;
        public static int scrollView = 0x7f0801b6;
        public static int searchEdit = 0x7f0801b8;
        public static int sourceSpinner = 0x7f0801d6;
        public static int statAccount = 0x7f0801e9;
        public static int statJava = 0x7f0801ea;
        public static int statSource = 0x7f0801eb;
        public static int statVersions = 0x7f0801ec;
        public static int themeSpinner = 0x7f080213;
        public static int title = 0x7f080215;
        public static int titleText = 0x7f080217;
        public static int toggleBtn = 0x7f08021a;
        public static int toolbar = 0x7f08021b;
        public static int typeSpinner = 0x7f080227;
        public static int usernameEdit = 0x7f08022d;
        public static int versionInfo = 0x7f08022e;
        public static int versionName = 0x7f08022f;
        public static int versionSpinner = 0x7f080230;
        public static int webView = 0x7f08023a;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int dialog_microsoft_login = 0x7f0b002d;
        public static int fragment_account = 0x7f0b002f;
        public static int fragment_home = 0x7f0b0030;
        public static int fragment_log = 0x7f0b0031;
        public static int fragment_settings = 0x7f0b0032;
        public static int fragment_versions = 0x7f0b0033;
        public static int item_account = 0x7f0b0037;
        public static int item_version = 0x7f0b0038;
        public static int nav_header = 0x7f0b006c;
        public static int overlay_touch_controls = 0x7f0b0073;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav = 0x7f0d0000;
        public static int drawer_menu = 0x7f0d0001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class string {
        private string() {}
        public static int account_add = 0x7f10001b;
        public static int account_add_offline = 0x7f10001c;
        public static int account_add_success = 0x7f10001d;
        public static int account_add_title = 0x7f10001e;
        public static int account_added = 0x7f10001f;
        public static int account_current_label = 0x7f100020;
        public static int account_delete = 0x7f100021;
        public static int account_delete_confirm = 0x7f100022;
        public static int account_empty = 0x7f100023;
        public static int account_empty_msg = 0x7f100024;
        public static int account_exists = 0x7f100025;
        public static int account_invalid = 0x7f100026;
        public static int account_list_title = 0x7f100027;
        public static int account_my = 0x7f100028;
        public static int account_name_hint = 0x7f100029;
        public static int account_no_account = 0x7f10002a;
        public static int account_offline_desc = 0x7f10002b;
        public static int account_offline_tip = 0x7f10002c;
        public static int account_offline_title = 0x7f10002d;
        public static int account_select_hint = 0x7f10002e;
        public static int account_subtitle = 0x7f10002f;
        public static int account_title = 0x7f100030;
        public static int account_too_long = 0x7f100031;
        public static int account_use = 0x7f100032;
        public static int account_username = 0x7f100033;
        public static int account_username_hint = 0x7f100034;
        public static int app_name = 0x7f100036;
        public static int cancel = 0x7f100045;
        public static int confirm = 0x7f10004a;
        public static int confirm_delete = 0x7f10004b;
        public static int delete = 0x7f10004d;
        public static int home_hero_desc = 0x7f100055;
        public static int home_hero_title = 0x7f100056;
        public static int home_install_new = 0x7f100057;
        public static int home_launch = 0x7f100058;
        public static int home_no_versions = 0x7f100059;
        public static int home_ready = 0x7f10005a;
        public static int home_stat_account = 0x7f10005b;
        public static int home_stat_java = 0x7f10005c;
        public static int home_stat_source = 0x7f10005d;
        public static int home_stat_versions = 0x7f10005e;
        public static int home_subtitle = 0x7f10005f;
        public static int home_title = 0x7f100060;
        public static int home_version_label = 0x7f100061;
        public static int launch_crash_msg = 0x7f100064;
        public static int launch_crash_title = 0x7f100065;
        public static int launch_failed = 0x7f100066;
        public static int launch_game_running = 0x7f100067;
        public static int launch_no_java = 0x7f100068;
        public static int launch_no_version = 0x7f100069;
        public static int launch_starting = 0x7f10006a;
        public static int launch_version_not_installed = 0x7f10006b;
        public static int log_autoscroll = 0x7f10006c;
        public static int log_clear = 0x7f10006d;
        public static int log_exited = 0x7f10006e;
        public static int log_not_running = 0x7f10006f;
        public static int log_running = 0x7f100070;
        public static int log_subtitle = 0x7f100071;
        public static int log_title = 0x7f100072;
        public static int mb = 0x7f100099;
        public static int nav_account = 0x7f1000d8;
        public static int nav_home = 0x7f1000d9;
        public static int nav_log = 0x7f1000da;
        public static int nav_settings = 0x7f1000db;
        public static int nav_versions = 0x7f1000dc;
        public static int no = 0x7f1000dd;
        public static int ok = 0x7f1000df;
        public static int px = 0x7f1000e6;
        public static int settings_adv_title = 0x7f1000eb;
        public static int settings_browse = 0x7f1000ec;
        public static int settings_detect = 0x7f1000ed;
        public static int settings_detected_label = 0x7f1000ee;
        public static int settings_download_source = 0x7f1000ef;
        public static int settings_fullscreen = 0x7f1000f0;
        public static int settings_height = 0x7f1000f1;
        public static int settings_java_args = 0x7f1000f2;
        public static int settings_java_args_hint = 0x7f1000f3;
        public static int settings_java_path_hint = 0x7f1000f4;
        public static int settings_java_path_label = 0x7f1000f5;
        public static int settings_java_title = 0x7f1000f6;
        public static int settings_max_mem = 0x7f1000f7;
        public static int settings_mem_hint = 0x7f1000f8;
        public static int settings_mem_title = 0x7f1000f9;
        public static int settings_min_mem = 0x7f1000fa;
        public static int settings_save = 0x7f1000fb;
        public static int settings_saved = 0x7f1000fc;
        public static int settings_source_hint = 0x7f1000fd;
        public static int settings_subtitle = 0x7f1000fe;
        public static int settings_title = 0x7f1000ff;
        public static int settings_width = 0x7f100100;
        public static int settings_win_title = 0x7f100101;
        public static int source_auto = 0x7f100104;
        public static int source_bmcl = 0x7f100105;
        public static int source_mojang = 0x7f100106;
        public static int version_date_label = 0x7f10010b;
        public static int version_install = 0x7f10010c;
        public static int version_installed = 0x7f10010d;
        public static int version_local = 0x7f10010e;
        public static int version_not_installed = 0x7f10010f;
        public static int version_refresh = 0x7f100110;
        public static int version_reinstall = 0x7f100111;
        public static int version_search_hint = 0x7f100112;
        public static int version_select_hint = 0x7f100113;
        public static int version_subtitle = 0x7f100114;
        public static int version_title = 0x7f100115;
        public static int version_type_label = 0x7f100116;
        public static int version_type_release = 0x7f100117;
        public static int version_type_snapshot = 0x7f100118;
        public static int yes = 0x7f100119;
    }

    public static final class style {
        private style() {}
        public static int NebulaCard = 0x7f110137;
        public static int NebulaSectionTitle = 0x7f110138;
        public static int NebulaSubtitle = 0x7f110139;
        public static int NebulaTitle = 0x7f11013a;
        public static int Theme_NebulaLauncher_Dark = 0x7f110295;
        public static int Theme_NebulaLauncher_Light = 0x7f110296;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f130000;
    }
}
