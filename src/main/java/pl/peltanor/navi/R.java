package pl.peltanor.navi;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int map_source_entries = 0x7f030001;
        public static int map_source_values = 0x7f030002;
        public static int map_theme_entries = 0x7f030003;
        public static int map_theme_values = 0x7f030004;
        public static int map_view_entries = 0x7f030005;
        public static int map_view_values = 0x7f030006;
        public static int protected_entries = 0x7f030007;
        public static int protected_values = 0x7f030008;
        public static int voice_verbosity_entries = 0x7f030009;
        public static int voice_verbosity_values = 0x7f03000a;
    }

    public static final class color {
        private color() {}

        public static int advtrip_blue = 0x7f06001b;
        public static int advtrip_green = 0x7f06001c;
        public static int advtrip_orange = 0x7f06001d;
        public static int advtrip_orange_deep = 0x7f06001e;
        public static int advtrip_red = 0x7f06001f;
        public static int black = 0x7f060026;
        public static int chip_idle = 0x7f060039;
        public static int ic_launcher_background = 0x7f060075;
        public static int navi_bg = 0x7f060309;
        public static int navi_outline = 0x7f06030a;
        public static int navi_surface = 0x7f06030b;
        public static int navi_surface_high = 0x7f06030c;
        public static int navi_text = 0x7f06030d;
        public static int navi_text_dim = 0x7f06030e;
        public static int route_magenta = 0x7f06031d;
        public static int route_magenta_dark = 0x7f06031e;
        public static int surface_paved = 0x7f060323;
        public static int surface_warn = 0x7f060324;
        public static int white = 0x7f06032d;
    }

    public static final class dimen {
        private dimen() {}

        public static int cel_dotyku = 0x7f070055;
        public static int guzik_akcji_wys = 0x7f070094;
        public static int guzik_jazdy_wys = 0x7f070095;
        public static int guzik_niski_wys = 0x7f070096;
        public static int pasek_szukania_wys = 0x7f070334;
        public static int prog_ukrycia_podpisow = 0x7f07033c;
    }

    public static final class drawable {
        private drawable() {}

        public static int advtrip_logo = 0x7f080077;
        public static int advtrip_logo_mapa = 0x7f080078;
        public static int bg_dialog_navi = 0x7f08007b;
        public static int bg_ikona_miejsca = 0x7f08007c;
        public static int bg_maneuver = 0x7f08007d;
        public static int bg_pill_dark = 0x7f08007e;
        public static int bg_record_tile = 0x7f08007f;
        public static int bg_search_icon = 0x7f080080;
        public static int bg_sheet_handle = 0x7f080081;
        public static int handle_bar = 0x7f0800a4;
        public static int ic_arrow_back = 0x7f0800a5;
        public static int ic_arrow_drop_down = 0x7f0800a8;
        public static int ic_camera = 0x7f0800af;
        public static int ic_close = 0x7f0800b2;
        public static int ic_compass = 0x7f0800b3;
        public static int ic_delete = 0x7f0800b4;
        public static int ic_distance = 0x7f0800b5;
        public static int ic_download = 0x7f0800b6;
        public static int ic_edit = 0x7f0800b7;
        public static int ic_explore = 0x7f0800b8;
        public static int ic_eye = 0x7f0800b9;
        public static int ic_gallery = 0x7f0800ba;
        public static int ic_home = 0x7f0800bb;
        public static int ic_launcher_foreground = 0x7f0800bd;
        public static int ic_launcher_monochrome = 0x7f0800be;
        public static int ic_legend = 0x7f0800bf;
        public static int ic_location_pin = 0x7f0800c0;
        public static int ic_loop = 0x7f0800c1;
        public static int ic_minus = 0x7f0800c5;
        public static int ic_place_dot = 0x7f0800ca;
        public static int ic_place_fuel = 0x7f0800cb;
        public static int ic_place_house = 0x7f0800cc;
        public static int ic_place_moon = 0x7f0800cd;
        public static int ic_place_parking = 0x7f0800ce;
        public static int ic_place_picnic = 0x7f0800cf;
        public static int ic_place_shelter = 0x7f0800d0;
        public static int ic_place_tent = 0x7f0800d1;
        public static int ic_place_tree = 0x7f0800d2;
        public static int ic_place_van = 0x7f0800d3;
        public static int ic_place_wrench = 0x7f0800d4;
        public static int ic_play = 0x7f0800d5;
        public static int ic_plus = 0x7f0800d6;
        public static int ic_route = 0x7f0800d7;
        public static int ic_save = 0x7f0800d8;
        public static int ic_search = 0x7f0800d9;
        public static int ic_settings = 0x7f0800db;
        public static int ic_speed = 0x7f0800dc;
        public static int ic_star = 0x7f0800dd;
        public static int ic_star_border = 0x7f0800de;
        public static int ic_stop = 0x7f0800df;
        public static int ic_surface_forbidden = 0x7f0800e0;
        public static int ic_surface_gravel = 0x7f0800e1;
        public static int ic_surface_paved = 0x7f0800e2;
        public static int ic_swap_horiz = 0x7f0800e3;
        public static int ic_swap_vert = 0x7f0800e4;
        public static int ic_terrain = 0x7f0800e5;
        public static int ic_time = 0x7f0800e6;
        public static int ic_trending_up = 0x7f0800e7;
        public static int ic_undo = 0x7f0800e8;
        public static int ic_volume_off = 0x7f0800e9;
        public static int ic_volume_up = 0x7f0800ea;
    }

    public static final class id {
        private id() {}

        public static int advancedSection = 0x7f09004a;
        public static int advancedToggle = 0x7f09004b;
        public static int alongBtn = 0x7f090050;
        public static int bias = 0x7f090063;
        public static int biasLabel = 0x7f090064;
        public static int bottomStrip = 0x7f090067;
        public static int btnDeleteRide = 0x7f09006c;
        public static int btnDriverCard = 0x7f09006d;
        public static int btnRideDone = 0x7f09006e;
        public static int btnSaveRoute = 0x7f09006f;
        public static int btnTrackGpx = 0x7f090070;
        public static int cardHeadline = 0x7f090076;
        public static int cardRecords = 0x7f090077;
        public static int cardRecordsTitle = 0x7f090078;
        public static int cardReset = 0x7f090079;
        public static int cardSensors = 0x7f09007a;
        public static int cardStyle = 0x7f09007b;
        public static int cardSubline = 0x7f09007c;
        public static int cardTotals = 0x7f09007d;
        public static int chipsRow = 0x7f090089;
        public static int chipsScroll = 0x7f09008a;
        public static int clear = 0x7f09008d;
        public static int clearExploreBtn = 0x7f09008e;
        public static int compassBtn = 0x7f090095;
        public static int compassNeedle = 0x7f090096;
        public static int compassWrap = 0x7f090097;
        public static int driverScroll = 0x7f0900c5;
        public static int editBtn = 0x7f0900cc;
        public static int email = 0x7f0900d0;
        public static int exploreActions = 0x7f0900db;
        public static int forgotBtn = 0x7f0900ea;
        public static int freerideBtn = 0x7f0900ec;
        public static int fromGps = 0x7f0900ed;
        public static int goBtn = 0x7f0900f2;
        public static int goExploreBtn = 0x7f0900f3;
        public static int instr = 0x7f09010f;
        public static int legendBtn = 0x7f09011c;
        public static int legendPanel = 0x7f09011d;
        public static int legendRows = 0x7f09011e;
        public static int loginBtn = 0x7f090126;
        public static int loginMsg = 0x7f090127;
        public static int loginRoot = 0x7f090128;
        public static int loopHomeBtn = 0x7f090129;
        public static int mapControls = 0x7f09012c;
        public static int mapRoot = 0x7f09012d;
        public static int mapView = 0x7f09012e;
        public static int myRoutesChip = 0x7f09016c;
        public static int nextTurn = 0x7f090177;
        public static int nightDim = 0x7f090178;
        public static int osmAttribution = 0x7f090192;
        public static int overlay = 0x7f090195;
        public static int panel = 0x7f090198;
        public static int panelHeader = 0x7f090199;
        public static int panelScroll = 0x7f09019a;
        public static int panelTitle = 0x7f09019b;
        public static int password = 0x7f0901a1;
        public static int planBtn = 0x7f0901a8;
        public static int planClose = 0x7f0901a9;
        public static int politykaBtn = 0x7f0901aa;
        public static int previewBtn = 0x7f0901b2;
        public static int previewControls = 0x7f0901b3;
        public static int previewFaster = 0x7f0901b4;
        public static int previewSlower = 0x7f0901b5;
        public static int previewSpeedLabel = 0x7f0901b6;
        public static int progress = 0x7f0901b7;
        public static int rateAsphalt = 0x7f0901bb;
        public static int rateButtons = 0x7f0901bc;
        public static int rateForbidden = 0x7f0901bd;
        public static int rateGravel = 0x7f0901be;
        public static int recenter = 0x7f0901c0;
        public static int regionChip = 0x7f0901c3;
        public static int regionChipText = 0x7f0901c4;
        public static int regionList = 0x7f0901c5;
        public static int regionRoot = 0x7f0901c6;
        public static int regionScroll = 0x7f0901c7;
        public static int regionStatus = 0x7f0901c8;
        public static int registerBtn = 0x7f0901c9;
        public static int result = 0x7f0901cb;
        public static int reverseBtn = 0x7f0901cc;
        public static int rideClose = 0x7f0901ce;
        public static int rideName = 0x7f0901cf;
        public static int rideSavedInfo = 0x7f0901d0;
        public static int rideStats = 0x7f0901d1;
        public static int rideTitle = 0x7f0901d2;
        public static int roadDebug = 0x7f0901d7;
        public static int routeProgress = 0x7f0901d9;
        public static int routeSummary = 0x7f0901da;
        public static int routeSummaryText = 0x7f0901db;
        public static int rowIcon = 0x7f0901dc;
        public static int rowStar = 0x7f0901dd;
        public static int rowSubtitle = 0x7f0901de;
        public static int rowTitle = 0x7f0901df;
        public static int searchBack = 0x7f0901ec;
        public static int searchCard = 0x7f0901ed;
        public static int searchClear = 0x7f0901ee;
        public static int searchInput = 0x7f0901ef;
        public static int searchOverlay = 0x7f0901f0;
        public static int searchResults = 0x7f0901f1;
        public static int searchScroll = 0x7f0901f2;
        public static int settingsBtn = 0x7f090202;
        public static int skala = 0x7f09020a;
        public static int status = 0x7f090226;
        public static int stopBtn = 0x7f090229;
        public static int summarySaveBtn = 0x7f09022d;
        public static int tag_bazowe_marginesy = 0x7f090235;
        public static int tag_bazowy_padding_dol = 0x7f090236;
        public static int tag_podpis_guzika = 0x7f09023a;
        public static int terrain = 0x7f090241;
        public static int terrainLabel = 0x7f090242;
        public static int travelBar = 0x7f090265;
        public static int travelInfo = 0x7f090266;
        public static int undoBtn = 0x7f090269;
        public static int voiceBtn = 0x7f090277;
        public static int warnHeader = 0x7f090278;
        public static int warnList = 0x7f090279;
        public static int waypointsBtn = 0x7f09027a;
        public static int znakLimitu = 0x7f090285;
        public static int zoomIn = 0x7f090286;
        public static int zoomOut = 0x7f090287;
    }

    public static final class layout {
        private layout() {}

        public static int activity_driver_card = 0x7f0c001c;
        public static int activity_login = 0x7f0c001d;
        public static int activity_main = 0x7f0c001e;
        public static int activity_regions = 0x7f0c001f;
        public static int dialog_ride_summary = 0x7f0c0030;
        public static int search_row = 0x7f0c008a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
        public static int first_run_prepare = 0x7f100049;
        public static int gravel_bias_label = 0x7f10004a;
        public static int scaffold_msg = 0x7f1000c0;
        public static int tap_dest = 0x7f1000c9;
        public static int tap_more = 0x7f1000ca;
        public static int tap_start = 0x7f1000cb;
        public static int voice_nav = 0x7f1000ce;
    }

    public static final class style {
        private style() {}

        public static int Navi_DialogButton = 0x7f110137;
        public static int Navi_DialogTitle = 0x7f110138;
        public static int ShapeAppearance_Navi_Sheet = 0x7f1101a2;
        public static int Theme_Navi = 0x7f11029c;
        public static int Theme_Navi_Dialog = 0x7f11029d;
        public static int Theme_Navi_Settings = 0x7f11029e;
    }

    public static final class xml {
        private xml() {}

        public static int automotive_app_desc = 0x7f130000;
        public static int file_paths = 0x7f130001;
        public static int network_security_config = 0x7f130002;
        public static int preferences = 0x7f130003;
    }
}
