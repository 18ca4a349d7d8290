package com.allalia.mobile;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int fragmentContainer = 2131230933;
        public static int bottomNav = 2131230815;
        public static int nav_vpn = 2131231049;
        public static int nav_import = 2131231047;
        public static int nav_settings = 2131231048;

        public static int statusLabel = 2131231187;
        public static int userIpLabel = 2131231248;

        public static int statusSubtitle = 2131231188;
        public static int routeCard = 2131231120;
        public static int entryDot = 2131230911;
        public static int entryTargetValue = 2131230912;
        public static int exitDot = 2131230914;
        public static int exitTargetValue = 2131230915;
        public static int lastMessageValue = 2131230973;
        public static int probeResult = 2131231104;
        public static int connectButton = 2131230851;

        public static int connectRingInner = 2131230852;
        public static int connectRingOuter = 2131230853;

        public static int profileCard = 2131231105;
        public static int profileNameValue = 2131231107;
        public static int profileIdValue = 2131231106;
        public static int keyExpiryValue = 2131230971;
        public static int connectionCodeInput = 2131230854;
        public static int importButton = 2131230960;

        public static int importStatusValue = 2131230961;

        public static int getKeyButton = 2131230937;
        public static int pasteNewKeyButton = 2131231095;

        public static int whitelistTitle = 2131231260;
        public static int whitelistContainer = 2131231259;
        public static int btnCountryAuto = 2131230821;
        public static int btnCountryRu = 2131230823;
        public static int btnCountryNonRu = 2131230822;
        public static int btnAddDomain = 2131230820;
        public static int btnRefreshIp = 2131230824;
        public static int btnResetWhitelist = 2131230825;

        public static int settingsDetectedCountry = 2131231146;
        public static int settingsEffectiveMode = 2131231147;

        public static int settingsStateValue = 2131231151;

        public static int settingsProfileValue = 2131231150;

        public static int settingsEntryValue = 2131231148;
        public static int settingsExitValue = 2131231149;
    }


    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int fragment_vpn = 2131427375;
        public static int fragment_import = 2131427373;
        public static int fragment_settings = 2131427374;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav_menu = 2131558400;
    }

    public static final class style {
        private style() {}

        public static int Theme_AllaLiaAndroid = 2131755636;
        public static int Widget_AllaLia_BottomNavigation = 2131756135;
    }

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int nav_item_color = 2131034862;
        public static int allalia_accent = 2131034887;
        public static int allalia_accent_light = 2131034888;
        public static int allalia_bg = 2131034889;
        public static int allalia_btn_busy = 2131034890;
        public static int allalia_btn_off = 2131034891;
        public static int allalia_btn_on = 2131034892;

        public static int allalia_connected = 2131034893;
        public static int allalia_connecting = 2131034894;
        public static int allalia_error = 2131034895;
        public static int allalia_muted = 2131034896;
        public static int allalia_primary = 2131034897;
        public static int allalia_primary_dark = 2131034898;
        public static int allalia_stroke = 2131034899;
        public static int allalia_surface = 2131034900;
        public static int allalia_text = 2131034901;
        public static int white = 2131034902;
    }

    public static final class drawable {
        private drawable() {}

        public static int import_status_bg = 2131165345;

        public static int badge_ok = 2131165305;
        public static int dot_ready = 2131165322;
        public static int dot_idle = 2131165321;
        public static int circle_ring_inner = 2131165314;
        public static int circle_ring_outer = 2131165315;
        public static int ic_key = 2131165332;
        public static int ic_launcher_foreground = 2131165334;
        public static int ic_settings = 2131165343;
        public static int ic_vpn = 2131165344;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689502;
        public static int app_subtitle = 2131689503;
        public static int status_title = 2131689670;
        public static int current_profile = 2131689527;
        public static int profile_id_label = 2131689652;

        public static int connect = 2131689525;
        public static int disconnect = 2131689528;

        public static int clipboard_has_no_key = 2131689524;

        public static int entry_target_label = 2131689529;

        public static int exit_target_label = 2131689532;

        public static int get_key_on_site = 2131689536;

        public static int last_message_label = 2131689542;

        public static int not_available = 2131689644;
        public static int retry = 2131689656;
        public static int paste_new_key = 2131689646;
        public static int no_profile_hint = 2131689643;
        public static int restore_profile = 2131689655;
        public static int cancel = 2131689519;
        public static int replace_key = 2131689654;
        public static int access_key_description = 2131689499;

        public static int access_key_title = 2131689500;

        public static int key_saved = 2131689541;
        public static int connection_code_hint = 2131689526;
        public static int import_profile = 2131689539;

        public static int profile_name_label = 2131689653;

        public static int status_connected = 2131689664;
        public static int status_connecting = 2131689665;

        public static int status_disconnected = 2131689666;

        public static int status_error = 2131689667;
        public static int status_revoked = 2131689669;

        public static int status_reconnecting = 2131689668;

        public static int apply_policy = 2131689505;
        public static int policy_snapshot_hint = 2131689651;
        public static int your_ip = 2131689676;

        public static int vpn_notification_channel_description = 2131689671;
        public static int vpn_notification_channel_name = 2131689672;
        public static int vpn_notification_title = 2131689673;
        public static int vpn_running = 2131689674;
        public static int vpn_starting = 2131689675;
    }
}
