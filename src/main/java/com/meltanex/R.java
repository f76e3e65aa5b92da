package com.meltanex;

public final class R {

    public static final class array {
        public static final int age_periods = 2130903040;
        public static final int age_periods_values = 2130903041;
        public static final int camera_engines = 2130903042;
        public static final int camera_engines_values = 2130903043;
        public static final int color_themes = 2130903044;
        public static final int color_themes_values = 2130903045;
        public static final int filter_mode_options = 2130903046;
        public static final int nearestcounts = 2130903047;
        public static final int p_age_periods = 2130903048;
        public static final int p_age_periods_values = 2130903049;
        public static final int server_endpoints = 2130903050;
        public static final int server_endpoints_values = 2130903051;
        public static final int sort_order_options = 2130903052;
        public static final int syncages = 2130903053;
        public static final int syncages_values = 2130903054;
        public static final int update_channels = 2130903055;
        public static final int update_channels_values = 2130903056;

        private array() {
        }
    }

    public static final class attr {
        public static final int colorAppAccentText = 2130968806;
        public static final int colorAppBar = 2130968807;
        public static final int colorAppIconBgPrimary = 2130968808;
        public static final int colorAppIconFgPrimary = 2130968809;
        public static final int colorAppRipple = 2130968810;

        private attr() {
        }
    }

    public static final class color {
        public static final int color_accent_text = 2131099695;
        public static final int color_accent_text_green = 2131099696;
        public static final int color_account_spinner_bg = 2131099697;
        public static final int color_app_bar = 2131099698;
        public static final int color_app_bar_green = 2131099699;
        public static final int color_background = 2131099700;
        public static final int color_button_disabled_bg = 2131099701;
        public static final int color_button_disabled_text = 2131099702;
        public static final int color_button_text = 2131099703;
        public static final int color_divider = 2131099704;
        public static final int color_icon_bg_info = 2131099705;
        public static final int color_icon_bg_location = 2131099706;
        public static final int color_icon_bg_neutral = 2131099707;
        public static final int color_icon_bg_poster = 2131099708;
        public static final int color_icon_bg_primary = 2131099709;
        public static final int color_icon_bg_primary_green = 2131099710;
        public static final int color_icon_bg_rating = 2131099711;
        public static final int color_icon_fg_info = 2131099712;
        public static final int color_icon_fg_location = 2131099713;
        public static final int color_icon_fg_neutral = 2131099714;
        public static final int color_icon_fg_poster = 2131099715;
        public static final int color_icon_fg_primary = 2131099716;
        public static final int color_icon_fg_primary_green = 2131099717;
        public static final int color_icon_fg_rating = 2131099718;
        public static final int color_on_primary = 2131099719;
        public static final int color_primary = 2131099720;
        public static final int color_primary_green = 2131099721;
        public static final int color_primary_variant = 2131099722;
        public static final int color_primary_variant_green = 2131099723;
        public static final int color_ripple = 2131099724;
        public static final int color_ripple_green = 2131099725;
        public static final int color_row_status_alert = 2131099726;
        public static final int color_row_status_info = 2131099727;
        public static final int color_row_status_ok = 2131099728;
        public static final int color_row_status_pending = 2131099729;
        public static final int color_surface = 2131099730;
        public static final int color_text_disabled = 2131099731;
        public static final int color_text_primary = 2131099732;
        public static final int color_text_secondary = 2131099733;
        public static final int color_transfer_bg_done = 2131099734;
        public static final int color_transfer_bg_overdue = 2131099735;
        public static final int color_transfer_bg_pending = 2131099736;
        public static final int ic_launcher_background = 2131099785;

        private color() {
        }
    }

