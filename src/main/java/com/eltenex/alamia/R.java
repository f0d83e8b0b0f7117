package com.eltenex.alamia;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f030000;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 0x7f040000;

        private style() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f010000;

        private mipmap() {}
    }

    public static final class raw {
        public static final int dlg_intro1 = 0x7f020017;
        public static final int dlg_intro2 = 0x7f020018;
        public static final int dlg_intro3 = 0x7f020019;
        public static final int dlg_warn_wave      = 0x7f02004f;
        public static final int dlg_warn_flank_l   = 0x7f020047;
        public static final int dlg_warn_rpg       = 0x7f02004c;
        public static final int dlg_warn_heli      = 0x7f02004a;
        public static final int dlg_warn_tank      = 0x7f02004e;
        public static final int dlg_warn_reinf     = 0x7f02004b;
        public static final int dlg_warn_drone     = 0x7f020046;
        public static final int dlg_warn_sniper    = 0x7f02004d;
        public static final int dlg_warn_flank_r   = 0x7f020048;
        public static final int dlg_warn_grenade   = 0x7f020049;
        public static final int dlg_strike_ready   = 0x7f020032;
        public static final int dlg_strike_air     = 0x7f02002e;
        public static final int dlg_strike_missile = 0x7f02002f;
        public static final int dlg_strike_nuke_warn = 0x7f020031;
        public static final int dlg_strike_nuke_done = 0x7f020030;
        public static final int dlg_victory_1      = 0x7f020041;
        public static final int dlg_victory_2      = 0x7f020042;
        public static final int dlg_enemy_1        = 0x7f020013;
        public static final int dlg_enemy_2        = 0x7f020014;
        public static final int dlg_enemy_artillery = 0x7f020015;
        public static final int dlg_defeat_1       = 0x7f020011;
        public static final int dlg_defeat_2       = 0x7f020012;
        public static final int dlg_medal          = 0x7f02001f;
        public static final int dlg_rankup_1       = 0x7f020027;
        public static final int dlg_rankup_2       = 0x7f020028;
        public static final int dlg_streak         = 0x7f02002d;
        public static final int dlg_final_victory  = 0x7f020016;
        public static final int dlg_kill_1         = 0x7f02001c;
        public static final int dlg_kill_2         = 0x7f02001d;
        public static final int dlg_kill_3         = 0x7f02001e;
        public static final int dlg_reload         = 0x7f020029;
        public static final int dlg_jet_lock       = 0x7f02001b;
        public static final int dlg_jet_bomb       = 0x7f02001a;
        public static final int dlg_cover          = 0x7f020010;
        public static final int dlg_veh_chase      = 0x7f02003c;
        public static final int dlg_veh_win        = 0x7f020040;
        public static final int dlg_veh_turn_l     = 0x7f02003e;
        public static final int dlg_veh_turn_r     = 0x7f02003f;
        public static final int dlg_veh_obstacle   = 0x7f02003d;
        public static final int dlg_vmission_car   = 0x7f020043;
        public static final int dlg_vmission_jet   = 0x7f020044;
        public static final int dlg_vmission_moto  = 0x7f020045;
        public static final int dlg_news_1         = 0x7f020020;
        public static final int dlg_news_2         = 0x7f020021;
        public static final int dlg_news_3         = 0x7f020022;
        public static final int dlg_news_4         = 0x7f020023;
        public static final int dlg_news_5         = 0x7f020024;
        public static final int dlg_news_6         = 0x7f020025;
        public static final int dlg_news_7         = 0x7f020026;
        public static final int dlg_brief1a         = 0x7f020000;
        public static final int dlg_brief1b         = 0x7f020001;
        public static final int dlg_brief2a         = 0x7f020002;
        public static final int dlg_brief2b         = 0x7f020003;
        public static final int dlg_brief3a         = 0x7f020004;
        public static final int dlg_brief3b         = 0x7f020005;
        public static final int dlg_brief4a         = 0x7f020006;
        public static final int dlg_brief4b         = 0x7f020007;
        public static final int dlg_brief5a         = 0x7f020008;
        public static final int dlg_brief5b         = 0x7f020009;
        public static final int dlg_brief6a         = 0x7f02000a;
        public static final int dlg_brief6b         = 0x7f02000b;
        public static final int dlg_brief7a         = 0x7f02000c;
        public static final int dlg_brief7b         = 0x7f02000d;
        public static final int dlg_brief8a         = 0x7f02000e;
        public static final int dlg_brief8b         = 0x7f02000f;
        public static final int dlg_shop_welcome    = 0x7f02002c;
        public static final int dlg_shop_poor       = 0x7f02002b;
        public static final int dlg_shop_buy        = 0x7f02002a;
        public static final int dlg_train_endur     = 0x7f020033;
        public static final int dlg_train_fail      = 0x7f020034;
        public static final int dlg_train_grenade   = 0x7f020035;
        public static final int dlg_train_ident     = 0x7f020036;
        public static final int dlg_train_pass      = 0x7f020037;
        public static final int dlg_train_range     = 0x7f020038;
        public static final int dlg_train_reaction  = 0x7f020039;
        public static final int dlg_train_reload    = 0x7f02003a;
        public static final int dlg_train_welcome   = 0x7f02003b;
        public static final int w_sks = 0x7f020098;
        public static final int w_sksb = 0x7f020099;
        public static final int w_tikka = 0x7f02009b;
        public static final int w_mossberg = 0x7f020090;
        public static final int w_nova = 0x7f020091;
        public static final int w_sw = 0x7f02009a;
        public static final int w_1911 = 0x7f02007e;
        public static final int w_berettab = 0x7f020085;
        public static final int w_carl = 0x7f020087;
        public static final int w_carlb = 0x7f020088;
        public static final int w_akb = 0x7f020080;
        public static final int w_ppsh = 0x7f020092;
        public static final int w_ppshb = 0x7f020093;
        public static final int w_ar15b = 0x7f020082;
        public static final int w_ak = 0x7f02007f;
        public static final int w_magnum = 0x7f02008c;
        public static final int w_model12 = 0x7f02008e;
        public static final int e_car = 0x7f020050;
        public static final int w_walther = 0x7f02009c;
        public static final int w_far = 0x7f02008a;
        public static final int w_savage = 0x7f020097;
        public static final int w_mosin = 0x7f02008f;
        public static final int w_rifle = 0x7f020094;
        public static final int w_winch = 0x7f02009d;
        public static final int w_rpg = 0x7f020095;
        public static final int e_moto = 0x7f020055;
        public static final int e_diesel = 0x7f020052;
        public static final int e_wind = 0x7f020056;
        public static final int w_enemy = 0x7f020089;
        public static final int e_heli = 0x7f020053;
        public static final int e_jet = 0x7f020054;
        public static final int w_arisaka = 0x7f020083;
        public static final int w_bersa = 0x7f020086;
        public static final int w_m79 = 0x7f02008b;
        public static final int w_marlin = 0x7f02008d;
        public static final int w_beretta = 0x7f020084;
        public static final int w_ar15 = 0x7f020081;
        public static final int w_ruger = 0x7f020096;
        public static final int e_cobra = 0x7f020051;
        public static final int s_explode = 0x7f020065;
        public static final int s_explode2 = 0x7f020066;
        public static final int s_skid = 0x7f020077;
        public static final int s_skid2 = 0x7f020078;
        public static final int s_door2 = 0x7f020062;
        public static final int s_door = 0x7f020061;
        public static final int s_cardoor = 0x7f020059;
        public static final int s_horn = 0x7f02006d;
        public static final int s_gear = 0x7f020068;
        public static final int s_armor = 0x7f020058;
        public static final int s_case = 0x7f02005a;
        public static final int s_explode_far = 0x7f020067;
        public static final int s_tankfire = 0x7f02007b;
        public static final int s_run2 = 0x7f020075;
        public static final int s_heartbeat = 0x7f020069;
        public static final int s_step2 = 0x7f02007a;
        public static final int s_siren = 0x7f020076;
        public static final int s_hitconf = 0x7f02006c;
        public static final int s_applause = 0x7f020057;
        public static final int s_ding = 0x7f020060;
        public static final int s_run = 0x7f020074;
        public static final int s_coins2 = 0x7f02005e;
        public static final int s_load = 0x7f020070;
        public static final int s_coins = 0x7f02005d;
        public static final int s_medkit = 0x7f020071;
        public static final int s_land = 0x7f02006f;
        public static final int s_walkie = 0x7f02007c;
        public static final int s_cock = 0x7f02005c;
        public static final int s_pickup = 0x7f020073;
        public static final int s_step = 0x7f020079;
        public static final int s_chute = 0x7f02005b;
        public static final int s_drift = 0x7f020063;
        public static final int s_crash = 0x7f02005f;
        public static final int s_whoosh = 0x7f02007d;
        public static final int s_hit = 0x7f02006b;
        public static final int s_jet = 0x7f02006e;
        public static final int s_heli = 0x7f02006a;
        public static final int s_nuke = 0x7f020072;
        public static final int s_empty = 0x7f020064;

        private raw() {}
    }

    private R() {}
}
