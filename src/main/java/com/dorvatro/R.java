package com.dorvatro;

/** AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * This class was automatically generated from the
 * resource data.  It should not be modified by hand.
 */

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099794;
  }

  public static final class dimen {
    private dimen() {}

    public static int widget_card_inset = 2131166254;

    public static int widget_card_radius = 2131166255;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_appiconsquare = 2131230841;

    public static int assets_badgeappstore = 2131230842;

    public static int assets_badgegoogleplay = 2131230843;

    public static int assets_qrcode = 2131230844;

    public static int ic_la_moon = 2131230986;

    public static int ic_la_sunrise = 2131230987;

    public static int ic_la_tracker = 2131230988;

    public static int ic_launcher_foreground = 2131230989;

    public static int ic_stat_prayer = 2131231001;

    public static int ic_widget_play = 2131231002;

    public static int live_activity_dot = 2131231003;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231064;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231065;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231066;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231067;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231068;

    public static int rn_edit_text_material = 2131231087;

    public static int widget_card = 2131231092;

    public static int widget_card_preview = 2131231093;

    public static int widget_log_chip_done = 2131231094;

    public static int widget_log_chip_due = 2131231095;

    public static int widget_log_chip_idle = 2131231096;

    public static int widget_log_chip_missed = 2131231097;

    public static int widget_play_button = 2131231098;

    public static int widget_preview_graph = 2131231099;

    public static int widget_row_highlight = 2131231100;

    public static int widget_tasbih_disabled = 2131231101;

    public static int widget_tasbih_dot_off = 2131231102;

    public static int widget_tasbih_dot_on = 2131231103;

    public static int widget_tasbih_primary = 2131231104;

    public static int widget_tasbih_secondary = 2131231105;
  }

  public static final class font {
    private font() {}

    public static int roboto = 2131296256;

    public static int roboto_bold = 2131296257;

    public static int roboto_italic = 2131296258;

    public static int roboto_medium = 2131296259;

    public static int roboto_regular = 2131296261;

    public static int roboto_semibold = 2131296262;
  }

  public static final class id {
    private id() {}

    public static int glance_countdown = 2131362185;

    public static int la_countdown = 2131362220;

    public static int la_countdown_pct = 2131362221;

    public static int la_dot = 2131362222;

    public static int la_prayer_name = 2131362223;

    public static int la_prayer_time = 2131362224;

    public static int la_prayer_title = 2131362225;

    public static int la_progress = 2131362226;

    public static int la_x_caption = 2131362227;

    public static int la_x_countdown = 2131362228;

    public static int la_x_dot = 2131362229;

    public static int la_x_prayer_name = 2131362230;

    public static int la_x_prayer_time = 2131362231;

    public static int la_x_progress = 2131362232;

    public static int la_x_row_0 = 2131362233;

    public static int la_x_row_0_marker = 2131362234;

    public static int la_x_row_0_name = 2131362235;

    public static int la_x_row_0_time = 2131362236;

    public static int la_x_row_1 = 2131362237;

    public static int la_x_row_1_marker = 2131362238;

    public static int la_x_row_1_name = 2131362239;

    public static int la_x_row_1_time = 2131362240;

    public static int la_x_row_2 = 2131362241;

    public static int la_x_row_2_marker = 2131362242;

    public static int la_x_row_2_name = 2131362243;

    public static int la_x_row_2_time = 2131362244;

    public static int la_x_row_3 = 2131362245;

    public static int la_x_row_3_marker = 2131362246;

    public static int la_x_row_3_name = 2131362247;

    public static int la_x_row_3_time = 2131362248;

    public static int la_x_row_4 = 2131362249;

    public static int la_x_row_4_marker = 2131362250;

    public static int la_x_row_4_name = 2131362251;

    public static int la_x_row_4_time = 2131362252;

    public static int la_x_row_5 = 2131362253;

    public static int la_x_row_5_marker = 2131362254;

    public static int la_x_row_5_name = 2131362255;

    public static int la_x_row_5_time = 2131362256;

    public static int widget_card = 2131362577;

    public static int widget_configure_hex_input = 2131362578;

    public static int widget_configure_hex_layout = 2131362579;

    public static int widget_configure_highlight_amber = 2131362580;

    public static int widget_configure_highlight_blue = 2131362581;

    public static int widget_configure_highlight_custom = 2131362582;

    public static int widget_configure_highlight_green = 2131362583;

    public static int widget_configure_highlight_group = 2131362584;

    public static int widget_configure_highlight_teal = 2131362585;

    public static int widget_configure_opacity_seek = 2131362586;

    public static int widget_configure_opacity_value = 2131362587;

    public static int widget_configure_prayer_section = 2131362588;

    public static int widget_configure_root = 2131362589;

    public static int widget_configure_save = 2131362590;

    public static int widget_configure_scroll = 2131362591;

    public static int widget_configure_show_countdown = 2131362592;

    public static int widget_configure_show_location = 2131362593;

    public static int widget_configure_show_table = 2131362594;

    public static int widget_configure_text_cream = 2131362595;

    public static int widget_configure_text_custom = 2131362596;

    public static int widget_configure_text_dark = 2131362597;

    public static int widget_configure_text_gold = 2131362598;

    public static int widget_configure_text_group = 2131362599;

    public static int widget_configure_text_hex_input = 2131362600;

    public static int widget_configure_text_hex_layout = 2131362601;

    public static int widget_configure_text_light = 2131362602;

    public static int widget_configure_text_sky = 2131362603;

    public static int widget_configure_text_white = 2131362604;

    public static int widget_configure_time_size_seek = 2131362605;

    public static int widget_configure_time_size_value = 2131362606;

    public static int widget_configure_toolbar = 2131362607;

    public static int widget_content = 2131362608;

    public static int widget_placeholder = 2131362609;

    public static int widget_root = 2131362610;

    public static int widget_shell = 2131362611;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427399;
  }

  public static final class layout {
    private layout() {}

    public static int activity_prayer_widget_configure = 2131558428;

    public static int glance_card = 2131558762;

    public static int glance_countdown = 2131558802;

    public static int glance_error_card = 2131558805;

    public static int live_activity_collapsed = 2131559056;

    public static int live_activity_expanded = 2131559057;

    public static int notification_live_activity = 2131559113;

    public static int prayer_widget_hijri_preview = 2131559128;

    public static int prayer_widget_log_preview = 2131559129;

    public static int prayer_widget_log_tall_preview = 2131559130;

    public static int prayer_widget_reading_preview = 2131559131;

    public static int prayer_widget_small_preview = 2131559132;

    public static int prayer_widget_streak_preview = 2131559133;

    public static int prayer_widget_strip_preview = 2131559134;

    public static int prayer_widget_tall_preview = 2131559135;

    public static int prayer_widget_tasbih_preview = 2131559136;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_foreground = 2131689473;

    public static int ic_launcher_round = 2131689474;
  }

  public static final class plurals {
    private plurals() {}

    public static int widget_practice_fasts = 2131755011;

    public static int widget_reading_behind = 2131755012;

    public static int widget_reading_bookmarks = 2131755013;

    public static int widget_reading_days_ago = 2131755014;

    public static int widget_reading_left = 2131755015;

    public static int widget_reading_skipped = 2131755016;

    public static int widget_streak_day_label = 2131755017;

    public static int widget_streak_days = 2131755018;

    public static int widget_streak_fasts = 2131755019;

    public static int widget_streak_make_up = 2131755020;

    public static int widget_tasbih_rounds = 2131755021;
  }

  public static final class raw {
    private raw() {}

    public static int adhan_abdul_basit = 2131820544;

    public static int adhan_abdul_ghaffar = 2131820545;

    public static int adhan_abdul_hakam = 2131820546;

    public static int adhan_al_hussaini = 2131820547;

    public static int adhan_aqsa = 2131820548;

    public static int adhan_bakir_bash = 2131820549;

    public static int adhan_egypt = 2131820550;

    public static int adhan_hafez = 2131820551;

    public static int adhan_hafiz_murad = 2131820552;

    public static int adhan_halab = 2131820553;

    public static int adhan_madina = 2131820554;

    public static int adhan_makkah = 2131820555;

    public static int adhan_minshawi = 2131820556;

    public static int adhan_naghshbandi = 2131820557;

    public static int adhan_saber = 2131820558;

    public static int adhan_sharif_doman = 2131820559;

    public static int adhan_yusuf_islam = 2131820560;

    public static int assets_audio_silence1000ms = 2131820561;

    public static int assets_audio_silence2000ms = 2131820562;

    public static int assets_audio_silence4000ms = 2131820563;

    public static int assets_audio_silence500ms = 2131820564;

    public static int assets_audio_silence8000ms = 2131820565;

    public static int keep = 2131820567;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131886109;

    public static int live_activity_channel_desc = 2131886236;

    public static int live_activity_channel_name = 2131886237;

    public static int live_activity_countdown_active = 2131886238;

    public static int live_activity_fgs_channel_desc = 2131886239;

    public static int live_activity_fgs_channel_name = 2131886240;

    public static int react_native_dev_server_ip = 2131886361;

    public static int widget_configure_background = 2131886385;

    public static int widget_configure_hex_hint = 2131886386;

    public static int widget_configure_hex_invalid = 2131886387;

    public static int widget_configure_highlight = 2131886388;

    public static int widget_configure_highlight_amber = 2131886389;

    public static int widget_configure_highlight_blue = 2131886390;

    public static int widget_configure_highlight_custom = 2131886391;

    public static int widget_configure_highlight_green = 2131886392;

    public static int widget_configure_highlight_teal = 2131886393;

    public static int widget_configure_opacity_percent = 2131886394;

    public static int widget_configure_prayer_note = 2131886395;

    public static int widget_configure_prayer_title = 2131886396;

    public static int widget_configure_save = 2131886397;

    public static int widget_configure_show_countdown = 2131886398;

    public static int widget_configure_show_location = 2131886399;

    public static int widget_configure_show_table = 2131886400;

    public static int widget_configure_text_color = 2131886401;

    public static int widget_configure_text_cream = 2131886402;

    public static int widget_configure_text_dark = 2131886403;

    public static int widget_configure_text_gold = 2131886404;

    public static int widget_configure_text_light = 2131886405;

    public static int widget_configure_text_sky = 2131886406;

    public static int widget_configure_text_white = 2131886407;

    public static int widget_configure_time_size = 2131886408;

    public static int widget_configure_title = 2131886409;

    public static int widget_countdown_format = 2131886410;

    public static int widget_description = 2131886411;

    public static int widget_description_hijri = 2131886412;

    public static int widget_description_large = 2131886413;

    public static int widget_description_large_retired = 2131886414;

    public static int widget_description_log = 2131886415;

    public static int widget_description_log_tall = 2131886416;

    public static int widget_description_medium = 2131886417;

    public static int widget_description_prayer_times = 2131886418;

    public static int widget_description_reading = 2131886419;

    public static int widget_description_small = 2131886420;

    public static int widget_description_streak = 2131886421;

    public static int widget_description_tall = 2131886422;

    public static int widget_description_tasbih = 2131886423;

    public static int widget_error = 2131886424;

    public static int widget_hijri_begins_today = 2131886425;

    public static int widget_hijri_begins_tomorrow = 2131886426;

    public static int widget_hijri_day_month = 2131886427;

    public static int widget_hijri_in_days = 2131886428;

    public static int widget_hijri_next = 2131886429;

    public static int widget_hijri_title = 2131886430;

    public static int widget_in_label = 2131886431;

    public static int widget_intent_log_prayer = 2131886432;

    public static int widget_intent_refresh = 2131886433;

    public static int widget_intent_tasbih = 2131886434;

    public static int widget_ios_description_hijri = 2131886435;

    public static int widget_ios_description_log = 2131886436;

    public static int widget_ios_description_prayer_times = 2131886437;

    public static int widget_ios_description_reading = 2131886438;

    public static int widget_ios_description_streak = 2131886439;

    public static int widget_ios_description_tasbih = 2131886440;

    public static int widget_log_count = 2131886441;

    public static int widget_log_owed = 2131886442;

    public static int widget_log_tap_to_log = 2131886443;

    public static int widget_log_today = 2131886444;

    public static int widget_log_up_to_date = 2131886445;

    public static int widget_log_waiting = 2131886446;

    public static int widget_logged_line = 2131886447;

    public static int widget_logged_short = 2131886448;

    public static int widget_name_hijri = 2131886449;

    public static int widget_name_large = 2131886450;

    public static int widget_name_log = 2131886451;

    public static int widget_name_log_tall = 2131886452;

    public static int widget_name_medium = 2131886453;

    public static int widget_name_reading = 2131886454;

    public static int widget_name_small = 2131886455;

    public static int widget_name_streak = 2131886456;

    public static int widget_name_tall = 2131886457;

    public static int widget_name_tasbih = 2131886458;

    public static int widget_next_label = 2131886459;

    public static int widget_placeholder_day = 2131886460;

    public static int widget_placeholder_open_app = 2131886461;

    public static int widget_practice_sunnah_month = 2131886462;

    public static int widget_practice_weeks_title = 2131886463;

    public static int widget_preview_days = 2131886464;

    public static int widget_preview_header = 2131886465;

    public static int widget_preview_hijri_date = 2131886466;

    public static int widget_preview_hijri_full = 2131886467;

    public static int widget_preview_hijri_next = 2131886468;

    public static int widget_preview_in_37 = 2131886469;

    public static int widget_preview_logged = 2131886470;

    public static int widget_preview_practice_second = 2131886471;

    public static int widget_preview_reading_header = 2131886472;

    public static int widget_preview_reading_note = 2131886473;

    public static int widget_preview_reading_position = 2131886474;

    public static int widget_preview_reading_progress = 2131886475;

    public static int widget_preview_reading_surah = 2131886476;

    public static int widget_preview_streak_second = 2131886477;

    public static int widget_preview_tap_to_log = 2131886478;

    public static int widget_preview_tasbih_label = 2131886479;

    public static int widget_preview_tasbih_of = 2131886480;

    public static int widget_preview_tasbih_today = 2131886481;

    public static int widget_reading_continue = 2131886482;

    public static int widget_reading_done_today = 2131886483;

    public static int widget_reading_header_start = 2131886484;

    public static int widget_reading_khatmah_day = 2131886485;

    public static int widget_reading_last_read = 2131886486;

    public static int widget_reading_last_read_prefix = 2131886487;

    public static int widget_reading_no_bookmarks = 2131886488;

    public static int widget_reading_page_surah = 2131886489;

    public static int widget_reading_page_today = 2131886490;

    public static int widget_reading_play = 2131886491;

    public static int widget_reading_portion_value = 2131886492;

    public static int widget_reading_position = 2131886493;

    public static int widget_reading_progress = 2131886494;

    public static int widget_reading_read_quran = 2131886495;

    public static int widget_reading_start_note = 2131886496;

    public static int widget_reading_start_note_undownloaded = 2131886497;

    public static int widget_reading_start_side_note = 2131886498;

    public static int widget_reading_start_side_title = 2131886499;

    public static int widget_reading_start_tail = 2131886500;

    public static int widget_reading_start_title = 2131886501;

    public static int widget_reading_today = 2131886502;

    public static int widget_reading_today_portion = 2131886503;

    public static int widget_reading_yesterday = 2131886504;

    public static int widget_seasonal_eid = 2131886505;

    public static int widget_seasonal_jumuah = 2131886506;

    public static int widget_seasonal_ramadan = 2131886507;

    public static int widget_streak_best = 2131886508;

    public static int widget_streak_grid_description = 2131886509;

    public static int widget_streak_inline = 2131886510;

    public static int widget_streak_logged = 2131886511;

    public static int widget_streak_sunnah = 2131886512;

    public static int widget_streak_title = 2131886513;

    public static int widget_tasbih_complete = 2131886514;

    public static int widget_tasbih_inc = 2131886515;

    public static int widget_tasbih_keep_going = 2131886516;

    public static int widget_tasbih_next = 2131886517;

    public static int widget_tasbih_of = 2131886518;

    public static int widget_tasbih_reset = 2131886519;

    public static int widget_tasbih_today = 2131886520;

    public static int widget_title_prayer_times = 2131886521;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131951629;

    public static int WidgetConfigureTheme = 2131952942;
  }

  public static final class xml {
    private xml() {}

    public static int adhan_paths = 2132082688;

    public static int backup_rules = 2132082689;

    public static int data_extraction_rules = 2132082690;

    public static int glance_hijri_info = 2132082691;

    public static int glance_log_info = 2132082692;

    public static int glance_log_tall_info = 2132082693;

    public static int glance_prayer_info = 2132082694;

    public static int glance_prayer_small_info = 2132082695;

    public static int glance_prayer_tall_info = 2132082696;

    public static int glance_reading_info = 2132082697;

    public static int glance_streak_info = 2132082698;

    public static int glance_tasbih_info = 2132082699;
  }
}
