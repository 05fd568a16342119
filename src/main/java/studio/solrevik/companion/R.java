package studio.solrevik.companion;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f050071;
        public static int itsz_background = 0x7f050072;
        public static int itsz_surface = 0x7f05007a;
        public static int itsz_surface_high = 0x7f05007b;
        public static int itsz_text = 0x7f05007c;
        public static int itsz_muted = 0x7f050076;
        public static int itsz_primary = 0x7f050077;
        public static int itsz_primary_dark = 0x7f050078;
        public static int itsz_secondary = 0x7f050079;
        public static int itsz_border = 0x7f050073;
        public static int itsz_good = 0x7f050075;
        public static int itsz_warn = 0x7f05007d;
        public static int itsz_critical = 0x7f050074;
        public static int aster_user_bubble = 0x7f05001f;
        public static int aster_user_border = 0x7f05001e;
        public static int aster_assistant_bubble = 0x7f05001d;
        public static int aster_user_label = 0x7f050020;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 0x7f0700ae;
        public static int ic_launcher_foreground = 0x7f0700af;
        public static int splash = 0x7f070107;
        public static int widget_background = 0x7f07010b;
        public static int native_badge = 0x7f0700f6;
        public static int native_status_card = 0x7f0700f8;
        public static int widget_badge_background = 0x7f07010c;
        public static int widget_button_background = 0x7f07010d;
        public static int aster_hero_background = 0x7f070078;
        public static int aster_thinking_background = 0x7f07007b;
        public static int aster_status_background = 0x7f07007a;
        public static int aster_input_background = 0x7f070079;
        public static int ic_arrow_back = 0x7f0700a2;
        public static int ic_aster_app = 0x7f0700a4;
        public static int ic_stat_icon = 0x7f0700b8;
        public static int native_panel = 0x7f0700f7;
    }

    public static final class id {
        private id() {
        }

        public static int action_portal = 0x7f080042;
        public static int action_refresh = 0x7f080043;
        public static int action_chat = 0x7f080037;
        public static int action_scribe = 0x7f080045;
        public static int action_transfers = 0x7f080048;
        public static int action_update = 0x7f080049;
        public static int action_requests = 0x7f080044;
        public static int action_tasks = 0x7f080046;
        public static int action_control = 0x7f08003a;
        public static int alerts_container = 0x7f080050;
        public static int aster_connection = 0x7f080058;
        public static int aster_conversation = 0x7f080059;
        public static int aster_conversation_scroll = 0x7f08005a;
        public static int aster_more = 0x7f08005b;
        public static int aster_new_chat = 0x7f08005c;
        public static int aster_prompt = 0x7f08005d;
        public static int aster_quick_downloads = 0x7f08005e;
        public static int aster_quick_reminders = 0x7f08005f;
        public static int aster_quick_server = 0x7f080060;
        public static int aster_root = 0x7f080061;
        public static int aster_send = 0x7f080062;
        public static int aster_system_summary = 0x7f080063;
        public static int feature_account = 0x7f0800ba;
        public static int feature_content = 0x7f0800bb;
        public static int feature_controls = 0x7f0800bc;
        public static int feature_progress = 0x7f0800bd;
        public static int feature_refresh = 0x7f0800be;
        public static int feature_root = 0x7f0800bf;
        public static int feature_sign_out = 0x7f0800c0;
        public static int feature_status = 0x7f0800c1;
        public static int feature_toolbar = 0x7f0800c2;
        public static int login_button = 0x7f0800f9;
        public static int login_password = 0x7f0800fa;
        public static int login_progress = 0x7f0800fb;
        public static int login_status = 0x7f0800fc;
        public static int login_username = 0x7f0800fd;
        public static int meter_app = 0x7f080118;
        public static int meter_array = 0x7f080119;
        public static int meter_cache_storage = 0x7f08011a;
        public static int meter_containers = 0x7f08011b;
        public static int meter_docker_storage = 0x7f08011c;
        public static int meter_downloads = 0x7f08011d;
        public static int meter_speed = 0x7f08011e;
        public static int meter_user_storage = 0x7f08011f;
        public static int native_refresh = 0x7f080141;
        public static int native_root = 0x7f080142;
        public static int native_toolbar = 0x7f080143;
        public static int status_badge = 0x7f0801b4;
        public static int status_meta = 0x7f0801b5;
        public static int status_summary = 0x7f0801b6;
        public static int value_app = 0x7f0801f4;
        public static int value_array = 0x7f0801f5;
        public static int value_cache_storage = 0x7f0801f6;
        public static int value_containers = 0x7f0801f7;
        public static int value_docker_storage = 0x7f0801f8;
        public static int value_downloads = 0x7f0801f9;
        public static int value_speed = 0x7f0801fa;
        public static int value_user_storage = 0x7f0801fb;
        public static int widget_alerts = 0x7f080206;
        public static int widget_app_meter = 0x7f080207;
        public static int widget_app_value = 0x7f080208;
        public static int widget_array_meter = 0x7f080209;
        public static int widget_array_value = 0x7f08020a;
        public static int widget_badge = 0x7f08020b;
        public static int widget_cache_meter = 0x7f08020c;
        public static int widget_cache_value = 0x7f08020d;
        public static int widget_container_meter = 0x7f08020e;
        public static int widget_container_value = 0x7f08020f;
        public static int widget_docker_meter = 0x7f080210;
        public static int widget_docker_value = 0x7f080211;
        public static int widget_meter_grid = 0x7f080212;
        public static int widget_open_alerts = 0x7f080213;
        public static int widget_open_apps = 0x7f080214;
        public static int widget_open_chat = 0x7f080215;
        public static int widget_open_control = 0x7f080216;
        public static int widget_open_downloads = 0x7f080217;
        public static int widget_open_requests = 0x7f080218;
        public static int widget_open_update = 0x7f080219;
        public static int widget_qbit_meter = 0x7f08021a;
        public static int widget_qbit_value = 0x7f08021b;
        public static int widget_refresh = 0x7f08021c;
        public static int widget_root = 0x7f08021d;
        public static int widget_speed_meter = 0x7f08021e;
        public static int widget_speed_value = 0x7f08021f;
        public static int widget_status = 0x7f080220;
        public static int widget_title = 0x7f080221;
        public static int widget_updated = 0x7f080222;
        public static int widget_user_meter = 0x7f080223;
        public static int widget_user_value = 0x7f080224;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_aster = 0x7f0b001c;
        public static int activity_feature = 0x7f0b001d;
        public static int activity_login = 0x7f0b001e;
        public static int activity_main = 0x7f0b001f;
        public static int native_spinner_item = 0x7f0b0067;
        public static int native_spinner_dropdown_item = 0x7f0b0066;
        public static int widget_itsz_portal = 0x7f0b0074;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0002;
        public static int ic_launcher_foreground = 0x7f0d0001;
    }

    public static final class string {
        private string() {
        }

        public static int custom_url_scheme = 0x7f100041;
        public static int app_name = 0x7f10001c;
        public static int title_activity_main = 0x7f1000ec;
        public static int package_name = 0x7f1000d6;
        public static int login_eyebrow = 0x7f100050;
        public static int login_title = 0x7f100052;
        public static int login_detail = 0x7f10004f;
        public static int login_username = 0x7f100053;
        public static int login_password = 0x7f100051;
        public static int login_button = 0x7f10004e;
        public static int feature_sign_out = 0x7f100048;
        public static int feature_signed_out = 0x7f100049;
        public static int feature_signing_in = 0x7f10004a;
        public static int native_refresh = 0x7f1000cc;
        public static int native_tasks = 0x7f1000d1;
        public static int native_requests = 0x7f1000cd;
        public static int native_chat = 0x7f1000bd;
        public static int native_transfers = 0x7f1000d3;
        public static int native_control = 0x7f1000c0;
        public static int native_scribe = 0x7f1000ce;
        public static int native_check_update = 0x7f1000be;
        public static int native_alerts = 0x7f1000b8;
        public static int native_alerts_loading = 0x7f1000b9;
        public static int native_app_build = 0x7f1000ba;
        public static int native_live_status = 0x7f1000c5;
        public static int native_status_checking = 0x7f1000cf;
        public static int native_meta_loading = 0x7f1000c6;
        public static int native_offline_note = 0x7f1000c7;
        public static int native_portal_fallback_note = 0x7f1000cb;
        public static int native_dashboard_title = 0x7f1000c2;
        public static int native_dashboard_subtitle = 0x7f1000c1;
        public static int native_transfer_speed = 0x7f1000d2;
        public static int native_array = 0x7f1000bb;
        public static int native_cache_storage = 0x7f1000bc;
        public static int native_user_storage = 0x7f1000d4;
        public static int native_containers = 0x7f1000bf;
        public static int native_docker_storage = 0x7f1000c3;
        public static int native_downloads = 0x7f1000c4;
        public static int native_placeholder = 0x7f1000ca;
        public static int native_summary_loading = 0x7f1000d0;
        public static int native_open_portal = 0x7f1000c9;
        public static int native_open_an_app = 0x7f1000c8;
        public static int portal_activity_title = 0x7f1000dc;
        public static int shortcut_control_short = 0x7f1000e4;
        public static int shortcut_control_long = 0x7f1000e3;
        public static int shortcut_tasks_short = 0x7f1000e8;
        public static int shortcut_tasks_long = 0x7f1000e7;
        public static int shortcut_scribe_short = 0x7f1000e6;
        public static int shortcut_scribe_long = 0x7f1000e5;
        public static int shortcut_apps_short = 0x7f1000e2;
        public static int shortcut_apps_long = 0x7f1000e1;
        public static int widget_itsz_badge = 0x7f1000ee;
        public static int widget_itsz_title = 0x7f1000f1;
        public static int widget_itsz_description = 0x7f1000ef;
        public static int widget_itsz_status = 0x7f1000f0;
        public static int widget_open_control = 0x7f1000fd;
        public static int widget_open_chat = 0x7f1000fc;
        public static int widget_open_alerts = 0x7f1000fa;
        public static int widget_open_downloads = 0x7f1000fe;
        public static int widget_open_requests = 0x7f100100;
        public static int widget_open_update = 0x7f100101;
        public static int widget_open_apps = 0x7f1000fb;
        public static int widget_open_portal = 0x7f1000ff;
        public static int widget_refresh = 0x7f100102;
        public static int widget_alerts_loading = 0x7f1000ed;
        public static int widget_updated_loading = 0x7f100108;
        public static int widget_meter_speed = 0x7f1000f8;
        public static int widget_meter_array = 0x7f1000f3;
        public static int widget_meter_cache = 0x7f1000f4;
        public static int widget_meter_user = 0x7f1000f9;
        public static int widget_meter_containers = 0x7f1000f5;
        public static int widget_meter_docker = 0x7f1000f6;
        public static int widget_meter_qbit = 0x7f1000f7;
        public static int widget_meter_app = 0x7f1000f2;
        public static int widget_stat_server = 0x7f100106;
        public static int widget_stat_storage = 0x7f100107;
        public static int widget_stat_app = 0x7f100103;
        public static int widget_stat_downloads = 0x7f100104;
        public static int widget_stat_placeholder = 0x7f100105;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f11000b;
        public static int AppTheme_NoActionBar = 0x7f11000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f11000d;
        public static int ItszWidgetButton = 0x7f110130;
        public static int ItszNativeMeter = 0x7f11012f;
        public static int ItszNativeCardLabel = 0x7f11012d;
        public static int ItszNativeCardValue = 0x7f11012e;
        public static int ItszWidgetMeterLabel = 0x7f110133;
        public static int ItszWidgetMeterValue = 0x7f110135;
        public static int ItszWidgetMeterBlock = 0x7f110132;
        public static int ItszNativeCard = 0x7f11012c;
        public static int ItszWidgetMeterTop = 0x7f110134;
        public static int ItszWidgetMeterBar = 0x7f110131;
        public static int ItszWidgetStatValue = 0x7f110138;
        public static int ItszWidgetStatLabel = 0x7f110137;
        public static int ItszWidgetStatBlock = 0x7f110136;
        public static int Theme_Itsz = 0x7f11023e;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f130001;
        public static int shortcuts = 0x7f130003;
        public static int itsz_portal_widget_info = 0x7f130002;
        public static int config = 0x7f130000;
    }
}
