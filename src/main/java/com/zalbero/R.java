package com.zalbero;

public final class R {

  private R() {}

  public static final class string {
    private string() {}

    public static int accessibility_description = 0x7f0d0000;
    public static int app_name = 0x7f0d0002;
    public static int app_tagline = 0x7f0d0003;
    public static int btn_add_step = 0x7f0d0004;
    public static int btn_back = 0x7f0d0005;
    public static int btn_cancel = 0x7f0d0006;
    public static int btn_continue = 0x7f0d0007;
    public static int btn_copy = 0x7f0d0008;
    public static int btn_delete = 0x7f0d0009;
    public static int btn_done = 0x7f0d000a;
    public static int btn_enable_accessibility = 0x7f0d000b;
    public static int btn_export_csv = 0x7f0d000c;
    public static int btn_grant_permission = 0x7f0d000d;
    public static int btn_next = 0x7f0d000e;
    public static int btn_open_settings = 0x7f0d000f;
    public static int btn_regenerate = 0x7f0d0010;
    public static int btn_run = 0x7f0d0011;
    public static int btn_save = 0x7f0d0012;
    public static int btn_skip = 0x7f0d0013;
    public static int btn_start = 0x7f0d0014;
    public static int btn_start_server = 0x7f0d0015;
    public static int btn_stop = 0x7f0d0016;
    public static int btn_stop_server = 0x7f0d0017;
    public static int btn_test_webhook = 0x7f0d0018;
    public static int channel_general_description = 0x7f0d0020;
    public static int channel_general_name = 0x7f0d0021;
    public static int channel_job_description = 0x7f0d0022;
    public static int channel_job_name = 0x7f0d0023;
    public static int channel_schedule_description = 0x7f0d0024;
    public static int channel_schedule_name = 0x7f0d0025;
    public static int channel_webhook_description = 0x7f0d0026;
    public static int channel_webhook_name = 0x7f0d0027;
    public static int copied_to_clipboard = 0x7f0d003c;
    public static int error_accessibility_not_enabled = 0x7f0d0040;
    public static int error_call_permission_missing = 0x7f0d0041;
    public static int error_duplicate_reference = 0x7f0d0042;
    public static int error_invalid_amount = 0x7f0d0043;
    public static int error_invalid_number = 0x7f0d0044;
    public static int error_no_flow_selected = 0x7f0d0045;
    public static int error_permission_denied = 0x7f0d0046;
    public static int error_server_port_in_use = 0x7f0d0047;
    public static int error_timeout = 0x7f0d0048;
    public static int error_unknown = 0x7f0d0049;
    public static int error_ussd_failed = 0x7f0d004a;
    public static int flow_empty_state = 0x7f0d004c;
    public static int flow_example_hint = 0x7f0d004d;
    public static int flow_failure_keywords_label = 0x7f0d004e;
    public static int flow_name_hint = 0x7f0d004f;
    public static int flow_reply_step_hint = 0x7f0d0050;
    public static int flow_reply_steps_label = 0x7f0d0051;
    public static int flow_retry_label = 0x7f0d0052;
    public static int flow_sim_1 = 0x7f0d0053;
    public static int flow_sim_2 = 0x7f0d0054;
    public static int flow_sim_default = 0x7f0d0055;
    public static int flow_sim_label = 0x7f0d0056;
    public static int flow_success_keywords_label = 0x7f0d0057;
    public static int flow_timeout_label = 0x7f0d0058;
    public static int flow_ussd_template_hint = 0x7f0d0059;
    public static int flow_ussd_template_label = 0x7f0d005a;
    public static int gcm_defaultSenderId = 0x7f0d005b;
    public static int google_api_key = 0x7f0d005c;
    public static int google_app_id = 0x7f0d005d;
    public static int google_crash_reporting_api_key = 0x7f0d005e;
    public static int google_storage_bucket = 0x7f0d005f;
    public static int history_empty = 0x7f0d0060;
    public static int history_filter_all = 0x7f0d0061;
    public static int nav_dashboard = 0x7f0d009c;
    public static int nav_history = 0x7f0d009d;
    public static int nav_settings = 0x7f0d009e;
    public static int nav_setup = 0x7f0d009f;
    public static int project_id = 0x7f0d00a4;
    public static int settings_accessibility_pref_label = 0x7f0d00a8;
    public static int settings_auto_start_label = 0x7f0d00a9;
    public static int settings_engine_section = 0x7f0d00aa;
    public static int settings_pin_label = 0x7f0d00ab;
    public static int settings_security_section = 0x7f0d00ac;
    public static int settings_tunnel_section = 0x7f0d00ad;
    public static int settings_webhook_section = 0x7f0d00ae;
    public static int source_manual = 0x7f0d00af;
    public static int source_schedule = 0x7f0d00b0;
    public static int source_test = 0x7f0d00b1;
    public static int source_webhook = 0x7f0d00b2;
    public static int status_cancelled = 0x7f0d00b4;
    public static int status_failed = 0x7f0d00b5;
    public static int status_pending = 0x7f0d00b6;
    public static int status_running = 0x7f0d00b7;
    public static int status_success = 0x7f0d00b8;
    public static int status_timeout = 0x7f0d00b9;
    public static int test_dry_run = 0x7f0d00bd;
    public static int test_mode_badge = 0x7f0d00be;
    public static int test_step_by_step = 0x7f0d00bf;
    public static int webhook_ip_allowlist_label = 0x7f0d00c2;
    public static int webhook_notification_text = 0x7f0d00c3;
    public static int webhook_notification_title = 0x7f0d00c4;
    public static int webhook_port_label = 0x7f0d00c5;
    public static int webhook_server_running = 0x7f0d00c6;
    public static int webhook_server_stopped = 0x7f0d00c7;
    public static int webhook_token_label = 0x7f0d00c8;
    public static int webhook_url_label = 0x7f0d00c9;
    public static int wizard_accessibility_desc = 0x7f0d00ca;
    public static int wizard_accessibility_title = 0x7f0d00cb;
    public static int wizard_accessibility_warning = 0x7f0d00cc;
    public static int wizard_battery_desc = 0x7f0d00cd;
    public static int wizard_battery_title = 0x7f0d00ce;
    public static int wizard_call_desc = 0x7f0d00cf;
    public static int wizard_call_title = 0x7f0d00d0;
    public static int wizard_done_subtitle = 0x7f0d00d1;
    public static int wizard_done_title = 0x7f0d00d2;
    public static int wizard_notification_desc = 0x7f0d00d3;
    public static int wizard_notification_title = 0x7f0d00d4;
    public static int wizard_welcome_subtitle = 0x7f0d00d5;
    public static int wizard_welcome_title = 0x7f0d00d6;
  }

