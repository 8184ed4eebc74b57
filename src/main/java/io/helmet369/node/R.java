package io.helmet369.node;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int vRing = 2131231200;
        public static int tvPoints = 2131231190;
        public static int tvEmail = 2131231188;
        public static int tvStatus = 2131231192;
        public static int tvSub = 2131231193;
        public static int tvVpnStatus = 2131231194;
        public static int btnToggle = 2131230817;
        public static int btnLogin = 2131230812;
        public static int btnLogout = 2131230813;
        public static int btnWeb = 2131230819;
        public static int btnConnect = 2131230809;
        public static int btnDisconnect = 2131230810;
        public static int loginGroup = 2131230954;
        public static int etEmail = 2131230891;
        public static int etPassword = 2131230893;
        public static int tvLoginErr = 2131231189;
        public static int spCountry = 2131231112;
        public static int payPanel = 2131231058;
        public static int etWallet = 2131230896;
        public static int etPoints = 2131230894;
        public static int etPrice = 2131230895;
        public static int tvPriceHint = 2131231191;
        public static int mainGroup = 2131230956;
        public static int marketContainer = 2131230957;
        public static int balanceText = 2131230801;
        public static int btnSell = 2131230816;
        public static int subTabs = 2131231133;
        public static int tabSan = 2131231138;
        public static int tabSell = 2131231139;
        public static int tabHistory = 2131231136;
        public static int viewSan = 2131231202;
        public static int viewSell = 2131231203;
        public static int viewHistory = 2131231201;
        public static int historyContainer = 2131230926;
        public static int btnRefresh = 2131230815;
        public static int myOrdersContainer = 2131231016;
        public static int cbConsent = 2131230822;
        public static int spNetwork = 2131231113;
        public static int btnVpn = 2131230818;
        public static int etApi = 2131230890;
        public static int etGateway = 2131230892;
        public static int btnMarket = 2131230814;
        public static int btnLang = 2131230811;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int main_points_default = 2131624023;
        public static int main_status_off = 2131624027;
        public static int main_status_connecting = 2131624026;
        public static int main_status_sharing = 2131624028;
        public static int main_sub_off = 2131624030;
        public static int main_sub_connecting = 2131624029;
        public static int main_sub_online_idle = 2131624031;
        public static int main_sub_serving = 2131624032;
        public static int main_toggle_on = 2131624034;
        public static int main_toggle_off = 2131624033;
        public static int main_login_title = 2131624022;
        public static int main_points_earned = 2131624024;
        public static int main_hint_email = 2131624019;
        public static int main_hint_password = 2131624021;
        public static int main_btn_login = 2131624012;
        public static int main_btn_logout = 2131624013;
        public static int main_btn_web = 2131624016;
        public static int main_hint_api = 2131624018;
        public static int main_hint_gateway = 2131624020;
        public static int main_btn_market = 2131624014;
        public static int main_btn_vpn = 2131624015;
        public static int vpn_toast_need_permission = 2131624204;
        public static int vpn_toast_no_proxy = 2131624206;
        public static int vpn_toast_starting_tls = 2131624208;
        public static int vpn_label_country = 2131624192;
        public static int vpn_country_auto = 2131624187;
        public static int vpn_desc = 2131624188;
        public static int vpn_status_off = 2131624199;
        public static int vpn_status_running = 2131624200;
        public static int vpn_status_blocked = 2131624197;
        public static int vpn_status_error = 2131624198;
        public static int vpn_btn_connect = 2131624185;
        public static int vpn_btn_disconnect = 2131624186;
        public static int vpn_notif_title_on = 2131624196;
        public static int vpn_notif_text_on = 2131624194;
        public static int vpn_notif_title_blocked = 2131624195;
        public static int vpn_notif_text_blocked = 2131624193;
        public static int vpn_toast_no_points = 2131624205;
        public static int vpn_err_establish_null = 2131624190;
        public static int vpn_err_build_failed = 2131624189;
        public static int vpn_err_start_failed = 2131624191;
        public static int vpn_toast_starting = 2131624207;
        public static int vpn_title = 2131624201;
        public static int vpn_toast_login_first = 2131624203;
        public static int vpn_title_xml = 2131624202;
        public static int market_title = 2131624066;
        public static int market_balance = 2131624035;
        public static int market_balance_default = 2131624036;
        public static int market_btn_buy = 2131624037;
        public static int market_btn_sell = 2131624041;
        public static int market_tab_san = 2131624064;
        public static int market_tab_sell = 2131624065;
        public static int market_tab_history = 2131624063;
        public static int market_sell_desc = 2131624061;
        public static int market_hint_wallet = 2131624050;
        public static int market_hint_points = 2131624047;
        public static int market_hint_price = 2131624048;
        public static int market_price_hint = 2131624059;
        public static int market_price_hint_default = 2131624060;
        public static int market_toast_invalid_sell = 2131624068;
        public static int market_toast_network_error = 2131624069;
        public static int market_pay_instruction = 2131624058;
        public static int market_hint_txid = 2131624049;
        public static int market_btn_submit_tx = 2131624042;
        public static int market_btn_cancel = 2131624038;
        public static int market_my_orders_title = 2131624055;
        public static int market_empty_mine = 2131624045;
        public static int market_my_sell_row = 2131624056;
        public static int market_my_buy_row = 2131624054;
        public static int market_btn_refresh = 2131624040;
        public static int market_empty_orders = 2131624046;
        public static int market_order_row = 2131624057;
        public static int market_toast_cancelled = 2131624067;
        public static int market_toast_tx_sent = 2131624073;
        public static int market_empty_history = 2131624044;
        public static int market_history_row = 2131624052;
        public static int market_btn_pay_continue = 2131624039;
        public static int market_toast_no_explorer = 2131624070;
        public static int market_toast_paste_txid = 2131624072;
        public static int market_txid_row = 2131624074;
        public static int market_toast_order_posted = 2131624071;
        public static int market_sell_title = 2131624062;
        public static int market_buy_title = 2131624043;
        public static int market_history_title = 2131624053;
        public static int market_history_desc = 2131624051;
        public static int main_server_hint = 2131624025;
        public static int main_consent = 2131624017;
        public static int msg_consent_first = 2131624097;
        public static int msg_enter_email_password = 2131624098;
        public static int msg_login_failed = 2131624099;
        public static int msg_no_browser = 2131624100;
        public static int node_notif_text = 2131624166;
        public static int node_status_connecting_dots = 2131624168;
        public static int node_status_online_idle = 2131624169;
        public static int node_status_online_serving = 2131624170;
        public static int node_status_connecting = 2131624167;
        public static int node_channel_name = 2131624165;
        public static int node_btn_stop = 2131624163;
        public static int main_battery_allow = 2131624008;
        public static int main_battery_later = 2131624009;
        public static int main_battery_msg = 2131624010;
        public static int main_battery_title = 2131624011;
        public static int lang_picker_title = 2131623991;
        public static int node_channel_desc = 2131624164;
        public static int turn_on = 2131624184;
        public static int turn_off = 2131624183;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_node = 2131165336;
        public static int ic_stat_node = 2131165338;
        public static int bg_node_ring = 2131165305;
    }

    public static final class color {
        private color() {}
        public static int brand = 2131034145;
        public static int brand_dark = 2131034146;
        public static int white = 2131034887;
    }

    public static final class style {
        private style() {}
        public static int Theme_HelmetNode = 2131690023;
        public static int Theme_HelmetNode_WithBack = 2131690024;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_market = 2131427357;
        public static int activity_vpn = 2131427358;
    }

    public static final class xml {
        private xml() {}
        public static int locales_config = 2131820544;
    }
}
