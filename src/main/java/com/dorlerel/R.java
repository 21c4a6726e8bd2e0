package com.dorlerel;

public final class R {
    public static final class attr {
        /** either "normal", "satellite", "terrain" or "hybrid"
   <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
   or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
<p>Must be one of the following constant values.
<table>
<colgroup align="left" />
<colgroup align="left" />
<colgroup align="left" />
<tr><th>Constant</th><th>Value</th><th>Description</th></tr>
<tr><td><code>none</code></td><td>0</td><td></td></tr>
<tr><td><code>normal</code></td><td>1</td><td></td></tr>
<tr><td><code>satellite</code></td><td>2</td><td></td></tr>
<tr><td><code>terrain</code></td><td>3</td><td></td></tr>
<tr><td><code>hybrid</code></td><td>4</td><td></td></tr>
</table>
*/
        public static final int mapType=0x7f010000;
        /**  value for cameraBearing
   <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
   or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
*/
        public static final int cameraBearing=0x7f010001;
        /**  value for cameraTargetLat
   <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
   or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
*/
        public static final int cameraTargetLat=0x7f010002;
        /**  value for cameraTargetLng
   <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
   or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
*/
        public static final int cameraTargetLng=0x7f010003;
        /**  value for cameraTilt
   <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
   or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
*/
        public static final int cameraTilt=0x7f010004;
        /**  value for cameraZoom
   <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
   or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
*/
        public static final int cameraZoom=0x7f010005;
        /**  value for uiCompass
   <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
   or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
<p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
*/
        public static final int uiCompass=0x7f010006;
        /**  value for uiRotateGestures
   <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
   or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
<p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
*/
        public static final int uiRotateGestures=0x7f010007;
        /**  value for uiScrollGestures
   <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
   or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
<p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
*/
        public static final int uiScrollGestures=0x7f010008;
        /**  value for uiTiltGestures
   <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
   or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
<p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
*/
        public static final int uiTiltGestures=0x7f010009;
        /**  value for uiZoomControls
   <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
   or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
<p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
*/
        public static final int uiZoomControls=0x7f01000a;
        /**  value for uiZoomGestures
   <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
   or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
<p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
*/
        public static final int uiZoomGestures=0x7f01000b;
        /**  value for useViewLifecycle
   <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
   or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
<p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
*/
        public static final int useViewLifecycle=0x7f01000c;
        /**  value for zOrderOnTop
   <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
   or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
<p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
*/
        public static final int zOrderOnTop=0x7f01000d;
    }
    public static final class color {
        /** Default background color for the common Sign-In button.
         <p>This will be translucent white, not necessarily #fff
         for all API levels
       */
        public static final int common_signin_btn_default_background=0x7f050008;
        /** Color of border and text for dark Sign-In button in "disabled" state 
       */
        public static final int common_signin_btn_dark_text_disabled=0x7f050002;
        /** Color of border and text for dark Sign-In button in "focused" state 
       */
        public static final int common_signin_btn_dark_text_focused=0x7f050003;
        /** Color of border and text for dark Sign-In button in "pressed" state 
       */
        public static final int common_signin_btn_dark_text_pressed=0x7f050001;
        /** Color of border and text for dark Sign-In button 
       */
        public static final int common_signin_btn_dark_text_default=0x7f050000;
        /** Color of border and text for light Sign-In button in "disabled" state 
       */
        public static final int common_signin_btn_light_text_disabled=0x7f050006;
        /** Color of border and text for light Sign-In button in "focused" state 
       */
        public static final int common_signin_btn_light_text_focused=0x7f050007;
        /** Color of border and text for light Sign-In button in "pressed" state 
       */
        public static final int common_signin_btn_light_text_pressed=0x7f050005;
        /** Color of border and text for light Sign-In button 
       */
        public static final int common_signin_btn_light_text_default=0x7f050004;
        /** Splitter color of action bar
       */
        public static final int common_action_bar_splitter=0x7f050009;
        /** Color of text for the common Sign-In button when using the light button size with the dark button theme.
         This will be a solid color, not necessarily #000, for all API levels
       */
        public static final int common_signin_btn_text_dark=0x7f05000a;
        /** Color of text for the common Sign-In button when using the dark button size with the light button theme.
         This will be a solid color, not necessarily #fff, for all API levels
       */
        public static final int common_signin_btn_text_light=0x7f05000b;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int app_icon_loading_phone=0x7f020001;
        public static final int app_icon_loading_tablet=0x7f020002;
        public static final int app_icon_main_phone=0x7f020003;
        public static final int app_icon_main_tablet=0x7f020004;
        public static final int bg_tablet_landscape=0x7f020005;
        public static final int btn_back_arrow_gray=0x7f020006;
        public static final int btn_back_arrow_white_1=0x7f020007;
        public static final int btn_back_arrow_white_2=0x7f020008;
        public static final int btn_player_cc=0x7f020009;
        public static final int btn_player_cc_dis=0x7f02000a;
        public static final int btn_player_ff=0x7f02000b;
        public static final int btn_player_ff_dis=0x7f02000c;
        public static final int btn_player_pause=0x7f02000d;
        public static final int btn_player_pause_dis=0x7f02000e;
        public static final int btn_player_play=0x7f02000f;
        public static final int btn_player_play_dis=0x7f020010;
        public static final int btn_player_remote=0x7f020011;
        public static final int btn_player_remote_dis=0x7f020012;
        public static final int btn_player_rw=0x7f020013;
        public static final int btn_player_rw_dis=0x7f020014;
        public static final int btn_player_volume=0x7f020015;
        public static final int btn_player_volume_dis=0x7f020016;
        public static final int btn_samsung_moveplay=0x7f020017;
        public static final int button_signin=0x7f020018;
        public static final int button_tryitfree=0x7f020019;
        public static final int category_icon=0x7f02001a;
        public static final int checkbox_button_control=0x7f02001b;
        public static final int checkbox_selected=0x7f02001c;
        public static final int checkmark_icon_checked=0x7f02001d;
        public static final int checkmark_icon_off=0x7f02001e;
        public static final int common_signin_btn_icon_dark=0x7f02001f;
        public static final int common_signin_btn_icon_disabled_dark=0x7f020020;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f020021;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f020022;
        public static final int common_signin_btn_icon_disabled_light=0x7f020023;
        public static final int common_signin_btn_icon_focus_dark=0x7f020024;
        public static final int common_signin_btn_icon_focus_light=0x7f020025;
        public static final int common_signin_btn_icon_light=0x7f020026;
        public static final int common_signin_btn_icon_normal_dark=0x7f020027;
        public static final int common_signin_btn_icon_normal_light=0x7f020028;
        public static final int common_signin_btn_icon_pressed_dark=0x7f020029;
        public static final int common_signin_btn_icon_pressed_light=0x7f02002a;
        public static final int common_signin_btn_text_dark=0x7f02002b;
        public static final int common_signin_btn_text_disabled_dark=0x7f02002c;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f02002d;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f02002e;
        public static final int common_signin_btn_text_disabled_light=0x7f02002f;
        public static final int common_signin_btn_text_focus_dark=0x7f020030;
        public static final int common_signin_btn_text_focus_light=0x7f020031;
        public static final int common_signin_btn_text_light=0x7f020032;
        public static final int common_signin_btn_text_normal_dark=0x7f020033;
        public static final int common_signin_btn_text_normal_light=0x7f020034;
        public static final int common_signin_btn_text_pressed_dark=0x7f020035;
        public static final int common_signin_btn_text_pressed_light=0x7f020036;
        public static final int connect_accounts_icons=0x7f020037;
        public static final int device_roku=0x7f020038;
        public static final int device_samsung_bluray=0x7f020039;
        public static final int device_samsung_smartv=0x7f02003a;
        public static final int disclosure_icon_down=0x7f02003b;
        public static final int disclosure_icon_left=0x7f02003c;
        public static final int disclosure_icon_right=0x7f02003d;
        public static final int disclosure_icon_up=0x7f02003e;
        public static final int form_field=0x7f02003f;
        public static final int freshness_icon=0x7f020040;
        public static final int indicator_airing_available=0x7f020041;
        public static final int indicator_channel_parental=0x7f020042;
        public static final int indicator_channel_playing=0x7f020043;
        public static final int indicator_channel_restricted=0x7f020044;
        public static final int indicator_channel_rewinds=0x7f020045;
        public static final int indicator_love=0x7f020046;
        public static final int indicator_person=0x7f020047;
        public static final int indicator_recording_available=0x7f020048;
        public static final int indicator_recording_scheduled=0x7f020049;
        public static final int indicator_vod_available=0x7f02004a;
        public static final int login_bg=0x7f02004b;
        public static final int login_bg_portrait=0x7f02004c;
        public static final int logo=0x7f02004d;
        public static final int lsdvr_antenna=0x7f02004e;
        public static final int lsdvr_map1=0x7f02004f;
        public static final int lsdvr_map2=0x7f020050;
        public static final int lsdvr_map3=0x7f020051;
        public static final int lsdvr_map_pin=0x7f020052;
        public static final int lsdvr_network_indicator_0=0x7f020053;
        public static final int lsdvr_network_indicator_1=0x7f020054;
        public static final int lsdvr_network_indicator_2=0x7f020055;
        public static final int lsdvr_network_indicator_3=0x7f020056;
        public static final int lsdvr_network_indicator_4=0x7f020057;
        public static final int lsdvr_network_indicator_5=0x7f020058;
        public static final int lsdvr_search_icon=0x7f020059;
        public static final int menu_icon_guide=0x7f02005a;
        public static final int menu_icon_logout=0x7f02005b;
        public static final int menu_icon_ondemand=0x7f02005c;
        public static final int menu_icon_search=0x7f02005d;
        public static final int menu_icon_settings=0x7f02005e;
        public static final int menu_icon_watchlist=0x7f02005f;
        public static final int nav_arrow_right_gray=0x7f020060;
        public static final int null_icon=0x7f020061;
        public static final int popover_arrow=0x7f020062;
        public static final int popover_background=0x7f020063;
        public static final int rating_icon_mid=0x7f020064;
        public static final int rating_icon_off=0x7f020065;
        public static final int rating_icon_on=0x7f020066;
        public static final int rotten_tomato_icon=0x7f020067;
        public static final int search_icon_clear=0x7f020068;
        public static final int search_icon_magnify=0x7f020069;
    }
    public static final class id {
        public static final int hybrid=0x7f060004;
        public static final int main_frame=0x7f060005;
        public static final int none=0x7f060000;
        public static final int normal=0x7f060001;
        public static final int satellite=0x7f060002;
        public static final int terrain=0x7f060003;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int voviddec=0x7f040000;
    }
    public static final class string {
        /** "using the same account" strings 
       */
        public static final int auth_client_using_bad_version_title=0x7f07000f;
        public static final int auth_client_needs_enabling_title=0x7f070010;
        public static final int auth_client_needs_installation_title=0x7f070011;
        public static final int auth_client_needs_update_title=0x7f070012;
        public static final int auth_client_play_services_err_notification_msg=0x7f070013;
        public static final int auth_client_requested_by_msg=0x7f070014;
        public static final int common_google_play_services_enable_button=0x7f070006;
        public static final int common_google_play_services_enable_text=0x7f070005;
        public static final int common_google_play_services_enable_title=0x7f070004;
        public static final int common_google_play_services_install_button=0x7f070003;
        public static final int common_google_play_services_install_text_phone=0x7f070001;
        public static final int common_google_play_services_install_text_tablet=0x7f070002;
        public static final int common_google_play_services_install_title=0x7f070000;
        public static final int common_google_play_services_unknown_issue=0x7f070009;
        public static final int common_google_play_services_unsupported_text=0x7f07000b;
        public static final int common_google_play_services_unsupported_title=0x7f07000a;
        public static final int common_google_play_services_update_button=0x7f07000c;
        public static final int common_google_play_services_update_text=0x7f070008;
        public static final int common_google_play_services_update_title=0x7f070007;
        public static final int common_signin_button_text=0x7f07000d;
        public static final int common_signin_button_text_long=0x7f07000e;
        public static final int app_title=0x7f070016;
        public static final int app_long_title=0x7f070017;
        public static final int app_version=0x7f070018;
        public static final int app_server_config=0x7f070019;
        public static final int app_server_os=0x7f07001a;
        public static final int app_server_product=0x7f07001b;
        public static final int app_server_environment=0x7f07001c;
        public static final int app_yosemite_auth_server=0x7f07001d;
        public static final int app_yosemite_api_server=0x7f07001e;
        public static final int app_name=0x7f070015;
    }
    public static final class styleable {
        /** 
         These are the XML attributes used by MapFragment, MapView and
         GoogleMapOptions to specify options for
         the Google map. Since they are attributes for a map, they are part of
         the "maps" namespace.
       
         xmlns:maps="http://schemas.android.com/maps/apk/res/com.dorlerel"
      
   Includes the following attributes:<p>
   <table>
   <colgroup align="left" />
   <colgroup align="left" />
   <tr><th>Attribute</th><th>Description</th></tr>
   <tr><td><code>{@link #MapAttrs_cameraBearing com.dorlerel:cameraBearing}</code></td><td> value for cameraBearing</td></tr>
   <tr><td><code>{@link #MapAttrs_cameraTargetLat com.dorlerel:cameraTargetLat}</code></td><td> value for cameraTargetLat</td></tr>
   <tr><td><code>{@link #MapAttrs_cameraTargetLng com.dorlerel:cameraTargetLng}</code></td><td> value for cameraTargetLng</td></tr>
   <tr><td><code>{@link #MapAttrs_cameraTilt com.dorlerel:cameraTilt}</code></td><td> value for cameraTilt</td></tr>
   <tr><td><code>{@link #MapAttrs_cameraZoom com.dorlerel:cameraZoom}</code></td><td> value for cameraZoom</td></tr>
   <tr><td><code>{@link #MapAttrs_mapType com.dorlerel:mapType}</code></td><td> either "normal", "satellite", "terrain" or "hybrid"
   <p>Must be one of the following constant values.</td></tr>
   <tr><td><code>{@link #MapAttrs_uiCompass com.dorlerel:uiCompass}</code></td><td> value for uiCompass</td></tr>
   <tr><td><code>{@link #MapAttrs_uiRotateGestures com.dorlerel:uiRotateGestures}</code></td><td> value for uiRotateGestures</td></tr>
   <tr><td><code>{@link #MapAttrs_uiScrollGestures com.dorlerel:uiScrollGestures}</code></td><td> value for uiScrollGestures</td></tr>
   <tr><td><code>{@link #MapAttrs_uiTiltGestures com.dorlerel:uiTiltGestures}</code></td><td> value for uiTiltGestures</td></tr>
   <tr><td><code>{@link #MapAttrs_uiZoomControls com.dorlerel:uiZoomControls}</code></td><td> value for uiZoomControls</td></tr>
   <tr><td><code>{@link #MapAttrs_uiZoomGestures com.dorlerel:uiZoomGestures}</code></td><td> value for uiZoomGestures</td></tr>
   <tr><td><code>{@link #MapAttrs_useViewLifecycle com.dorlerel:useViewLifecycle}</code></td><td> value for useViewLifecycle</td></tr>
   <tr><td><code>{@link #MapAttrs_zOrderOnTop com.dorlerel:zOrderOnTop}</code></td><td> value for zOrderOnTop</td></tr>
   </table>
   @see #MapAttrs_cameraBearing
   @see #MapAttrs_cameraTargetLat
   @see #MapAttrs_cameraTargetLng
   @see #MapAttrs_cameraTilt
   @see #MapAttrs_cameraZoom
   @see #MapAttrs_mapType
   @see #MapAttrs_uiCompass
   @see #MapAttrs_uiRotateGestures
   @see #MapAttrs_uiScrollGestures
   @see #MapAttrs_uiTiltGestures
   @see #MapAttrs_uiZoomControls
   @see #MapAttrs_uiZoomGestures
   @see #MapAttrs_useViewLifecycle
   @see #MapAttrs_zOrderOnTop
         */
        public static final int[] MapAttrs = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
            0x7f01000c, 0x7f01000d
        };
        /**
          value for cameraBearing
 <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
 or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
*/
        public static final int MapAttrs_cameraBearing = 1;
        /**
          value for cameraTargetLat
 <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
 or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
*/
        public static final int MapAttrs_cameraTargetLat = 2;
        /**
          value for cameraTargetLng
 <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
 or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
*/
        public static final int MapAttrs_cameraTargetLng = 3;
        /**
          value for cameraTilt
 <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
 or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
*/
        public static final int MapAttrs_cameraTilt = 4;
        /**
          value for cameraZoom
 <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
 or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
*/
        public static final int MapAttrs_cameraZoom = 5;
        /**
          either "normal", "satellite", "terrain" or "hybrid"
 <p>Must be one of the following constant values.
*/
        public static final int MapAttrs_mapType = 0;
        /**
          value for uiCompass
 <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
 or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
<p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
*/
        public static final int MapAttrs_uiCompass = 6;
        /**
          value for uiRotateGestures
 <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
 or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
<p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
*/
        public static final int MapAttrs_uiRotateGestures = 7;
        /**
          value for uiScrollGestures
 <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
 or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
<p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
*/
        public static final int MapAttrs_uiScrollGestures = 8;
        /**
          value for uiTiltGestures
 <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
 or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
<p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
*/
        public static final int MapAttrs_uiTiltGestures = 9;
        /**
          value for uiZoomControls
 <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
 or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
<p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
*/
        public static final int MapAttrs_uiZoomControls = 10;
        /**
          value for uiZoomGestures
 <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
 or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
<p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
*/
        public static final int MapAttrs_uiZoomGestures = 11;
        /**
          value for useViewLifecycle
 <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
 or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
<p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
*/
        public static final int MapAttrs_useViewLifecycle = 12;
        /**
          value for zOrderOnTop
 <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
 or a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
<p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
*/
        public static final int MapAttrs_zOrderOnTop = 13;
    };
}