  public static final class drawable {
    private drawable() {}

    public static int aamapay_logo = 0x7f070000;
    public static int exchange_app_showcase = 0x7f070014;
    public static int ic_launcher_background = 0x7f07001d;
    public static int ic_launcher_foreground = 0x7f07001e;
    public static int ic_logo = 0x7f07001f;
    public static int mobcash_1xbet = 0x7f070020;
    public static int mobcash_888starz = 0x7f070021;
    public static int mobcash_betandyou = 0x7f070022;
    public static int mobcash_betwinner = 0x7f070023;
    public static int mobcash_dbbet = 0x7f070024;
    public static int mobcash_linebet = 0x7f070025;
    public static int mobcash_melbet = 0x7f070026;
    public static int mobcash_winwin = 0x7f070027;
  }

  public static final class raw {
    private raw() {}

    public static int webhook_trigger = 0x7f0c0001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;
    public static int ic_launcher_round = 0x7f0b0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_ZalbeRo = 0x7f0e0008;
  }

  public static final class xml {
    private xml() {}

    public static int accessibility_service_config = 0x7f100000;
    public static int file_provider_paths = 0x7f100001;
    public static int network_security_config = 0x7f100002;
  }

  public static final class color {
    private color() {}

    public static int brand_blue_dark = 0x7f050002;
    public static int brand_blue_deep = 0x7f050003;
    public static int brand_blue_light = 0x7f050004;
    public static int brand_blue_primary = 0x7f050005;
    public static int brand_on_primary = 0x7f050006;
    public static int brand_surface = 0x7f050007;
    public static int brand_white = 0x7f050008;
    public static int ic_launcher_background = 0x7f050016;
    public static int status_failed = 0x7f050019;
    public static int status_pending = 0x7f05001a;
    public static int status_running = 0x7f05001b;
    public static int status_success = 0x7f05001c;
    public static int status_timeout = 0x7f05001d;
  }
}
