package com.solrilix;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050041;
        public static int purple_200 = 0x7f05005d;
        public static int purple_500 = 0x7f05005e;
        public static int purple_700 = 0x7f05005f;
        public static int teal_200 = 0x7f05006c;
        public static int teal_700 = 0x7f05006d;
        public static int white = 0x7f050072;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_center_target = 0x7f070073;
        public static int ic_dark_mode = 0x7f070074;
        public static int ic_debug_simulate = 0x7f070075;
        public static int ic_launcher_background = 0x7f070076;
        public static int ic_launcher_foreground = 0x7f070077;
        public static int ic_light_mode = 0x7f070078;
        public static int velobk_logo = 0x7f07009c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {
        }

        public static int active_route_restored = 0x7f0d001b;
        public static int allow_location = 0x7f0d001c;
        public static int app_name = 0x7f0d001e;
        public static int battery_saver_distance_km = 0x7f0d001f;
        public static int battery_saver_distance_m = 0x7f0d0020;
        public static int battery_saver_distance_to_finish = 0x7f0d0021;
        public static int battery_saver_grade_climb = 0x7f0d0022;
        public static int battery_saver_grade_descent = 0x7f0d0023;
        public static int battery_saver_grade_level = 0x7f0d0024;
        public static int battery_saver_no_turn = 0x7f0d0025;
        public static int battery_saver_on_track = 0x7f0d0026;
        public static int battery_saver_tap_for_map = 0x7f0d0027;
        public static int battery_saver_turn_left = 0x7f0d0028;
        public static int battery_saver_turn_right = 0x7f0d0029;
        public static int center_on_location = 0x7f0d0031;
        public static int center_on_location_short = 0x7f0d0111;
        public static int compass_north = 0x7f0d0046;
        public static int debug_pause_simulation = 0x7f0d0047;
        public static int debug_restart_simulation = 0x7f0d0048;
        public static int debug_simulate_track = 0x7f0d0049;
        public static int finding_location = 0x7f0d004d;
        public static int finish_route = 0x7f0d004e;
        public static int gpx_history_empty = 0x7f0d004f;
        public static int gpx_import = 0x7f0d0050;
        public static int gpx_import_failed = 0x7f0d0051;
        public static int gpx_import_success = 0x7f0d0052;
        public static int gpx_importing = 0x7f0d0053;
        public static int gpx_load_failed = 0x7f0d0054;
        public static int gpx_loading = 0x7f0d0055;
        public static int gpx_selected = 0x7f0d0056;
        public static int gpx_track_loaded = 0x7f0d0057;
        public static int gpx_track_point_count = 0x7f0d0058;
        public static int gpx_tracks_title = 0x7f0d0059;
        public static int gpx_unknown_error = 0x7f0d005a;
        public static int location_permission_denied = 0x7f0d005d;
        public static int location_permission_explanation = 0x7f0d005e;
        public static int location_services_disabled = 0x7f0d005f;
        public static int location_unavailable = 0x7f0d0060;
        public static int map_attribution_compact = 0x7f0d009a;
        public static int moving_current_elevation = 0x7f0d00a2;
        public static int moving_elevation_ahead = 0x7f0d00a3;
        public static int moving_elevation_ahead_km = 0x7f0d00a4;
        public static int moving_elevation_behind = 0x7f0d00a5;
        public static int moving_elevation_behind_km = 0x7f0d00a6;
        public static int moving_elevation_now = 0x7f0d00a7;
        public static int moving_elevation_profile = 0x7f0d00a8;
        public static int navigation_start_failed = 0x7f0d00aa;
        public static int navigation_started = 0x7f0d00ab;
        public static int navigation_starting = 0x7f0d00ac;
        public static int notification_permission_denied = 0x7f0d0110;
        public static int open_settings = 0x7f0d00ae;
        public static int qr_paste_link = 0x7f0d00af;
        public static int qr_paste_link_invalid = 0x7f0d00b0;
        public static int qr_scan = 0x7f0d00b1;
        public static int qr_scan_camera_denied = 0x7f0d00b2;
        public static int qr_scan_close = 0x7f0d00b3;
        public static int qr_scan_hint = 0x7f0d00b4;
        public static int qr_scan_invalid = 0x7f0d00b5;
        public static int qr_scan_title = 0x7f0d00b6;
        public static int rejoin_route_building = 0x7f0d00b9;
        public static int rejoin_route_failed = 0x7f0d00ba;
        public static int rejoin_route_started = 0x7f0d00bb;
        public static int retry = 0x7f0d00bc;
        public static int ride_finish_anyway = 0x7f0d00bd;
        public static int ride_finish_upload_failed_title = 0x7f0d00be;
        public static int ride_finish_wait = 0x7f0d00bf;
        public static int ride_finish_wait_upload = 0x7f0d00c0;
        public static int ride_media_camera_denied = 0x7f0d00c1;
        public static int ride_media_capture_cancelled = 0x7f0d00c2;
        public static int ride_media_capture_failed = 0x7f0d00c3;
        public static int ride_media_location_required = 0x7f0d00c4;
        public static int ride_media_photo = 0x7f0d00c5;
        public static int ride_media_queued = 0x7f0d00c6;
        public static int ride_media_video = 0x7f0d00c7;
        public static int ride_recording_not_enough_points = 0x7f0d00c8;
        public static int ride_recording_points = 0x7f0d00c9;
        public static int ride_recording_started = 0x7f0d00ca;
        public static int ride_recording_upload_failed = 0x7f0d00cb;
        public static int ride_recording_upload_no_server_route = 0x7f0d00cc;
        public static int ride_recording_upload_success = 0x7f0d00cd;
        public static int ride_recording_uploading = 0x7f0d00ce;
        public static int ride_recording_uploading_short = 0x7f0d00cf;
        public static int ride_sync_media_progress = 0x7f0d00d0;
        public static int ride_sync_success = 0x7f0d00d1;
        public static int ride_sync_track_progress = 0x7f0d00d2;
        public static int ride_sync_with_site = 0x7f0d00d3;
        public static int ride_syncing = 0x7f0d00d4;
        public static int route_build_address_failed = 0x7f0d00d5;
        public static int route_build_address_found = 0x7f0d00d6;
        public static int route_build_address_label = 0x7f0d00d7;
        public static int route_build_address_required = 0x7f0d00d8;
        public static int route_build_address_searching = 0x7f0d00d9;
        public static int route_build_building = 0x7f0d00da;
        public static int route_build_cancel = 0x7f0d00db;
        public static int route_build_failed = 0x7f0d00dc;
        public static int route_build_location_required = 0x7f0d00dd;
        public static int route_build_point_selected = 0x7f0d00de;
        public static int route_build_route_name = 0x7f0d00df;
        public static int route_build_select_point_hint = 0x7f0d00e0;
        public static int route_build_start = 0x7f0d00e1;
        public static int route_build_success = 0x7f0d00e2;
        public static int route_build_to_address = 0x7f0d00e3;
        public static int route_build_to_point = 0x7f0d00e4;
        public static int route_finished = 0x7f0d00e5;
        public static int server_route_import_failed = 0x7f0d00e8;
        public static int server_route_import_success = 0x7f0d00e9;
        public static int server_route_importing = 0x7f0d00ea;
        public static int speed_unit_kmh = 0x7f0d00eb;
        public static int start_navigation = 0x7f0d00ec;
        public static int switch_to_dark_theme = 0x7f0d00f2;
        public static int switch_to_dark_theme_short = 0x7f0d0112;
        public static int switch_to_light_theme = 0x7f0d00f3;
        public static int switch_to_light_theme_short = 0x7f0d0113;
        public static int track_ascent = 0x7f0d00f8;
        public static int track_ascent_compact = 0x7f0d00f9;
        public static int track_ascent_label = 0x7f0d00fa;
        public static int track_descent = 0x7f0d00fb;
        public static int track_descent_compact = 0x7f0d00fc;
        public static int track_descent_label = 0x7f0d00fd;
        public static int track_distance_km = 0x7f0d00fe;
        public static int track_elevation_profile = 0x7f0d00ff;
        public static int track_elevation_range = 0x7f0d0100;
        public static int track_grade_climb = 0x7f0d0101;
        public static int track_grade_descent = 0x7f0d0102;
        public static int track_grade_level = 0x7f0d0103;
        public static int track_grade_unavailable = 0x7f0d0104;
        public static int track_grade_value_climb = 0x7f0d0105;
        public static int track_grade_value_descent = 0x7f0d0106;
        public static int track_grade_value_level = 0x7f0d0107;
        public static int track_grade_value_unavailable = 0x7f0d0108;
        public static int track_road_surface = 0x7f0d0109;
        public static int track_surface_asphalt = 0x7f0d010a;
        public static int track_surface_dirt = 0x7f0d010b;
        public static int track_surface_gravel = 0x7f0d010c;
        public static int track_surface_percent = 0x7f0d010d;
        public static int track_surface_unknown = 0x7f0d010e;
        public static int turn_on = 0x7f0d010f;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_SolriLix = 0x7f0e010f;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int file_paths = 0x7f100002;
        public static int network_security_config = 0x7f100003;
    }
}
