package com.galnovio.anews;


public final class R {
    public static final class anim {
        public static final int cycle_7=0x7f040000;
        public static final int fade=0x7f040001;
        public static final int hyperspace_in=0x7f040002;
        public static final int hyperspace_out=0x7f040003;
        public static final int push_down_in=0x7f040004;
        public static final int push_down_out=0x7f040005;
        public static final int push_left_in=0x7f040006;
        public static final int push_left_out=0x7f040007;
        public static final int push_right_in=0x7f040008;
        public static final int push_right_out=0x7f040009;
        public static final int push_up_in=0x7f04000a;
        public static final int push_up_out=0x7f04000b;
        public static final int rotate=0x7f04000c;
        public static final int shake=0x7f04000d;
    }
    public static final class array {
        public static final int settings_keeptimes=0x7f060002;
        public static final int settings_keeptimevalues=0x7f060000;
        public static final int settings_readbg=0x7f060003;
        public static final int settings_readbgvalues=0x7f060001;
    }
    public static final class attr {
        public static final int animationDuration=0x7f010004;
        public static final int backgroundColor=0x7f010007;
        public static final int entries=0x7f010003;
        public static final int galleryStyle=0x7f010000;
        public static final int gravity=0x7f010002;
        public static final int refreshInterval=0x7f01000a;
        public static final int spacing=0x7f010005;
        public static final int spinnerStyle=0x7f010001;
        public static final int testing=0x7f010009;
        public static final int textColor=0x7f010008;
        public static final int unselectedAlpha=0x7f010006;
    }
    public static final class drawable {
        public static final int bg4=0x7f020000;
        public static final int bottom_bar=0x7f020001;
        public static final int btn_back=0x7f020002;
        public static final int btn_check_off=0x7f020003;
        public static final int btn_check_on=0x7f020004;
        public static final int btn_del=0x7f020005;
        public static final int btn_del_down=0x7f020006;
        public static final int btn_del_up=0x7f020007;
        public static final int btn_delread=0x7f020008;
        public static final int btn_detail=0x7f020009;
        public static final int btn_detail_default=0x7f02000a;
        public static final int btn_detail_pressed=0x7f02000b;
        public static final int btn_detail_selected=0x7f02000c;
        public static final int btn_enter=0x7f02000d;
        public static final int btn_enter_default=0x7f02000e;
        public static final int btn_enter_focus=0x7f02000f;
        public static final int btn_left=0x7f020010;
        public static final int btn_left_default=0x7f020011;
        public static final int btn_left_pressed=0x7f020012;
        public static final int btn_left_selected=0x7f020013;
        public static final int btn_markread=0x7f020014;
        public static final int btn_option=0x7f020015;
        public static final int btn_option_down=0x7f020016;
        public static final int btn_option_focus=0x7f020017;
        public static final int btn_option_up=0x7f020018;
        public static final int btn_rec=0x7f020019;
        public static final int btn_rec_down=0x7f02001a;
        public static final int btn_rec_focus=0x7f02001b;
        public static final int btn_rec_up=0x7f02001c;
        public static final int btn_right=0x7f02001d;
        public static final int btn_right_default=0x7f02001e;
        public static final int btn_right_pressed=0x7f02001f;
        public static final int btn_right_selected=0x7f020020;
        public static final int btn_update=0x7f020021;
        public static final int btn_zoom_in=0x7f020022;
        public static final int btn_zoom_in_default=0x7f020023;
        public static final int btn_zoom_in_pressed=0x7f020024;
        public static final int btn_zoom_in_selected=0x7f020025;
        public static final int btn_zoom_out=0x7f020026;
        public static final int btn_zoom_out_default=0x7f020027;
        public static final int btn_zoom_out_pressed=0x7f020028;
        public static final int btn_zoom_out_selected=0x7f020029;
        public static final int default_ico=0x7f02002a;
        public static final int exchild=0x7f02002b;
        public static final int feed=0x7f02002c;
        public static final int feed_grey=0x7f02002d;
        public static final int icon=0x7f02002e;
        public static final int item_bg=0x7f02002f;
        public static final int item_default=0x7f020030;
        public static final int item_focus=0x7f020031;
        public static final int item_pressed=0x7f020032;
        public static final int item_read=0x7f020033;
        public static final int item_unread=0x7f020034;
        public static final int itemlist_itembg=0x7f020035;
        public static final int ivbg=0x7f020036;
        public static final int listview_bg=0x7f020037;
        public static final int loginbackground=0x7f020038;
        public static final int menu_about=0x7f020039;
        public static final int menu_delread=0x7f02003a;
        public static final int menu_exit=0x7f02003b;
        public static final int menu_export=0x7f02003c;
        public static final int menu_import=0x7f02003d;
        public static final int menu_option=0x7f02003e;
        public static final int menu_port=0x7f02003f;
        public static final int menu_update=0x7f020040;
        public static final int mydiv=0x7f020041;
        public static final int mydiv2=0x7f020042;
        public static final int reccategory_list_bg=0x7f020043;
        public static final int reccategory_listitem_bg=0x7f020044;
        public static final int rss_edit=0x7f020045;
        public static final int rss_entry=0x7f020046;
        public static final int rss_manage=0x7f020047;
        public static final int widget_frame=0x7f020048;
    }
    public static final class id {
        public static final int AD=0x7f070030;
        public static final int ChannelTitle=0x7f070023;
        public static final int DelBtn=0x7f07001e;
        public static final int Descrp=0x7f07001d;
        public static final int EnterBtn=0x7f070019;
        public static final int Icon=0x7f070022;
        public static final int Itemlist=0x7f070031;
        public static final int LinearLayout01=0x7f07001f;
        public static final int ListAD=0x7f070032;
        public static final int ListOfItem=0x7f070018;
        public static final int RMtitle=0x7f070046;
        public static final int Readflag=0x7f07001b;
        public static final int TableLayout01=0x7f070020;
        public static final int TableRow01=0x7f070021;
        public static final int TextView01=0x7f070039;
        public static final int Title=0x7f07001c;
        public static final int UnreadCount=0x7f070024;
        public static final int app_checkbox=0x7f07000c;
        public static final int app_icon=0x7f07000f;
        public static final int app_info=0x7f07000d;
        public static final int back=0x7f07003f;
        public static final int backward_bottom=0x7f07003e;
        public static final int bottom=0x7f070001;
        public static final int btn=0x7f070045;
        public static final int btn_back=0x7f07004e;
        public static final int btn_del=0x7f07004c;
        public static final int btn_modify=0x7f07004d;
        public static final int btn_new=0x7f07004b;
        public static final int btn_yes=0x7f070049;
        public static final int category_exlist=0x7f070041;
        public static final int category_list=0x7f07003c;
        public static final int center=0x7f070008;
        public static final int center_horizontal=0x7f070006;
        public static final int center_vertical=0x7f070004;
        public static final int clip_horizontal=0x7f07000b;
        public static final int clip_vertical=0x7f07000a;
        public static final int container=0x7f070025;
        public static final int container_backward=0x7f070028;
        public static final int container_forward=0x7f070026;
        public static final int gallery=0x7f070027;
        public static final int coypright=0x7f070038;
        public static final int detail=0x7f07002e;
        public static final int detailbottom=0x7f070043;
        public static final int entirety=0x7f070033;
        public static final int exlist=0x7f070042;
        public static final int feed_icon=0x7f070017;
        public static final int fill=0x7f070009;
        public static final int fill_horizontal=0x7f070007;
        public static final int fill_vertical=0x7f070005;
        public static final int image=0x7f070036;
        public static final int insert=0x7f070040;
        public static final int left=0x7f070002;
        public static final int link=0x7f07000e;
        public static final int m_about=0x7f070053;
        public static final int m_delread=0x7f070050;
        public static final int m_exit=0x7f070052;
        public static final int m_option=0x7f070051;
        public static final int m_update=0x7f07004f;
        public static final int middle=0x7f070047;
        public static final int news_1=0x7f070010;
        public static final int news_2=0x7f070011;
        public static final int news_3=0x7f070012;
        public static final int news_4=0x7f070013;
        public static final int news_5=0x7f070014;
        public static final int news_6=0x7f070015;
        public static final int news_7=0x7f070016;
        public static final int next=0x7f07002b;
        public static final int option=0x7f07003b;
        public static final int previous=0x7f07002a;
        public static final int progress=0x7f070034;
        public static final int progressbar=0x7f070035;
        public static final int progresstext=0x7f070037;
        public static final int rec_category=0x7f070044;
        public static final int recommend=0x7f07003a;
        public static final int right=0x7f070003;
        public static final int rss_list=0x7f07003d;
        public static final int rss_name=0x7f070048;
        public static final int rss_url=0x7f07004a;
        public static final int top=0x7f070000;
        public static final int txt=0x7f07001a;
        public static final int up_button1=0x7f070054;
        public static final int up_button2=0x7f070055;
        public static final int webview=0x7f070029;
        public static final int zoom_controlls=0x7f07002c;
        public static final int zoom_in=0x7f07002f;
        public static final int zoom_out=0x7f07002d;
    }
    public static final class layout {
        public static final int child_expandable_list_item=0x7f030000;
        public static final int group_expandable_list_item=0x7f030001;
        public static final int homescreenwidget=0x7f030002;
        public static final int item_of_gallery=0x7f030003;
        public static final int item_of_itemlist=0x7f030004;
        public static final int item_of_mynews=0x7f030005;
        public static final int itemgallery_activity=0x7f030006;
        public static final int itemlist_activity=0x7f030007;
        public static final int loadurl_activity=0x7f030008;
        public static final int login=0x7f030009;
        public static final int mynews=0x7f03000a;
        public static final int news_detail=0x7f03000b;
        public static final int progressbar=0x7f03000c;
        public static final int recommend_category=0x7f03000d;
        public static final int rssmanage_dialog=0x7f03000e;
        public static final int update=0x7f03000f;
    }
    public static final class menu {
        public static final int itemlist_menu=0x7f0a0000;
        public static final int mynews_menu=0x7f0a0001;
    }
    public static final class string {
        public static final int MENU_DELREAD=0x7f080025;
        public static final int MENU_UPDATE=0x7f080026;
        public static final int aboutInfo=0x7f080006;
        public static final int alert_rec_cancel=0x7f080008;
        public static final int alert_rec_ok=0x7f080007;
        public static final int app_name=0x7f080001;
        public static final int back=0x7f08000c;
        public static final int cancel=0x7f08000d;
        public static final int copyright=0x7f080003;
        public static final int detail=0x7f08000e;
        public static final int hello=0x7f080000;
        public static final int itemlist_menu_delread=0x7f080015;
        public static final int itemlist_menu_option=0x7f080016;
        public static final int itemlist_menu_update=0x7f080014;
        public static final int loading=0x7f080013;
        public static final int mynews_insert=0x7f08000f;
        public static final int mynews_menu_about=0x7f080004;
        public static final int mynews_menu_exit=0x7f080005;
        public static final int mynews_menu_export=0x7f080012;
        public static final int mynews_menu_import=0x7f080011;
        public static final int mynews_menu_port=0x7f080010;
        public static final int ok=0x7f08000b;
        public static final int rss_add=0x7f080022;
        public static final int rss_del=0x7f080023;
        public static final int rss_manange=0x7f080017;
        public static final int rss_modify=0x7f080024;
        public static final int rss_name=0x7f080009;
        public static final int rss_url_in=0x7f08000a;
        public static final int title_add=0x7f080018;
        public static final int title_inputname=0x7f080019;
        public static final int title_inputyes=0x7f08001a;
        public static final int title_rec=0x7f08001b;
        public static final int to_delyes=0x7f08001e;
        public static final int to_inputurl=0x7f08001d;
        public static final int to_iputnull=0x7f08001c;
        public static final int to_nullofrss=0x7f080021;
        public static final int to_uptobottom=0x7f080020;
        public static final int to_uptotop=0x7f08001f;
        public static final int widget_text=0x7f080002;
    }
    public static final class style {
        public static final int MyGallery = 0x7f090000;
    
    }
    public static final class styleable {
        public static final int[] MyAbsSpinner = {
            0x7f010003
        };
        public static final int MyAbsSpinner_entries = 0;
        public static final int[] MyGallery = {
            0x7f010002, 0x7f010004, 0x7f010005, 0x7f010006
        };
        public static final int MyGallery_animationDuration = 1;
        public static final int MyGallery_gravity = 0;
        public static final int MyGallery_spacing = 2;
        public static final int MyGallery_unselectedAlpha = 3;
        public static final int[] Theme = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        public static final int Theme_entries = 3;
        public static final int Theme_galleryStyle = 0;
        public static final int Theme_gravity = 2;
        public static final int Theme_spinnerStyle = 1;
        public static final int[] com_wooboo_adlib_android_WoobooAdView = {
            0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a
        };
        public static final int com_wooboo_adlib_android_WoobooAdView_backgroundColor = 0;
        public static final int com_wooboo_adlib_android_WoobooAdView_refreshInterval = 3;
        public static final int com_wooboo_adlib_android_WoobooAdView_testing = 2;
        public static final int com_wooboo_adlib_android_WoobooAdView_textColor = 1;
    };
    public static final class xml {
        public static final int preferences=0x7f050000;
        public static final int styles=0x7f050001;
        public static final int widgeticon=0x7f050002;
        public static final int widgetinfo=0x7f050003;
        public static final int widgettext=0x7f050004;
    }
}
