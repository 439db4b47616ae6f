package com.draveLio.androidApp;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int no_anim = 0x7f02002c;

    public static int slide_down = 0x7f02002d;

    public static int slide_out_top = 0x7f02002e;

    public static int slide_up = 0x7f02002f;
  }

  public static final class color {
    private color() {}

    public static int app_blue_color = 0x7f06001d;

    public static int background_color = 0x7f06001e;

    public static int black = 0x7f060023;

    public static int blue_loading = 0x7f060440;

    public static int episode_text_color = 0x7f060068;

    public static int green_loading = 0x7f060441;

    public static int hot_search_tag_selector = 0x7f060077;

    public static int purple_200 = 0x7f0603bc;

    public static int purple_500 = 0x7f0603bd;

    public static int purple_700 = 0x7f0603be;

    public static int red_loading = 0x7f060442;

    public static int search_type_text_selector = 0x7f0603c1;

    public static int source_text_color = 0x7f0603c7;

    public static int switch_thumb_selector = 0x7f0603ce;

    public static int switch_track_selector = 0x7f0603cf;

    public static int teal_200 = 0x7f0603d0;

    public static int teal_700 = 0x7f0603d1;

    public static int text_error_color = 0x7f060443;

    public static int text_primary = 0x7f0603d2;

    public static int text_secondary = 0x7f0603d3;

    public static int text_tertiary = 0x7f0603d4;

    public static int toggle_bg = 0x7f0603d5;

    public static int toggle_selected = 0x7f0603d6;

    public static int toggle_text_normal = 0x7f0603d7;

    public static int toggle_text_selected = 0x7f0603d8;

    public static int video_episode_bg = 0x7f060427;

    public static int video_episode_selected_bg = 0x7f060428;

    public static int video_episode_selected_text_color = 0x7f060429;

    public static int video_episode_text_color = 0x7f06042a;

    public static int video_source_text_color = 0x7f06042b;

    public static int white = 0x7f06042c;

    public static int windows_background_color = 0x7f06042d;

  }

  public static final class dimen {
    private dimen() {}

    public static int favorite_item_gap = 0x7f0700b8;

    public static int favorite_item_height = 0x7f0700b9;

    public static int favorite_item_padding = 0x7f0700ba;

    public static int favorite_item_radius = 0x7f0700bb;

    public static int module_padding = 0x7f070352;

    public static int module_vertical_margin = 0x7f070353;

    public static int page_horizontal_margin = 0x7f070428;

    public static int video_player_height = 0x7f070436;

    public static int watch_history_gap = 0x7f070437;

    public static int watch_history_height = 0x7f070438;

    public static int watch_history_padding = 0x7f070439;

    public static int watch_history_radius = 0x7f07043a;
  }

  public static final class drawable {
    private drawable() {}

    public static int access_toast_background = 0x7f080080;

    public static int bg_ad_skip_dialog = 0x7f080083;

    public static int bg_badge_gold = 0x7f080084;

    public static int bg_bottom_sheet_rounded = 0x7f080085;

    public static int bg_button_blue = 0x7f080086;

    public static int bg_button_blue_light = 0x7f080087;

    public static int bg_button_continue = 0x7f080088;

    public static int bg_button_gray = 0x7f080089;

    public static int bg_button_primary = 0x7f08008a;

    public static int bg_button_red_light = 0x7f08008b;

    public static int bg_button_secondary = 0x7f08008c;

    public static int bg_button_skip = 0x7f08008d;

    public static int bg_cast_button = 0x7f08008e;

    public static int bg_circle_white = 0x7f08008f;

    public static int bg_control_toolbar = 0x7f080090;

    public static int bg_controller_inner_circle = 0x7f080091;

    public static int bg_controller_outer_circle = 0x7f080092;

    public static int bg_dialog_bottom = 0x7f080093;

    public static int bg_dlna_content = 0x7f080094;

    public static int bg_dlna_dialog = 0x7f080095;

    public static int bg_dlna_set_wifi = 0x7f080096;

    public static int bg_dlna_toast = 0x7f080097;

    public static int bg_edittext = 0x7f080098;

    public static int bg_episode_item = 0x7f080099;

    public static int bg_hot_search_tag = 0x7f08009a;

    public static int bg_hot_tab_indicator = 0x7f08009b;

    public static int bg_local_badge = 0x7f08009c;

    public static int bg_main_tab_indicator = 0x7f08009d;

    public static int bg_new_badge = 0x7f08009e;

    public static int bg_notification = 0x7f08009f;

    public static int bg_permission_tip = 0x7f0800a0;

    public static int bg_pulse_circle = 0x7f0800a1;

    public static int bg_switch_device_button = 0x7f0800a4;

    public static int bg_tab_bottom = 0x7f0800a5;

    public static int bg_tag_yellow = 0x7f0800a6;

    public static int bg_toggle_container = 0x7f0800a7;

    public static int bg_toggle_normal = 0x7f0800a8;

    public static int bg_toggle_selected = 0x7f0800a9;

    public static int bg_top_ranking_num = 0x7f0800aa;

    public static int bg_top_ranking_tag = 0x7f0800ab;

    public static int bg_top_search = 0x7f0800ac;

    public static int bg_video_mode_button = 0x7f0800ad;

    public static int bg_video_source = 0x7f0800ae;

    public static int bg_white_radius_16 = 0x7f0800af;

    public static int bg_white_radius_4 = 0x7f0800b0;

    public static int bg_white_radius_8 = 0x7f0800b1;

    public static int btn_container_background = 0x7f0800b6;

    public static int btn_play_bg = 0x7f0800b7;

    public static int btn_refresh_bg = 0x7f0800bc;

    public static int btn_retry_search_bg = 0x7f0800bd;

    public static int btn_search_bg = 0x7f0800be;

    public static int btn_stop_bg = 0x7f0800bf;

    public static int circle_background = 0x7f0800c0;

    public static int custom_checkbox = 0x7f0800d4;

    public static int custom_progress_bar = 0x7f0800d5;

    public static int custom_toast_background = 0x7f0800d6;

    public static int default_thumbnail = 0x7f0800d7;

    public static int divider_4 = 0x7f0800dd;

    public static int divider_8 = 0x7f0800de;

    public static int enter_button_background = 0x7f0800df;

    public static int expanded_search_background = 0x7f08012f;

    public static int header_dialog = 0x7f080132;

    public static int homepage = 0x7f080133;

    public static int hot_tag_background = 0x7f080134;

    public static int ic_add = 0x7f080135;

    public static int ic_analyze = 0x7f080136;

    public static int ic_analyze_disabled = 0x7f080137;

    public static int ic_arrow_down = 0x7f080139;

    public static int ic_arrow_forward = 0x7f08013a;

    public static int ic_arrow_right = 0x7f08013b;

    public static int ic_back = 0x7f08013c;

    public static int ic_back_dlna = 0x7f08013d;

    public static int ic_back_white = 0x7f08013e;

    public static int ic_baidu = 0x7f08013f;

    public static int ic_bing = 0x7f080140;

    public static int ic_camera = 0x7f080147;

    public static int ic_casting_tv = 0x7f080148;

    public static int ic_check_white = 0x7f080149;

    public static int ic_checkbox_yes = 0x7f08014a;

    public static int ic_cleanmode_dialog = 0x7f08014b;

    public static int ic_clear = 0x7f08014c;

    public static int ic_clipboard = 0x7f08014e;

    public static int ic_close = 0x7f080150;

    public static int ic_close_dialog = 0x7f080151;

    public static int ic_close_small = 0x7f080152;

    public static int ic_close_white = 0x7f080153;

    public static int ic_default_avatar = 0x7f080154;

    public static int ic_default_preview = 0x7f080155;

    public static int ic_delete = 0x7f080156;

    public static int ic_dialog_arrow = 0x7f080157;

    public static int ic_dlna = 0x7f080158;

    public static int ic_download = 0x7f080159;

    public static int ic_empty_folder = 0x7f08015a;

    public static int ic_empty_icon = 0x7f08015b;

    public static int ic_error = 0x7f08015c;

    public static int ic_error_page = 0x7f08015d;

    public static int ic_favorite = 0x7f080160;

    public static int ic_favorite_filled = 0x7f080161;

    public static int ic_floating_dlna = 0x7f080162;

    public static int ic_folder = 0x7f080163;

    public static int ic_forward_15 = 0x7f080164;

    public static int ic_full_screen = 0x7f080165;

    public static int ic_fullscreen = 0x7f080166;

    public static int ic_fullscreen_exit = 0x7f080167;

    public static int ic_gallery = 0x7f080168;

    public static int ic_home = 0x7f080169;

    public static int ic_home_normal = 0x7f08016a;

    public static int ic_home_selected = 0x7f08016b;

    public static int ic_incognito_checked = 0x7f08016c;

    public static int ic_launcher_background = 0x7f08016e;

    public static int ic_launcher_foreground = 0x7f08016f;

    public static int ic_loading_logo = 0x7f080170;

    public static int ic_mic = 0x7f080174;

    public static int ic_more = 0x7f080175;

    public static int ic_next = 0x7f08017b;

    public static int ic_next_episode = 0x7f08017c;

    public static int ic_open_file = 0x7f08017d;

    public static int ic_pause = 0x7f08017e;

    public static int ic_pause_download = 0x7f08017f;

    public static int ic_phone_storage = 0x7f080180;

    public static int ic_placeholder = 0x7f080181;

    public static int ic_play = 0x7f080182;

    public static int ic_playing = 0x7f080183;

    public static int ic_prev_episode = 0x7f080184;

    public static int ic_previous = 0x7f080185;

    public static int ic_profile = 0x7f080186;

    public static int ic_profile_normal = 0x7f080187;

    public static int ic_profile_selected = 0x7f080188;

    public static int ic_quark = 0x7f080189;

    public static int ic_refresh = 0x7f08018a;

    public static int ic_refresh_white = 0x7f08018b;

    public static int ic_rename = 0x7f08018c;

    public static int ic_resume_download = 0x7f08018d;

    public static int ic_retry = 0x7f08018e;

    public static int ic_rewind_15 = 0x7f08018f;

    public static int ic_scan = 0x7f080190;

    public static int ic_settings = 0x7f080192;

    public static int ic_shenma = 0x7f080193;

    public static int ic_sogou = 0x7f080194;

    public static int ic_splash_home = 0x7f080195;

    public static int ic_stop_cast = 0x7f080196;

    public static int ic_swipe_guide = 0x7f080197;

    public static int ic_swipe_up_arrow = 0x7f080198;

    public static int ic_tab_home = 0x7f080199;

    public static int ic_tab_tabs = 0x7f08019a;

    public static int ic_tabs = 0x7f08019b;

    public static int ic_to_float = 0x7f08019c;

    public static int ic_tv = 0x7f08019d;

    public static int ic_tv_logo = 0x7f08019e;

    public static int ic_video_placeholder = 0x7f08019f;

    public static int ic_volume_down = 0x7f0801a0;

    public static int ic_volume_up = 0x7f0801a1;

    public static int ic_window = 0x7f0801a2;

    public static int priority_tag_orange = 0x7f0801ee;

    public static int priority_tag_red = 0x7f0801ef;

    public static int progress_background = 0x7f0801f0;

    public static int progress_bar_background = 0x7f0801f1;

    public static int progress_download = 0x7f0801f2;

    public static int progress_gradient = 0x7f0801f3;

    public static int progress_loading_beam = 0x7f0801f4;

    public static int progress_thumb = 0x7f0801f5;

    public static int scan_frame_background = 0x7f0801f6;

    public static int scan_line_gradient = 0x7f0801f7;

    public static int search_background = 0x7f0801f8;

    public static int search_border_background = 0x7f0801f9;

    public static int search_engine_background = 0x7f0801fa;

    public static int search_engine_item_selector = 0x7f0801fb;

    public static int search_engine_selector = 0x7f0801fc;

    public static int search_input_background = 0x7f0801fd;

    public static int search_tab_input_border = 0x7f0801fe;

    public static int search_type_selector = 0x7f0801ff;

    public static int search_view_background = 0x7f080200;

    public static int selector_analyze_button = 0x7f080201;

    public static int selector_home_icon = 0x7f080202;

    public static int selector_profile_icon = 0x7f080203;

    public static int splashlogo = 0x7f080204;

    public static int time_progress_toast_bg = 0x7f080206;

    public static int toast_background = 0x7f080207;

    public static int toast_close = 0x7f080208;

    public static int toast_tag_background = 0x7f080209;

    public static int tooltip_background = 0x7f08020a;

    public static int web = 0x7f0802b5;
  }

  public static final class font {
    private font() {}

    public static int pingfang_sc = 0x7f090000;

    public static int pingfang_sc_medium = 0x7f090001;

    public static int pingfang_sc_regular = 0x7f090002;

    public static int pingfang_sc_semibold = 0x7f090003;
  }

  public static final class id {
    private id() {}

    public static int ProfiledeleteButton = 0x7f0a0007;

    public static int actionButton = 0x7f0a0032;

    public static int ad_switch = 0x7f0a0049;

    public static int arrow = 0x7f0a005a;

    public static int backButtonOnPlayer = 0x7f0a0064;

    public static int back_button = 0x7f0a0065;

    public static int banner = 0x7f0a0066;

    public static int bannerCard = 0x7f0a0067;

    public static int bannerContainer = 0x7f0a0068;

    public static int blockAdSwitch = 0x7f0a0070;

    public static int bottomBar = 0x7f0a0073;

    public static int bottomLinks = 0x7f0a0074;

    public static int bottomNavigation = 0x7f0a0075;

    public static int btnAddTab = 0x7f0a007a;

    public static int btnAgree = 0x7f0a007b;

    public static int btnAnalyze = 0x7f0a007c;

    public static int btnBack = 0x7f0a007d;

    public static int btnCancel = 0x7f0a007e;

    public static int btnCheckStorage = 0x7f0a007f;

    public static int btnClear = 0x7f0a0080;

    public static int btnClearFavorites = 0x7f0a0081;

    public static int btnClearHistory = 0x7f0a0082;

    public static int btnClearOrSelectAll = 0x7f0a0083;

    public static int btnClose = 0x7f0a0084;

    public static int btnConfirm = 0x7f0a0085;

    public static int btnContinue = 0x7f0a0086;

    public static int btnDelete = 0x7f0a0087;

    public static int btnDeleteFile = 0x7f0a0088;

    public static int btnDisagree = 0x7f0a0089;

    public static int btnDisagreeAndExit = 0x7f0a008a;

    public static int btnEdit = 0x7f0a008b;

    public static int btnHome = 0x7f0a008c;

    public static int btnIncognito = 0x7f0a008d;

    public static int btnNormal = 0x7f0a008e;

    public static int btnNormalDownload = 0x7f0a008f;

    public static int btnOpenFile = 0x7f0a0090;

    public static int btnRename = 0x7f0a0091;

    public static int btnSelectAll = 0x7f0a0092;

    public static int btnSkip = 0x7f0a0093;

    public static int btnSpeedUpDownload = 0x7f0a0094;

    public static int btnTabs = 0x7f0a0095;

    public static int btnView = 0x7f0a0096;

    public static int btn_arv_back = 0x7f0a0097;

    public static int btn_back_dlna = 0x7f0a0098;

    public static int btn_cast_close = 0x7f0a0099;

    public static int btn_close = 0x7f0a009a;

    public static int btn_close_dlna = 0x7f0a0400;

    public static int btn_exit_cast = 0x7f0a009b;

    public static int btn_known = 0x7f0a009c;

    public static int btn_next = 0x7f0a009d;

    public static int btn_open_now = 0x7f0a009e;

    public static int btn_play_dlna = 0x7f0a0401;

    public static int btn_play_pause = 0x7f0a009f;

    public static int btn_previous = 0x7f0a00a0;

    public static int btn_refresh_dlna = 0x7f0a00a1;

    public static int btn_retry = 0x7f0a00a2;

    public static int btn_reward_load_vertical = 0x7f0a00a3;

    public static int btn_search = 0x7f0a00a4;

    public static int btn_search_dlna = 0x7f0a0402;

    public static int btn_stop_dlna = 0x7f0a0403;

    public static int btn_volume_down = 0x7f0a00a5;

    public static int btn_volume_up = 0x7f0a00a6;

    public static int btn_wifi_settings = 0x7f0a00a7;

    public static int castCurrentTime = 0x7f0a00af;

    public static int castDeviceNameText = 0x7f0a00b0;

    public static int castForwardButton = 0x7f0a00b1;

    public static int castModeHintText = 0x7f0a00b2;

    public static int castPlayPauseButton = 0x7f0a00b3;

    public static int castProgressBackground = 0x7f0a00b4;

    public static int castProgressContainer = 0x7f0a00b5;

    public static int castProgressPlayed = 0x7f0a00b6;

    public static int castProgressThumb = 0x7f0a00b7;

    public static int castRewindButton = 0x7f0a00b8;

    public static int castToTv = 0x7f0a00b9;

    public static int castTotalTime = 0x7f0a00ba;

    public static int castVideoTitle = 0x7f0a00bb;

    public static int cast_control_layout = 0x7f0a00bc;

    public static int cast_title = 0x7f0a00bd;

    public static int castingIcon = 0x7f0a00be;

    public static int castingOverlay = 0x7f0a00bf;

    public static int castingText = 0x7f0a00c0;

    public static int cbDefaultEnable = 0x7f0a00c1;

    public static int cbDeleteFile = 0x7f0a00c2;

    public static int cbDeleteSource = 0x7f0a00c3;

    public static int centerContainer = 0x7f0a00c5;

    public static int centerControlLayout = 0x7f0a00c6;

    public static int centerPlayPauseButton = 0x7f0a00c9;

    public static int checkbox = 0x7f0a00cf;

    public static int checkboxContainer = 0x7f0a00d0;

    public static int checkboxDeleteFiles = 0x7f0a00d1;

    public static int clearHistoryButton = 0x7f0a00d5;

    public static int clipboardActionIcon = 0x7f0a00d9;

    public static int clipboardIcon = 0x7f0a00da;

    public static int clipboardUrlLayout = 0x7f0a00db;

    public static int clipboardUrlText = 0x7f0a00dc;

    public static int closeButton = 0x7f0a00de;

    public static int comHint = 0x7f0a00e1;

    public static int contactUs = 0x7f0a00e9;

    public static int container = 0x7f0a00ea;

    public static int contentContainer = 0x7f0a00ec;

    public static int contentLayout = 0x7f0a00ed;

    public static int contentScrollView = 0x7f0a00ef;

    public static int content_area = 0x7f0a00f0;

    public static int controlToolbar = 0x7f0a00f3;

    public static int controller_container = 0x7f0a00f4;

    public static int currentTime = 0x7f0a00fa;

    public static int custom_tab_icon = 0x7f0a0404;

    public static int cv_pic_content = 0x7f0a00fe;

    public static int dateText = 0x7f0a0101;

    public static int deleteButton = 0x7f0a0107;

    public static int device_icon = 0x7f0a0110;

    public static int device_list_container = 0x7f0a0111;

    public static int device_name = 0x7f0a0112;

    public static int device_search_layout = 0x7f0a0113;

    public static int dialog_title = 0x7f0a0115;

    public static int discovered_devices_label = 0x7f0a011c;

    public static int divider = 0x7f0a011e;

    public static int dlna_dialog_title = 0x7f0a0405;

    public static int downloadNewBadge = 0x7f0a011f;

    public static int downloadPath = 0x7f0a0120;

    public static int downloadSetting = 0x7f0a0121;

    public static int downloadVideo = 0x7f0a0122;

    public static int dramaRecyclerView = 0x7f0a012b;

    public static int emptyFavoritesView = 0x7f0a0136;

    public static int emptyHistoryView = 0x7f0a0137;

    public static int emptyText = 0x7f0a0138;

    public static int emptyView = 0x7f0a0139;

    public static int empty_view = 0x7f0a013a;

    public static int enterButton = 0x7f0a0140;

    public static int enterDownloadPage = 0x7f0a0141;

    public static int enterEditMode = 0x7f0a0142;

    public static int episodeCount = 0x7f0a0144;

    public static int episodeEmptyView = 0x7f0a0145;

    public static int episodeGrid = 0x7f0a0146;

    public static int episodeText = 0x7f0a0147;

    public static int errorMessage = 0x7f0a0148;

    public static int errorTitle = 0x7f0a0149;

    public static int error_layout = 0x7f0a014a;

    public static int error_page_title = 0x7f0a014b;

    public static int etFileName = 0x7f0a014d;

    public static int exo_controller = 0x7f0a0158;

    public static int expandedSearchInput = 0x7f0a0181;

    public static int expandedSearchLayout = 0x7f0a0182;

    public static int expanded_scan_icon = 0x7f0a0184;

    public static int favorite = 0x7f0a0186;

    public static int favoriteBtn = 0x7f0a0187;

    public static int favoritesRecyclerView = 0x7f0a0188;

    public static int fileIcon = 0x7f0a0189;

    public static int fileInfo = 0x7f0a018a;

    public static int fileName = 0x7f0a018b;

    public static int fl_no_data = 0x7f0a019c;

    public static int forward15Button = 0x7f0a01a0;

    public static int fullscreenBtn = 0x7f0a01a3;

    public static int fullscreenButton = 0x7f0a01a4;

    public static int gallery_icon = 0x7f0a01a6;

    public static int guidePhoneImage = 0x7f0a01b0;

    public static int guideText = 0x7f0a01b1;

    public static int headerText = 0x7f0a01b2;

    public static int historyChipGroup = 0x7f0a01b8;

    public static int hotSearchChipGroup = 0x7f0a01be;

    public static int hotSearchRecyclerView = 0x7f0a01bf;

    public static int httpsHint = 0x7f0a01c0;

    public static int ic_playing_gif = 0x7f0a01c1;

    public static int icpText = 0x7f0a01c5;

    public static int imageView = 0x7f0a01ca;

    public static int incognitoTips = 0x7f0a01cd;

    public static int inner_circle = 0x7f0a01d0;

    public static int inputIncognitoButton = 0x7f0a01d1;

    public static int itemDownloadPath = 0x7f0a01d7;

    public static int iv_back = 0x7f0a01da;

    public static int iv_cast_icon = 0x7f0a01db;

    public static int iv_content = 0x7f0a01dc;

    public static int iv_cover = 0x7f0a01dd;

    public static int iv_search = 0x7f0a01e0;

    public static int iv_share = 0x7f0a01e1;

    public static int leftButtonGroup = 0x7f0a01e7;

    public static int ll_infos = 0x7f0a01f3;

    public static int ll_labels = 0x7f0a01f4;

    public static int ll_more = 0x7f0a01f5;

    public static int loadingLayout = 0x7f0a01f6;

    public static int loadingLogo = 0x7f0a01f7;

    public static int loadingProgress = 0x7f0a01f8;

    public static int loadingProgressBar = 0x7f0a01f9;

    public static int loadingSpeed = 0x7f0a01fa;

    public static int loadingText = 0x7f0a01fb;

    public static int loadingTextOfViewPager = 0x7f0a01fc;

    public static int loading_view = 0x7f0a01fd;

    public static int localBadge = 0x7f0a01fe;

    public static int mainContainer = 0x7f0a0200;

    public static int mainPageTab = 0x7f0a0201;

    public static int mainSearchMore = 0x7f0a0202;

    public static int messageText = 0x7f0a0221;

    public static int modeToggleBar = 0x7f0a0225;

    public static int nav_home = 0x7f0a0244;

    public static int nav_profile = 0x7f0a0245;

    public static int nav_window = 0x7f0a0246;

    public static int nextEpisode = 0x7f0a0254;

    public static int nextEpisodeBtn = 0x7f0a0255;

    public static int noHistoryText = 0x7f0a0256;

    public static int normalMode = 0x7f0a025b;

    public static int normalScan_icon = 0x7f0a025c;

    public static int normalSearchLayout = 0x7f0a025d;

    public static int outer_circle = 0x7f0a0277;

    public static int playPauseButton = 0x7f0a0289;

    public static int playerErrorText = 0x7f0a028a;

    public static int playerRootLayout = 0x7f0a028b;

    public static int playerView = 0x7f0a028c;

    public static int prevEpisode = 0x7f0a0291;

    public static int prevEpisodeBtn = 0x7f0a0292;

    public static int preview_view = 0x7f0a0293;

    public static int priorityTag = 0x7f0a0294;

    public static int privacyPolicy = 0x7f0a0295;

    public static int progressBackground = 0x7f0a0297;

    public static int progressBar = 0x7f0a0298;

    public static int progressBuffered = 0x7f0a0299;

    public static int progressContainer = 0x7f0a029a;

    public static int progressPlayed = 0x7f0a029b;

    public static int progressText = 0x7f0a029c;

    public static int progressThumb = 0x7f0a029d;

    public static int progressView = 0x7f0a029e;

    public static int pulse_circle = 0x7f0a02a3;

    public static int rankText = 0x7f0a02a9;

    public static int rbBaidu = 0x7f0a02ab;

    public static int rbBing = 0x7f0a02ac;

    public static int rbQuark = 0x7f0a02ad;

    public static int rbShenMa = 0x7f0a02ae;

    public static int rbSogou = 0x7f0a02af;

    public static int recyclerView = 0x7f0a02b1;

    public static int refreshButton = 0x7f0a02b2;

    public static int retryButton = 0x7f0a02b5;

    public static int retrySearchButton = 0x7f0a02b6;

    public static int rewind15Button = 0x7f0a02b8;

    public static int rightButtonGroup = 0x7f0a02ba;

    public static int rl_ad = 0x7f0a02be;

    public static int root_layout = 0x7f0a02c0;

    public static int rv_content = 0x7f0a02c3;

    public static int rv_content_dlna = 0x7f0a0406;

    public static int rv_devices = 0x7f0a02c4;

    public static int rv_tags = 0x7f0a02c5;

    public static int scan_frame = 0x7f0a02ca;

    public static int scan_line = 0x7f0a02cb;

    public static int searchButton = 0x7f0a02d2;

    public static int searchEngineBar = 0x7f0a02d3;

    public static int searchEngineRadioBar = 0x7f0a02d4;

    public static int searchHorizonProgress = 0x7f0a0407;

    public static int searchInput = 0x7f0a02d5;

    public static int selectedType = 0x7f0a02e2;

    public static int share = 0x7f0a02e4;

    public static int share_board = 0x7f0a02e5;

    public static int share_cancel = 0x7f0a02e6;

    public static int share_circle = 0x7f0a02e7;

    public static int share_qq = 0x7f0a02e8;

    public static int share_qzone = 0x7f0a02e9;

    public static int share_root = 0x7f0a02ea;

    public static int share_wx = 0x7f0a02eb;

    public static int sizeText = 0x7f0a02f3;

    public static int skipAdSwitch = 0x7f0a02f4;

    public static int sourceContainer = 0x7f0a02fe;

    public static int sourceText = 0x7f0a02ff;

    public static int speedButton = 0x7f0a0303;

    public static int speedOptionContainer = 0x7f0a0304;

    public static int speedText = 0x7f0a0305;

    public static int speed_12x = 0x7f0a0306;

    public static int speed_15x = 0x7f0a0307;

    public static int speed_1x = 0x7f0a0308;

    public static int speed_25x = 0x7f0a0309;

    public static int speed_2x = 0x7f0a030a;

    public static int speed_3x = 0x7f0a030b;

    public static int splash_container = 0x7f0a030d;

    public static int splash_container_half_size = 0x7f0a030e;

    public static int splash_half_size_image = 0x7f0a030f;

    public static int splash_half_size_layout = 0x7f0a0310;

    public static int statusText = 0x7f0a0322;

    public static int storageInfoText = 0x7f0a0325;

    public static int subtitleText = 0x7f0a0329;

    public static int subtitle_text = 0x7f0a032a;

    public static int swipeAnimation = 0x7f0a032d;

    public static int swipeGuideOverlay = 0x7f0a032e;

    public static int switchDeviceButton = 0x7f0a032f;

    public static int switchWifiOnly = 0x7f0a0330;

    public static int tabPreview = 0x7f0a0332;

    public static int tabTitle = 0x7f0a0333;

    public static int tab_title = 0x7f0a0408;

    public static int tabsRecyclerView = 0x7f0a0334;

    public static int tagText = 0x7f0a0335;

    public static int thumbnail = 0x7f0a0354;

    public static int thumbnailImage = 0x7f0a0355;

    public static int tipsText = 0x7f0a0357;

    public static int title = 0x7f0a0358;

    public static int titleBar = 0x7f0a0359;

    public static int titleText = 0x7f0a035b;

    public static int titleView = 0x7f0a035c;

    public static int title_text = 0x7f0a035f;

    public static int toolbar = 0x7f0a0361;

    public static int toolbarFullscreen = 0x7f0a0362;

    public static int topBorder = 0x7f0a0364;

    public static int totalTime = 0x7f0a0367;

    public static int tvAdMessage = 0x7f0a0389;

    public static int tvContent = 0x7f0a038a;

    public static int tvCount = 0x7f0a038b;

    public static int tvDescription = 0x7f0a038c;

    public static int tvDownloadPath = 0x7f0a038d;

    public static int tvHotTag = 0x7f0a038e;

    public static int tvIndex = 0x7f0a038f;

    public static int tvInfo = 0x7f0a0390;

    public static int tvMessage = 0x7f0a0391;

    public static int tvShare = 0x7f0a0392;

    public static int tvTitle = 0x7f0a0393;

    public static int tvVisitOriginal = 0x7f0a0394;

    public static int tvWarningContent = 0x7f0a0395;

    public static int tv_cast_status = 0x7f0a039b;

    public static int tv_confirm = 0x7f0a039c;

    public static int tv_desc = 0x7f0a039d;

    public static int tv_hot_num = 0x7f0a03a0;

    public static int tv_name = 0x7f0a03a1;

    public static int tv_ranking_num = 0x7f0a03a4;

    public static int tv_tip_dlna = 0x7f0a0409;

    public static int typeSelector = 0x7f0a03a5;

    public static int type_drama = 0x7f0a03a6;

    public static int type_movie = 0x7f0a03a7;

    public static int type_unlimited = 0x7f0a03a8;

    public static int userAgreement = 0x7f0a03bc;

    public static int userAvatar = 0x7f0a03bd;

    public static int userDesc = 0x7f0a03be;

    public static int userInfoLayout = 0x7f0a03bf;

    public static int userName = 0x7f0a03c0;

    public static int videoContainer = 0x7f0a03c3;

    public static int videoTitle = 0x7f0a03c4;

    public static int viewCountText = 0x7f0a03c6;

    public static int viewPager = 0x7f0a03c7;

    public static int viewTab = 0x7f0a03c8;

    public static int view_divider = 0x7f0a03c9;

    public static int watchHistoryRecyclerView = 0x7f0a03d2;

    public static int watchTime = 0x7f0a03d3;

    public static int webView = 0x7f0a03d4;

    public static int webcon_image = 0x7f0a040a;

    public static int wwwHint = 0x7f0a03e0;

  }

  public static final class layout {
    private layout() {}

    public static int activity_ad_splash = 0x7f0d001c;

    public static int activity_dlna_device = 0x7f0d001d;

    public static int activity_download_directory = 0x7f0d001e;

    public static int activity_download_manager = 0x7f0d001f;

    public static int activity_download_settings = 0x7f0d0020;

    public static int activity_favorite_list = 0x7f0d0021;

    public static int activity_hot_search = 0x7f0d0022;

    public static int activity_main = 0x7f0d0023;

    public static int activity_profile = 0x7f0d0024;

    public static int activity_reward_video = 0x7f0d0025;

    public static int activity_scan = 0x7f0d0026;

    public static int activity_splash = 0x7f0d0027;

    public static int activity_tabs = 0x7f0d0028;

    public static int activity_watch_history = 0x7f0d0029;

    public static int activity_web_view = 0x7f0d002a;

    public static int agent_web = 0x7f0d002b;

    public static int clipboard_access_toast = 0x7f0d002d;

    public static int custom_player_controller = 0x7f0d002f;

    public static int custom_toast = 0x7f0d0030;

    public static int dialog_bind_device = 0x7f0d0040;

    public static int dialog_clear_confirm = 0x7f0d0041;

    public static int dialog_clear_downloads = 0x7f0d0042;

    public static int dialog_delete_confirm = 0x7f0d0043;

    public static int dialog_delete_file_confirm = 0x7f0d0044;

    public static int dialog_dlna_cast = 0x7f0d0045;

    public static int dialog_dlna_device = 0x7f0d0100;

    public static int dialog_download_more_options = 0x7f0d0046;

    public static int dialog_file_not_found = 0x7f0d0047;

    public static int dialog_index_res = 0x7f0d0048;

    public static int dialog_privacy_warning = 0x7f0d0049;

    public static int dialog_privacy_welcome = 0x7f0d004a;

    public static int dialog_rename = 0x7f0d004b;

    public static int dialog_share_board = 0x7f0d004c;

    public static int dialog_speedup_choice = 0x7f0d004d;

    public static int dialog_wifionly_tips = 0x7f0d004e;

    public static int dlna_toast_layout = 0x7f0d004f;

    public static int fragment_drama = 0x7f0d005a;

    public static int fragment_hot_search = 0x7f0d005b;

    public static int fragment_top_ranking = 0x7f0d005c;

    public static int item_dlna_device = 0x7f0d005f;

    public static int item_download = 0x7f0d0060;

    public static int item_download_header = 0x7f0d0061;

    public static int item_favorite = 0x7f0d0062;

    public static int item_file = 0x7f0d0063;

    public static int item_history_date_header = 0x7f0d0064;

    public static int item_history_record_vertical = 0x7f0d0065;

    public static int item_hot_search = 0x7f0d0066;

    public static int item_rv_hot_search_tag = 0x7f0d0067;

    public static int item_rv_top_ranking = 0x7f0d0068;

    public static int item_search_tab = 0x7f0d0069;

    public static int item_tab = 0x7f0d006a;

    public static int item_top_ranking_tag = 0x7f0d006b;

    public static int item_video_episode = 0x7f0d006c;

    public static int item_video_source = 0x7f0d006d;

    public static int item_watch_history = 0x7f0d006e;

    public static int layout_ad_skip_prompt = 0x7f0d006f;

    public static int layout_bottom_navigation = 0x7f0d0070;

    public static int layout_cast_floating_button = 0x7f0d0071;

    public static int layout_clean_mode_dialog = 0x7f0d0072;

    public static int layout_clean_mode_tips = 0x7f0d0073;

    public static int layout_download_notification = 0x7f0d0074;

    public static int layout_error = 0x7f0d0075;

    public static int layout_insufficient_storage_dialog = 0x7f0d0076;

    public static int layout_notification_permission_tip = 0x7f0d0077;

    public static int layout_permission_tip = 0x7f0d0078;

    public static int layout_player_error = 0x7f0d0079;

    public static int layout_player_loading = 0x7f0d007a;

    public static int layout_search_suggestions = 0x7f0d007b;

    public static int layout_state_error = 0x7f0d007c;

    public static int layout_storage_permission_tip = 0x7f0d007d;

    public static int layout_swipe_guide_overlay = 0x7f0d007e;

    public static int layout_video_player = 0x7f0d007f;

    public static int popup_speed_options = 0x7f0d00c5;

    public static int time_progress_toast = 0x7f0d00cc;

  }

  public static final class menu {
    private menu() {}

    public static int search_type_menu = 0x7f0f0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_hot_back = 0x7f100000;

    public static int ic_hot_search = 0x7f100001;

    public static int ic_hot_share = 0x7f100002;

    public static int ic_index_pop_close = 0x7f100003;

    public static int ic_launcher = 0x7f100004;

    public static int ic_launcher_foreground = 0x7f100005;

    public static int ic_launcher_round = 0x7f100006;

    public static int ic_main_tab_more = 0x7f100007;

    public static int ic_more_arrow = 0x7f100008;

    public static int ic_play_more = 0x7f100009;

    public static int ic_share_black = 0x7f10000a;

    public static int ic_share_circle = 0x7f10000b;

    public static int ic_share_qq = 0x7f10000c;

    public static int ic_share_qzone = 0x7f10000d;

    public static int ic_share_wx = 0x7f10000e;

    public static int ic_top_search_like = 0x7f10000f;

    public static int ic_top_search_logo = 0x7f100010;
  }

  public static final class raw {
    private raw() {}

    public static int ic_launcher = 0x7f120000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f130038;

    public static int swipe_guide_description = 0x7f130156;

    public static int swipe_up = 0x7f130157;

    public static int watch_progress = 0x7f13021a;
  }

  public static final class style {
    private style() {}

    public static int AppBottomSheetDialogTheme = 0x7f14000c;

    public static int AppBottomSheetStyle = 0x7f14000d;

    public static int CleanModeCheckbox = 0x7f14012a;

    public static int CustomPopupMenu = 0x7f14012b;

    public static int CustomPopupMenuStyle = 0x7f14012c;

    public static int CustomTabText = 0x7f14012d;

    public static int DlnaDialogTheme = 0x7f140130;

    public static int PlayerText = 0x7f140185;

    public static int PlayerTimeText = 0x7f140186;

    public static int RoundedImageView4px = 0x7f140188;

    public static int SelectTabText = 0x7f14019b;

    public static int SpeedOption = 0x7f1401f8;

    public static int SpeedPopupMenuStyle = 0x7f1401f9;

    public static int Theme_HotSearch = 0x7f1402b4;

    public static int Theme_WebViewApp = 0x7f140303;

    public static int Theme_WebViewApp_Launcher = 0x7f140304;

    public static int Theme_WebViewApp_NoActionBar = 0x7f140305;

    public static int TransparentBottomSheetDialog = 0x7f14037e;

    public static int TransparentNoAnimationTheme = 0x7f14037f;

    public static int UpdateDialogMessageStyle = 0x7f140380;

    public static int UpdateDialogShape = 0x7f140381;

    public static int UpdateDialogStyle = 0x7f140382;

    public static int UpdateDialogTitleStyle = 0x7f140383;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f160000;

    public static int data_extraction_rules = 0x7f160001;

    public static int filepaths = 0x7f160002;

    public static int network_security_config = 0x7f160007;

    public static int pangle_file_paths = 0x7f160008;
  }
  public static final class array {
    private array() {}

    public static int ad_urls = 0x7f030000;
  }
}
