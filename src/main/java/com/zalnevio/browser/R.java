package com.zalnevio.browser;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int accent=0x7f050019,bg=0x7f050022,ic_launcher_background=0x7f05006c,
            ic_launcher_bg=0x7f05006d,icon_tint=0x7f05006e,surface=0x7f05030d,
            surface_raised=0x7f05030e,text_hint=0x7f050315,text_primary=0x7f050316;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_back=0x7f07009e,ic_close=0x7f0700a7,ic_code=0x7f0700a8,
            ic_down=0x7f0700a9,ic_forward=0x7f0700aa,ic_launcher_fg=0x7f0700ac,
            ic_launcher_foreground=0x7f0700ad,ic_more=0x7f0700b1,ic_reload=0x7f0700b6,
            ic_ring=0x7f0700b7,ic_ring_bg=0x7f0700b8,ic_up=0x7f0700ba,ic_worker=0x7f0700bb,
            url_bg=0x7f070108;
    }
    public static final class id {
        private id() {}
        public static int action_about=0x7f080030,action_clear=0x7f080038,action_desktop=0x7f08003b,
            action_external=0x7f08003d,action_find=0x7f08003e,action_fleet_settings=0x7f08003f,
            action_inspector=0x7f080041,action_viewports=0x7f080048,action_worker_toggle=0x7f080049,
            find_bar=0x7f0800b1,find_close=0x7f0800b2,find_count=0x7f0800b3,find_input=0x7f0800b4,
            find_next=0x7f0800b5,find_prev=0x7f0800b6,inspector_btn=0x7f0800d8,menu_btn=0x7f080103,
            nav_back=0x7f080126,nav_forward=0x7f080127,nav_reload=0x7f080128,progress=0x7f080158,
            url_bar=0x7f0801d2,web_view=0x7f0801db;
    }
    public static final class layout { private layout() {} public static int activity_main=0x7f0b001c; }
    public static final class menu { private menu() {} public static int main_menu=0x7f0d0000; }
    public static final class mipmap { private mipmap() {} public static int ic_launcher=0x7f0e0000,ic_launcher_round=0x7f0e0001; }
    public static final class string {
        private string() {}
        public static int about=0x7f10001b,app_name=0x7f10001d,back=0x7f10001f,
            clear_data=0x7f100030,close_find=0x7f100032,desktop_mode=0x7f100045,
            find_hint=0x7f10004b,find_in_page=0x7f10004c,find_next=0x7f10004d,find_prev=0x7f10004e,
            fleet_settings=0x7f10004f,forward=0x7f100050,inspector=0x7f100053,more=0x7f10007b,
            open_external=0x7f1000ba,reload=0x7f1000c0,toggle_inspector=0x7f1000c8,
            url_hint=0x7f1000c9,viewports=0x7f1000ca,worker_toggle=0x7f1000cb;
    }
    public static final class style { private style() {} public static int Theme_Zalnevio=0x7f110274; }
    public static final class xml {
        private xml() {}
        public static int files=0x7f130000,network_security_config=0x7f130001;
    }
}