    public static final class drawable {
        public static final int bg_button_primary = 2131230841;
        public static final int bg_icon_chip = 2131230842;
        public static final int bg_icon_chip_neutral = 2131230843;
        public static final int bg_icon_chip_poster = 2131230844;
        public static final int bg_icon_chip_rating = 2131230845;
        public static final int bg_row_action_item = 2131230846;
        public static final int bg_spinner_border = 2131230847;
        public static final int correct = 2131230856;
        public static final int dist = 2131230862;
        public static final int glu = 2131230863;
        public static final int ic_action_search = 2131230864;
        public static final int ic_bug_report = 2131230867;
        public static final int ic_camera = 2131230874;
        public static final int ic_chevron_right = 2131230875;
        public static final int ic_gallery = 2131230878;
        public static final int ic_navigation = 2131230887;
        public static final int ic_refresh = 2131230888;
        public static final int icontempl = 2131230890;
        public static final int info = 2131230892;
        public static final int lightsoff = 2131230893;
        public static final int lightson = 2131230894;
        public static final int location = 2131230895;
        public static final int map = 2131230907;
        public static final int move = 2131230918;
        public static final int photon = 2131230970;
        public static final int photook = 2131230971;
        public static final int poster = 2131230972;
        public static final int raten = 2131230974;
        public static final int rateok = 2131230975;
        public static final int round_bg = 2131230976;
        public static final int search = 2131230977;
        public static final int settings = 2131230978;
        public static final int sphoton = 2131230979;
        public static final int sphotook = 2131230980;
        public static final int sync = 2131230981;
        public static final int task = 2131230982;
        public static final int tick = 2131230984;
        public static final int transfers = 2131230987;
        public static final int uploadn = 2131230988;
        public static final int uploadok = 2131230989;
        public static final int widget = 2131230990;

        private drawable() {
        }
    }

