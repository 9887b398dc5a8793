package com.vallemex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 2131099673;
        public static int bg = 2131099682;
        public static int c1 = 2131099691;
        public static int c2 = 2131099692;
        public static int c3 = 2131099693;
        public static int c4 = 2131099694;
        public static int c5 = 2131099695;
        public static int c6 = 2131099696;
        public static int focus = 2131099754;
        public static int primary = 2131100416;
        public static int select = 2131100431;
        public static int surface = 2131100432;
        public static int surface2 = 2131100433;
        public static int text = 2131100440;
        public static int textDim = 2131100441;
    }

    public static final class drawable {
        private drawable() {}

        public static int accent_bar = 2131230839;
        public static int badge_bg = 2131230842;
        public static int bg_button = 2131230843;
        public static int epg_block = 2131230857;
        public static int epg_block_playable = 2131230858;
        public static int ic_audio = 2131230941;
        public static int ic_clock = 2131230949;
        public static int ic_guide = 2131230951;
        public static int ic_logo = 2131230953;
        public static int ic_menu = 2131230957;
        public static int ic_multiview = 2131230962;
        public static int ic_record = 2131230963;
        public static int ic_search = 2131230964;
        public static int ic_settings = 2131230966;
        public static int ic_tv = 2131230967;
        public static int ic_visibility_off = 2131230968;
        public static int logo_bg = 2131230970;
        public static int row_bg = 2131231043;
        public static int tv_banner = 2131231047;
    }

    public static final class id {
        private id() {}

        public static int action_admin = 2131361844;
        public static int action_servers = 2131361861;
        public static int badgeAud = 2131361882;
        public static int badgeFps = 2131361883;
        public static int badgeRes = 2131361884;
        public static int bottomOverlay = 2131361892;
        public static int btnConnect = 2131361897;
        public static int btnGuide = 2131361898;
        public static int btnHistory = 2131361899;
        public static int btnLive = 2131361900;
        public static int btnSettings = 2131361901;
        public static int chLogo = 2131361913;
        public static int channelName = 2131361917;
        public static int container = 2131361932;
        public static int etName = 2131361989;
        public static int etPass = 2131361990;
        public static int etServer = 2131361991;
        public static int etUser = 2131361992;
        public static int grid = 2131362071;
        public static int ivCatchup = 2131362097;
        public static int ivLogo = 2131362098;
        public static int listContainer = 2131362109;
        public static int pbEpg = 2131362222;
        public static int pbProg = 2131362223;
        public static int playerView = 2131362227;
        public static int previewBox = 2131362232;
        public static int previewContainer = 2131362233;
        public static int previewInfo = 2131362234;
        public static int previewPlayer = 2131362235;
        public static int progress = 2131362236;
        public static int recycler = 2131362242;
        public static int rowBody = 2131362250;
        public static int rowScroll = 2131362251;
        public static int ruler = 2131362253;
        public static int rulerScroll = 2131362254;
        public static int scroll = 2131362260;
        public static int strip = 2131362315;
        public static int stripRow = 2131362316;
        public static int timeline = 2131362353;
        public static int toolbar = 2131362358;
        public static int topBar = 2131362360;
        public static int tvChan = 2131362374;
        public static int tvClock = 2131362375;
        public static int tvDesc = 2131362376;
        public static int tvEmpty = 2131362377;
        public static int tvEpg = 2131362378;
        public static int tvEpgNext = 2131362379;
        public static int tvError = 2131362380;
        public static int tvFsName = 2131362381;
        public static int tvGroup = 2131362382;
        public static int tvName = 2131362383;
        public static int tvNext = 2131362384;
        public static int tvNum = 2131362385;
        public static int tvPreviewEpg = 2131362386;
        public static int tvPreviewName = 2131362387;
        public static int tvRemain = 2131362388;
        public static int tvTime = 2131362389;
        public static int tvTitle = 2131362390;
        public static int vAccent = 2131362396;
    }

    public static final class layout {
        private layout() {}

        public static int activity_channels = 2131558428;
        public static int activity_epg = 2131558429;
        public static int activity_epg_grid = 2131558430;
        public static int activity_login = 2131558431;
        public static int activity_main = 2131558432;
        public static int activity_player = 2131558433;
        public static int activity_settings = 2131558434;
        public static int item_category = 2131558463;
        public static int item_channel = 2131558464;
        public static int item_epg_row = 2131558465;
        public static int item_strip = 2131558466;
    }

    public static final class menu {
        private menu() {}

        public static int menu_main = 2131689472;
    }

    public static final class string {
        private string() {}

        public static int add_epg_source = 2131820571;
        public static int add_server = 2131820572;
        public static int admin_area = 2131820573;
        public static int app_name = 2131820575;
        public static int audio = 2131820577;
        public static int catchup = 2131820591;
        public static int catchup_title = 2131820592;
        public static int change_password = 2131820593;
        public static int channel_logo = 2131820594;
        public static int channel_preview = 2131820595;
        public static int channel_text_size = 2131820596;
        public static int confirm_password = 2131820601;
        public static int connect = 2131820602;
        public static int connecting = 2131820603;
        public static int enter_password = 2131820604;
        public static int epg_sources = 2131820605;
        public static int full_epg = 2131820663;
        public static int go_live = 2131820664;
        public static int hidden_groups = 2131820665;
        public static int hide_group = 2131820667;
        public static int history = 2131820668;
        public static int language = 2131820671;
        public static int load_failed = 2131820672;
        public static int login_failed = 2131820673;
        public static int logout = 2131820674;
        public static int manage_groups = 2131820691;
        public static int menu = 2131820714;
        public static int min_left = 2131820715;
        public static int multiview = 2131820778;
        public static int name_hint = 2131820779;
        public static int next_prefix = 2131820780;
        public static int no_catchup = 2131820781;
        public static int no_epg = 2131820782;
        public static int no_hidden = 2131820783;
        public static int now_marker = 2131820784;
        public static int now_prefix = 2131820785;
        public static int off = 2131820786;
        public static int on = 2131820787;
        public static int pass_hint = 2131820788;
        public static int password_set = 2131820789;
        public static int password_too_short = 2131820791;
        public static int passwords_dont_match = 2131820792;
        public static int preview_size = 2131820797;
        public static int record = 2131820798;
        public static int remove = 2131820799;
        public static int remove_server = 2131820800;
        public static int restore = 2131820801;
        public static int saved = 2131820802;
        public static int search = 2131820803;
        public static int server_hint = 2131820808;
        public static int servers = 2131820809;
        public static int set_password = 2131820810;
        public static int settings = 2131820811;
        public static int time_zone = 2131820815;
        public static int tv_guide = 2131820816;
        public static int up_next = 2131820817;
        public static int user_hint = 2131820818;
        public static int wrong_password = 2131820819;
    }

    public static final class style {
        private style() {}

        public static int Badge = 2131886091;
        public static int NavIcon = 2131886423;
        public static int Theme_ValleMex = 2131886747;
        public static int Theme_ValleMex_Fullscreen = 2131886748;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
    }
}
