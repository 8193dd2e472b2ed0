package com.brilero;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent=2131034137, accent_dark=2131034138, bg=2131034147;
        public static int danger=2131034167, success=2131034209, surface=2131034210, surface_high=2131034211;
        public static int white=2131034223, text_primary=2131034218, text_secondary=2131034219, text_tertiary=2131034220;
        public static int stroke=2131034208;
        public static int plate_blue=2131034192, plate_stroke=2131034193;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_top_scrim=2131165273, bg_card=2131165266, bg_chip=2131165267;
        public static int bg_btn_ghost=2131165263, bg_btn_primary=2131165264, bg_btn_round=2131165265;
        public static int bg_dialog=2131165268, bg_input=2131165269, bg_item=2131165270;
        public static int bg_plate=2131165271, bg_plate_empty=2131165272;
        public static int ic_search=2131165309, ic_torch=2131165310, ic_add=2131165303;
        public static int ic_call=2131165305, ic_back=2131165304, ic_list=2131165308;
        public static int ic_import=2131165306;
        public static int ic_launcher_foreground=2131165307;
    }

    public static final class id {
        private id() {}
        public static int preview=2131230859, overlay=2131230855, permissionPanel=2131230858;
        public static int tvStatus=2131230926, tvStatusDot=2131230927, tvPlate=2131230925;
        public static int tvOwner=2131230923, tvPhone=2131230924, tvHint=2131230919;
        public static int btnTorch=2131230795, btnManual=2131230794, btnLibrary=2131230793;
        public static int btnCall=2131230790, btnGrant=2131230791;
        public static int list=2131230841, tvEmpty=2131230918, tvCount=2131230917, etSearch=2131230817;
        public static int btnAdd=2131230788, btnImport=2131230792, btnBack=2131230789;
        public static int etPlate=2131230816, etOwner=2131230814, etPhone=2131230815;
        public static int tvItemPlate=2131230922, tvItemOwner=2131230920, tvItemPhone=2131230921;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main=2131427356;
        public static int activity_vehicle_list=2131427357;
        public static int item_vehicle=2131427360, dialog_vehicle=2131427359;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=2131492864;
    }

    public static final class style {
        private style() {}
        public static int Theme_BrileRo=2131624206, Theme_BrileRo_Dialog=2131624207;
        public static int BtnPrimary=2131624098, BtnGhost=2131624097, TextValue=2131624183, TextLabel=2131624182;
    }

    public static final class string {
        private string() {}
        public static int app_name=2131558428;
        public static int title_scan=2131558486, title_library=2131558485;
        public static int status_idle=2131558482, status_scanning=2131558484, status_found=2131558481;
        public static int status_not_found=2131558483, torch_on=2131558489, torch_off=2131558488;
        public static int btn_manual=2131558431, btn_library=2131558430, btn_call=2131558429, no_camera=2131558472;
        public static int hint_scan=2131558462, hint_not_found=2131558461;
        public static int empty_value=2131558457;
        public static int label_owner=2131558467, label_phone=2131558468;
        public static int perm_title=2131558476, perm_desc=2131558474, perm_grant=2131558475;
        public static int field_plate=2131558460, field_owner=2131558458, field_phone=2131558459;
        public static int dialog_add=2131558454, dialog_edit=2131558455;
        public static int save=2131558477, cancel=2131558432, ok=2131558473, delete=2131558452, delete_confirm=2131558453;
        public static int empty_library=2131558456, count_fmt=2131558451;
        public static int search_hint=2131558478, toast_seeded=2131558487, manual_title=2131558471, manual_hint=2131558469, manual_invalid=2131558470;
        public static int import_title=2131558466, import_done=2131558463, import_empty=2131558464, import_template=2131558465;
    }
}