    public static final class id {
        public static final int accountRowActiveChip = 2131296304;
        public static final int accountRowDelete = 2131296305;
        public static final int accountRowLabel = 2131296306;
        public static final int accountRowSubtitle = 2131296307;
        public static final int accountSpinner = 2131296308;
        public static final int accountSwitchHint = 2131296309;
        public static final int accounts = 2131296310;
        public static final int addAccountButton = 2131296331;
        public static final int addButton = 2131296332;
        public static final int browseButton = 2131296354;
        public static final int bt_apply = 2131296355;
        public static final int bt_image = 2131296356;
        public static final int bt_saveAccount = 2131296357;
        public static final int buttonElement = 2131296358;
        public static final int cancelButton = 2131296360;
        public static final int captureButton = 2131296362;
        public static final int captureLabelText = 2131296363;
        public static final int cellPhotoImage = 2131296364;
        public static final int cellPhotoLabel = 2131296365;
        public static final int checkBox = 2131296373;
        public static final int checkupdate = 2131296376;
        public static final int clearButton = 2131296379;
        public static final int commentTextField = 2131296385;
        public static final int commitButton = 2131296386;
        public static final int distanceLabel = 2131296419;
        public static final int editText1 = 2131296431;
        public static final int editText2 = 2131296432;
        public static final int editText3 = 2131296433;
        public static final int et_count = 2131296443;
        public static final int et_description = 2131296444;
        public static final int et_endpoint = 2131296445;
        public static final int et_login = 2131296446;
        public static final int et_password = 2131296447;
        public static final int et_type = 2131296448;
        public static final int et_uwagi = 2131296449;
        public static final int et_vendor = 2131296450;
        public static final int exposureSeekBar = 2131296454;
        public static final int filterControlsBlock = 2131296463;
        public static final int filterModeSpinner = 2131296464;
        public static final int flashButton = 2131296471;
        public static final int forceSortButton = 2131296474;
        public static final int forcedUpdateManageAccountsLink = 2131296475;
        public static final int forcedUpdateMessage = 2131296476;
        public static final int forcedUpdateNowButton = 2131296477;
        public static final int forcedUpdateRecheckButton = 2131296478;
        public static final int forcedUpdateStatus = 2131296479;
        public static final int forcesync = 2131296480;
        public static final int fullscreenCaption = 2131296483;
        public static final int fullscreenImage = 2131296484;
        public static final int fullscreenPageBadge = 2131296485;
        public static final int fullscreenPhotoImage = 2131296486;
        public static final int fullscreenPhotoLabel = 2131296487;
        public static final int fullscreenResendButton = 2131296488;
        public static final int fullscreenShareButton = 2131296489;
        public static final int galleryGrid = 2131296491;
        public static final int galleryTitle = 2131296492;
        public static final int gpsStatusLabel = 2131296496;
        public static final int gridOverlay = 2131296499;
        public static final int image = 2131296514;
        public static final int imageView1 = 2131296515;
        public static final int itemCheckBox = 2131296521;
        public static final int itemIcon = 2131296522;
        public static final int itemIndicator = 2131296523;
        public static final int itemIndicatorTitle = 2131296524;
        public static final int itemLabel = 2131296525;
        public static final int jaBrowsePhotoButton = 2131296527;
        public static final int jaLightsOFFButton = 2131296528;
        public static final int jaLightsONButton = 2131296529;
        public static final int jaPhotoGridContainer = 2131296530;
        public static final int jaPhotoPreview = 2131296531;
        public static final int jaSendButton = 2131296532;
        public static final int jaSerialButton = 2131296533;
        public static final int jaSerialIcon = 2131296534;
        public static final int jaSetRateButton = 2131296535;
        public static final int jaShowInfoButton = 2131296536;
        public static final int jaShowOnMapButton = 2131296537;
        public static final int jaShowPlakatButton = 2131296538;
        public static final int jaTakePhotoButton = 2131296539;
        public static final int jaTakePhotoIcon = 2131296540;
        public static final int jaTakePhotoSubtitle = 2131296541;
        public static final int jobIcon = 2131296542;
        public static final int jobIndicatorTitle = 2131296543;
        public static final int jobLabel = 2131296544;
        public static final int linearLayout1 = 2131296555;
        public static final int listLabel = 2131296556;
        public static final int listLabelCheck = 2131296557;
        public static final int listLabelGreenDot = 2131296558;
        public static final int listLabelRedDot = 2131296559;
        public static final int locNumber = 2131296562;
        public static final int loggedUser = 2131296564;
        public static final int loginButton = 2131296565;
        public static final int loginDialog = 2131296566;
        public static final int pageNumber = 2131296660;
        public static final int pageNumberLabel = 2131296661;
        public static final int photoButton = 2131296673;
        public static final int photoFileName = 2131296674;
        public static final int photoGallery = 2131296675;
        public static final int photoListIcon = 2131296676;
        public static final int photoSize = 2131296677;
        public static final int photoUpload = 2131296678;
        public static final int progressBar1 = 2131296686;
        public static final int rememberDefaultOrderButton = 2131296693;
        public static final int rememberSiteOrderButton = 2131296694;
        public static final int resetSiteOrderButton = 2131296696;
        public static final int reviewAcceptButton = 2131296698;
        public static final int reviewCancelButton = 2131296699;
        public static final int reviewControlsOverlay = 2131296700;
        public static final int reviewLabelArea = 2131296701;
        public static final int reviewPhoto = 2131296702;
        public static final int reviewRetakeButton = 2131296703;
        public static final int reviewStrona = 2131296704;
        public static final int rowNo = 2131296710;
        public static final int rowPhotoPreview = 2131296711;
        public static final int row_icon = 2131296712;
        public static final int row_subtitle = 2131296714;
        public static final int row_title = 2131296715;
        public static final int scanButton = 2131296721;
        public static final int scrollView1 = 2131296727;
        public static final int searchElement = 2131296729;
        public static final int searchTextField = 2131296730;
        public static final int sendAllButton = 2131296746;
        public static final int sendDebugLogButton = 2131296747;
        public static final int sendDoneButton = 2131296748;
        public static final int settings = 2131296749;
        public static final int sideOrderChevron = 2131296754;
        public static final int sideOrderControlsBlock = 2131296755;
        public static final int sideOrderHeaderRow = 2131296756;
        public static final int sortOrderSpinner = 2131296764;
        public static final int sp_endpoint = 2131296765;
        public static final int statusLabel = 2131296784;
        public static final int swapPhotosButton = 2131296789;
        public static final int syncStatusLabel = 2131296791;
        public static final int taskDistance = 2131296806;
        public static final int taskIcon = 2131296807;
        public static final int taskIndicatorTitle = 2131296808;
        public static final int taskLabel = 2131296809;
        public static final int taskLabelBlue = 2131296810;
        public static final int taskLabelGreen = 2131296811;
        public static final int taskLabelRed = 2131296812;
        public static final int text = 2131296813;
        public static final int textView1 = 2131296820;
        public static final int textView2 = 2131296821;
        public static final int textView3 = 2131296822;
        public static final int textView5 = 2131296823;
        public static final int tileCaption = 2131296833;
        public static final int tilePageBadge = 2131296834;
        public static final int tileStatusBadge = 2131296835;
        public static final int tileThumbnail = 2131296836;
        public static final int titleLabel = 2131296840;
        public static final int toast_layout_root = 2131296842;
        public static final int transferContentRow = 2131296847;
        public static final int transferDate = 2131296848;
        public static final int transferIcon = 2131296849;
        public static final int transferLabel = 2131296850;
        public static final int transferRow = 2131296851;
        public static final int transferSectionHeader = 2131296852;
        public static final int transferStatusLabel = 2131296853;
        public static final int transfers = 2131296854;
        public static final int tv_description = 2131296866;
        public static final int tv_type = 2131296867;
        public static final int tv_verifyStatus = 2131296868;
        public static final int viewFinder = 2131296874;
        public static final int web_engine = 2131296882;
        public static final int widgetButton = 2131296883;
        public static final int zasWidget = 2131296889;

