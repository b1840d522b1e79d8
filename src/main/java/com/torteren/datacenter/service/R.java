package com.torteren.datacenter.service;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int icon=0x7f02011c;
        public static final int share=0x7f020181;
    }
    public static final class id {
        public static final int dialog_content=0x7f0a01e6;
        public static final int et_password=0x7f0a0213;
        public static final int btn_login=0x7f0a0214;
        public static final int et_userid=0x7f0a0212;
        public static final int iv=0x7f0a00f5;
        public static final int tv_content=0x7f0a017d;
        public static final int gridview=0x7f0a0142;
        public static final int gridview_btn=0x7f0a0174;
    }
    public static final class layout {
        public static final int testconnect=0x7f030080;
        public static final int gridview_item=0x7f030048;
        public static final int param_item=0x7f030071;
        public static final int activity_main=0x7f030017;
    }
    public static final class string {
        public static final int app_name=0x7f060059;
        public static final int hello=0x7f060058;
    }
}
