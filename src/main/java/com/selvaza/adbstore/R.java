package com.selvaza.adbstore;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int panel_in = 2130771993;
        public static int panel_out = 2130771994;
    }

    public static final class animator {
        private animator() {}

        public static int item_scale_animator = 2130837510;
    }

    public static final class drawable {
        private drawable() {}

        public static int tv_banner = 2131165317;
        public static int background = 2131165264;
        public static int bear = 2131165265;
        public static int card_img_mask = 2131165274;
        public static int dialog_button_selector = 2131165275;
        public static int focus_border_glow_shape = 2131165276;
        public static int focus_border_shape = 2131165277;
        public static int ic_apps = 2131165278;
        public static int ic_error = 2131165285;
        public static int ic_install_usb = 2131165286;
        public static int ic_installed = 2131165287;
        public static int ic_launcher_background = 2131165288;
        public static int ic_launcher_foreground = 2131165289;
        public static int ic_placeholder = 2131165290;
        public static int ic_set_chevron = 2131165291;
        public static int ic_set_delete = 2131165292;
        public static int ic_set_download = 2131165293;
        public static int ic_set_folder = 2131165294;
        public static int ic_set_info = 2131165295;
        public static int ic_set_play = 2131165296;
        public static int ic_set_refresh = 2131165297;
        public static int icon2561 = 2131165298;
        public static int item_background_selector = 2131165299;
        public static int item_placeholder_background = 2131165300;
    }

    public static final class id {
        private id() {}

        public static int app_grid = 2131230795;
        public static int app_icon = 2131230796;
        public static int app_title = 2131230797;
        public static int background_image = 2131230804;
        public static int btn_usb_install = 2131230816;
        public static int date_text = 2131230840;
        public static int download_progress = 2131230854;
        public static int glow = 2131230876;
        public static int header_container = 2131230883;
        public static int img_box = 2131230895;
        public static int img_wrap = 2131230896;
        public static int installed_icon = 2131230900;
        public static int logo_image = 2131230915;
        public static int marquee_text = 2131230916;
        public static int placeholder_grid = 2131230944;
        public static int reflect = 2131230953;
        public static int title_text = 2131231026;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int item_app = 2131427360;
        public static int item_app_placeholder = 2131427361;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
        public static int tv_banner = 2131492867;
    }

    public static final class string {
        private string() {}

        public static int app_icon_description = 2131558436;
        public static int app_name = 2131558437;
        public static int installed_description = 2131558446;
        public static int store_title = 2131558450;
        public static int action_apk_info = 2131558427;
        public static int action_cancel = 2131558428;
        public static int action_cannot_launch = 2131558429;
        public static int action_cannot_uninstall = 2131558430;
        public static int action_launch = 2131558431;
        public static int action_reinstall = 2131558432;
        public static int action_uninstall_direct = 2131558433;
        public static int action_update_install = 2131558434;
        public static int install_options_title = 2131558445;
        public static int options_title = 2131558447;
    }

    public static final class style {
        private style() {}

        public static int SidePanelAnim = 2131624124;
        public static int Theme_Mystore = 2131624203;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131755008;
        public static int network_security_config = 2131755009;
    }
}