        private id() {
        }
    }

    public static final class layout {
        public static final int accountform = 2131492892;
        public static final int accountmanagerlist = 2131492893;
        public static final int accountrow = 2131492894;
        public static final int cameraxactivity = 2131492895;
        public static final int checklistitem = 2131492896;
        public static final int dialog_photo_fullscreen = 2131492913;
        public static final int dialog_photo_review = 2131492914;
        public static final int forcedupdate = 2131492916;
        public static final int inconlistitem = 2131492920;
        public static final int info_two_line_item = 2131492921;
        public static final int jobactivity = 2131492922;
        public static final int listactivity = 2131492923;
        public static final int login_dialog = 2131492924;
        public static final int main = 2131492930;
        public static final int photo_grid_cell = 2131492983;
        public static final int photofullscreen = 2131492984;
        public static final int photogallery = 2131492985;
        public static final int phototile = 2131492986;
        public static final int posteractivity = 2131492987;
        public static final int postersactivity = 2131492988;
        public static final int pref_category_header = 2131492989;
        public static final int rateitem = 2131493006;
        public static final int ratesactivity = 2131493007;
        public static final int row_action_item = 2131493008;
        public static final int serialactivity = 2131493012;
        public static final int seriallistitem = 2131493013;
        public static final int simpleitem = 2131493014;
        public static final int tasklistitem = 2131493016;
        public static final int toast = 2131493017;
        public static final int transferitem = 2131493018;
        public static final int uploadlistitem = 2131493019;
        public static final int webview = 2131493020;
        public static final int widget = 2131493021;

        private layout() {
        }
    }

    public static final class menu {
        public static final int main_menu = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;
        public static final int ic_launcher_foreground = 2131689473;
        public static final int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int side_order = 2131820544;

        private raw() {
        }
    }

    public static final class string {
        public static final int account_delete_confirm = 2131886107;
        public static final int account_delete_confirm_active = 2131886108;
        public static final int account_delete_confirm_last = 2131886109;
        public static final int account_delete_confirm_last_pending = 2131886110;
        public static final int account_delete_confirm_pending = 2131886111;
        public static final int account_edit_password_hint = 2131886112;
        public static final int account_endpoint_edit_hint = 2131886113;
        public static final int account_field_endpoint = 2131886114;
        public static final int account_field_login = 2131886115;
        public static final int account_field_password = 2131886116;
        public static final int account_field_vendor = 2131886117;
        public static final int account_onboarding_required = 2131886118;
        public static final int account_switch_hint = 2131886119;
        public static final int account_verify_failed = 2131886120;
        public static final int account_verifying = 2131886121;
        public static final int active_account_chip = 2131886122;
        public static final int app_name = 2131886124;
        public static final int app_not_confiured = 2131886125;
        public static final int btn_add_account = 2131886134;
        public static final int btn_delete_account = 2131886135;
        public static final int btn_save_account = 2131886136;
        public static final int btn_settings = 2131886137;
        public static final int btn_termiate = 2131886138;
        public static final int calculating = 2131886139;
        public static final int check = 2131886150;
        public static final int check_list = 2131886151;
        public static final int clear = 2131886152;
        public static final int distance = 2131886156;
        public static final int find_nearest = 2131886163;
        public static final int find_nearest_condensed = 2131886164;
        public static final int force_sort = 2131886165;
        public static final int forced_update_blocked_toast = 2131886166;
        public static final int forced_update_check_failed = 2131886167;
        public static final int forced_update_checking = 2131886168;
        public static final int forced_update_downloading = 2131886169;
        public static final int forced_update_manage_accounts = 2131886170;
        public static final int forced_update_message = 2131886171;
        public static final int forced_update_now = 2131886172;
        public static final int forced_update_recheck = 2131886173;
        public static final int forced_update_still_required = 2131886174;
        public static final int gallery_count = 2131886175;
        public static final int gallery_job_prefix = 2131886176;
        public static final int gallery_no_job = 2131886177;
        public static final int gallery_page_prefix = 2131886178;
        public static final int gallery_repair_prefix = 2131886179;
        public static final int gallery_resend = 2131886180;
        public static final int gallery_resend_confirm_sent = 2131886181;
        public static final int gallery_resend_queued = 2131886182;
        public static final int gallery_share = 2131886183;
        public static final int gallery_status_draft = 2131886184;
        public static final int gallery_status_pending = 2131886185;
        public static final int gallery_status_sent = 2131886186;
        public static final int hello = 2131886187;
        public static final int hello_world = 2131886188;
        public static final int info = 2131886191;
        public static final int job = 2131886193;
        public static final int job_list = 2131886194;
        public static final int list_unavailable = 2131886204;
        public static final int main_menu_accounts = 2131886221;
        public static final int main_menu_gallery = 2131886222;
        public static final int main_menu_settings = 2131886223;
        public static final int main_menu_transfers = 2131886224;
        public static final int menu_settings = 2131886247;
        public static final int nfind_nearest = 2131886310;
        public static final int nfind_nearest_condensed = 2131886311;
        public static final int please_wait = 2131886318;
        public static final int posters = 2131886319;
        public static final int rate = 2131886321;
        public static final int repair = 2131886322;
        public static final int repair_list = 2131886323;
        public static final int send_debug_log = 2131886328;
        public static final int serviceEndpoint = 2131886329;
        public static final int show_all = 2131886330;
        public static final int show_all_condensed = 2131886331;
        public static final int show_corrections = 2131886332;
        public static final int show_nearest = 2131886333;
        public static final int show_nearest_condensed = 2131886334;
        public static final int sync_done = 2131886339;
        public static final int title_account_manager = 2131886340;
        public static final int title_activity_poster = 2131886341;
        public static final int title_add_account = 2131886342;
        public static final int title_edit_account = 2131886343;
        public static final int title_forced_update = 2131886344;
        public static final int title_photo_gallery = 2131886345;
        public static final int use_external_storage = 2131886346;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131951627;
        public static final int AppTheme_Green = 2131951628;
        public static final int FullScreenDialogTheme = 2131951909;
        public static final int PreferenceThemeOverlay_App = 2131951974;
        public static final int Preference_Category_App = 2131951946;
        public static final int TextAppearance_App_ActionBar_Title = 2131952056;
        public static final int Widget_App_ActionBar = 2131952396;
        public static final int Widget_App_Button = 2131952397;
        public static final int Widget_App_Button_Small = 2131952398;

        private style() {
        }
    }

    public static final class xml {
        public static final int file_paths = 2132082688;
        public static final int settings = 2132082689;
        public static final int zas_widget_provider_info = 2132082690;

        private xml() {
        }
    }

    private R() {
    }
}
