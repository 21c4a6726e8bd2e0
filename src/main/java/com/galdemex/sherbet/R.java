package com.galdemex.sherbet;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        /** <p>Value must be one of the following values:</p>
<ul>
<li>none (0)</li>
<li>normal (1)</li>
<li>satellite (2)</li>
<li>terrain (3)</li>
<li>hybrid (4)</li>
</ul>
         */
        public static final int mapType=0x7f010000;
        /** <p>Value is a floating point number.
         */
        public static final int cameraBearing=0x7f010001;
        /** <p>Value is a floating point number.
         */
        public static final int cameraTargetLat=0x7f010002;
        /** <p>Value is a floating point number.
         */
        public static final int cameraTargetLng=0x7f010003;
        /** <p>Value is a floating point number.
         */
        public static final int cameraTilt=0x7f010004;
        /** <p>Value is a floating point number.
         */
        public static final int cameraZoom=0x7f010005;
        /** <p>May be a boolean value, such as "<code>true</code>" or
"<code>false</code>".
         */
        public static final int uiCompass=0x7f010006;
        /** <p>May be a boolean value, such as "<code>true</code>" or
"<code>false</code>".
         */
        public static final int uiRotateGestures=0x7f010007;
        /** <p>May be a boolean value, such as "<code>true</code>" or
"<code>false</code>".
         */
        public static final int uiScrollGestures=0x7f010008;
        /** <p>May be a boolean value, such as "<code>true</code>" or
"<code>false</code>".
         */
        public static final int uiTiltGestures=0x7f010009;
        /** <p>May be a boolean value, such as "<code>true</code>" or
"<code>false</code>".
         */
        public static final int uiZoomControls=0x7f01000a;
        /** <p>May be a boolean value, such as "<code>true</code>" or
"<code>false</code>".
         */
        public static final int uiZoomGestures=0x7f01000b;
        /** <p>May be a boolean value, such as "<code>true</code>" or
"<code>false</code>".
         */
        public static final int useViewLifecycle=0x7f01000c;
        /** <p>May be a boolean value, such as "<code>true</code>" or
"<code>false</code>".
         */
        public static final int zOrderOnTop=0x7f01000d;
    }
    public static final class color {
        public static final int common_action_bar_splitter=0x7f050009;
        public static final int common_signin_btn_dark_text_default=0x7f050000;
        public static final int common_signin_btn_dark_text_disabled=0x7f050002;
        public static final int common_signin_btn_dark_text_focused=0x7f050003;
        public static final int common_signin_btn_dark_text_pressed=0x7f050001;
        public static final int common_signin_btn_default_background=0x7f050008;
        public static final int common_signin_btn_light_text_default=0x7f050004;
        public static final int common_signin_btn_light_text_disabled=0x7f050006;
        public static final int common_signin_btn_light_text_focused=0x7f050007;
        public static final int common_signin_btn_light_text_pressed=0x7f050005;
        public static final int common_signin_btn_text_dark=0x7f05000a;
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
        public static final int none=0x7f060000;
        public static final int normal=0x7f060001;
        public static final int satellite=0x7f060002;
        public static final int terrain=0x7f060003;
        public static final int hybrid=0x7f060004;
        public static final int main_frame=0x7f060005;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int voviddec=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f070015;
        public static final int app_version=0x7f070018;
        public static final int auth_client_needs_enabling_title=0x7f070010;
        public static final int auth_client_needs_installation_title=0x7f070011;
        public static final int auth_client_needs_update_title=0x7f070012;
        public static final int auth_client_play_services_err_notification_msg=0x7f070013;
        public static final int auth_client_requested_by_msg=0x7f070014;
        public static final int auth_client_using_bad_version_title=0x7f07000f;
        public static final int common_google_play_services_install_text_tablet=0x7f070002;
        public static final int common_google_play_services_install_text_phone=0x7f070001;
        public static final int common_google_play_services_install_title=0x7f070000;
        public static final int common_google_play_services_install_button=0x7f070003;
        public static final int common_google_play_services_enable_text=0x7f070005;
        public static final int common_google_play_services_enable_title=0x7f070004;
        public static final int common_google_play_services_enable_button=0x7f070006;
        public static final int common_google_play_services_update_text=0x7f070008;
        public static final int common_google_play_services_update_title=0x7f070007;
        public static final int common_google_play_services_update_button=0x7f07000c;
        public static final int common_google_play_services_unknown_issue=0x7f070009;
        public static final int common_google_play_services_unsupported_title=0x7f07000a;
        public static final int common_google_play_services_unsupported_text=0x7f07000b;
        public static final int common_signin_button_text_long=0x7f07000e;
        public static final int common_signin_button_text=0x7f07000d;
        public static final int app_title=0x7f070016;
        public static final int app_long_title=0x7f070017;
        public static final int app_server_config=0x7f070019;
        public static final int app_server_product=0x7f07001b;
        public static final int app_server_os=0x7f07001a;
        public static final int app_server_environment=0x7f07001c;
        public static final int app_yosemite_auth_server=0x7f07001d;
        public static final int app_yosemite_api_server=0x7f07001e;
    }
    public static final class styleable {
        /**  Customizes the display of a <code><fragment></code> that inflates a
    map. 
    
     <p>Includes the following attributes:</p>
     <table>
     <colgroup align="left" />
     <colgroup align="left" />
     <tr><th>Attribute</th><th>Description</th></tr>
     <tr><td><code>{@link #MapAttrs_cameraBearing com.google.mysherbetapp:cameraBearing}</code></td><td>Specifies the default <em>bearing</em> of the camera, measured
    in degrees clockwise from north, when the map is first displayed. 
 
    To set this attribute programmatically, call {@link GoogleMap#moveCamera} or {@link GoogleMap#animateCamera} with a {@link CameraPosition} specified using {@link CameraPosition.Builder#bearing}.</td></tr>
     <tr><td><code>{@link #MapAttrs_cameraTargetLat com.google.mysherbetapp:cameraTargetLat}</code></td><td>Specifies the default latitude of the <em>target location</em> of the
        camera when the map is first displayed. 
 
        To set this attribute programmatically, call {@link GoogleMap#moveCamera} or {@link GoogleMap#animateCamera} with a {@link CameraPosition} specified using {@link CameraPosition.Builder#target(LatLng)}.</td></tr>
     <tr><td><code>{@link #MapAttrs_cameraTargetLng com.google.mysherbetapp:cameraTargetLng}</code></td><td>Specifies the default longitude of the <em>target location</em> of the
        camera when the map is first displayed. 
 
        To set this attribute programmatically, call {@link GoogleMap#moveCamera} or {@link GoogleMap#animateCamera} with a {@link CameraPosition} specified using {@link CameraPosition.Builder#target(LatLng)}.</td></tr>
     <tr><td><code>{@link #MapAttrs_cameraTilt com.google.mysherbetapp:cameraTilt}</code></td><td>Specifies the default <em>angle of the camera</em> from the nearest
    vertical, measured in degrees. This is only available from API level 11,
    and the angle is capped at 45 degrees. See {@link com.google.android.gms.maps.CameraPosition#tilt}
    for details.
 
    To set this attribute programmatically, call {@link GoogleMap#moveCamera} or {@link GoogleMap#animateCamera} with a {@link CameraPosition} specified using {@link CameraPosition.Builder#tilt}.</td></tr>
     <tr><td><code>{@link #MapAttrs_cameraZoom com.google.mysherbetapp:cameraZoom}</code></td><td>Specifies the default <em>zoom level</em> of the camera.
    See {@link GoogleMap#moveCamera(CameraUpdate)} for details of how this
    affects the rendering of the map.
 
    To set this attribute programmatically, call {@link GoogleMap#moveCamera} or {@link GoogleMap#animateCamera} with a {@link CameraPosition} specified using {@link CameraPosition.Builder#zoom}.</td></tr>
     <tr><td><code>{@link #MapAttrs_mapType com.google.mysherbetapp:mapType}</code></td><td> Specifies the <em>type of map tiles</em> that are shown.
    
    
    To set this attribute programmatically, call {@link GoogleMap#setMapType}.<p>Must be one of the following constant values</p></td></tr>
     <tr><td><code>{@link #MapAttrs_uiCompass com.google.mysherbetapp:uiCompass}</code></td><td> If true, a compass will be shown when the map is tilted or rotated such
    that it is not facing north.
 
    If false, no compass will be shown. Note that a compass may sometimes be shown even when
    this setting is false. For example, it may be shown in StreetView.
 
    To set this attribute programmatically, call {@link UiSettings#setCompassEnabled}.</td></tr>
     <tr><td><code>{@link #MapAttrs_uiRotateGestures com.google.mysherbetapp:uiRotateGestures}</code></td><td> If true, map rotation gestures are enabled, which lets the user rotate
    the map with their fingers.
    
    If false, map rotation gestures are disabled, and the camera bearing cannot be modified
    by the user, although it can still be modified by the camera API.
    
    Note that in some cases, you may not want the user to be able to rotate the map. To
    prevent the user from tilting the map *only*, disable this setting but leave
    {@link #UI_TILT_GESTURES} set to {@code true}.
    The user will still be able to rotate the map by using the compass, which is
    enabled by default (see {@link #UI_COMPASS}).
 
    To set this attribute programmatically, call
    {@link UiSettings#setRotateGesturesEnabled}.</td></tr>
     <tr><td><code>{@link #MapAttrs_uiScrollGestures com.google.mysherbetapp:uiScrollGestures}</code></td><td> If true, scroll gestures are enabled.
    If false, scroll gestures are disabled, and the camera position cannot be modified by the
    user, although it can still be modified by the camera API.
    
    To set this attribute programmatically, call {@link UiSettings#setScrollGesturesEnabled}.</td></tr>
     <tr><td><code>{@link #MapAttrs_uiTiltGestures com.google.mysherbetapp:uiTiltGestures}</code></td><td> If true, tilt gestures are enabled, which lets the user tilt the map with
    their fingers.
    
    If false, tilt gestures are disabled, and the camera tilt cannot be modified by the
    user, although it can still be modified by the camera API.
 
    To set this attribute programmatically, call {@link UiSettings#setTiltGesturesEnabled}.</td></tr>
     <tr><td><code>{@link #MapAttrs_uiZoomControls com.google.mysherbetapp:uiZoomControls}</code></td><td> If true, overlays a pair of zoom controls on the map.
    If false, no zoom controls are shown, but the map can still be zoomed in and out by some
    other mechanism (pinch-zoom, double-tap, etc).
 
    To set this attribute programmatically, call {@link UiSettings#setZoomControlsEnabled}.</td></tr>
     <tr><td><code>{@link #MapAttrs_uiZoomGestures com.google.mysherbetapp:uiZoomGestures}</code></td><td> If true, zoom gestures are enabled, which lets the user zoom the map with
    their fingers (such as double tapping, or pinch zooming).
 
    If false, zoom gestures are disabled, and the zoom level cannot be modified by the
    user, although it can still be modified by the camera API.
 
    To set this attribute programmatically, call {@link UiSettings#setZoomGesturesEnabled}.</td></tr>
     <tr><td><code>{@link #MapAttrs_useViewLifecycle com.google.mysherbetapp:useViewLifecycle}</code></td><td> Specifies whether the {@code MapView} should use Fragment's view lifecycle.
    
    This attribute must be set explicitly in the inflation parameters.
    
    When the {@code MapFragment} is retained (with
    {@link android.app.Fragment#setRetainInstance(boolean)}, the {@link android.app.Fragment#getView()}
    may throw, being empty for a long time (between {@link android.app.Fragment#onDestroyView()}
    and {@link android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)}). This leads to
    problems when {@link android.view.View#findViewById(int)} is used by children elements, like
    {@link com.google.android.gms.maps.SupportMapFragment} or {@code com.google.android.gms.maps.MapFragment}. 
    
    {@code app:useViewLifecycle="false"} means ignore the {@link android.app.Fragment#getView()}, and
    treat the {@link android.app.Fragment} special (when it is retained).
    {@code app:useViewLifecycle="false"} is {@code false} by default for compatibility,
    {@code app:useViewLifecycle="true"} should be used instead.
    </td></tr>
     <tr><td><code>{@link #MapAttrs_zOrderOnTop com.google.mysherbetapp:zOrderOnTop}</code></td><td> Specifies whether the {@code MapView} should be on top of other UI elements.
    
     This attribute must be set explicitly in the inflation parameters.
     
     {@code app:zOrderOnTop="true"} and {@code app:zOrderOnTop="false"} explicitly
     places the {@code MapView} above or below other surfaces.
     
     When not used, the {@code MapView} is placed below the surface, but temporarily raises
     itself to provide a visual feedback when full screen or modal dialogs are shown.
     }</td></tr>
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
          Specifies the default <em>bearing</em> of the camera, measured
    in degrees clockwise from north, when the map is first displayed. 
 
    To set this attribute programmatically, call {@link GoogleMap#moveCamera} or {@link GoogleMap#animateCamera} with a {@link CameraPosition} specified using {@link CameraPosition.Builder#bearing}.
    
          <p>May be a floating point value, such as "<code>1.2</code>".
          
          
          @attr name com.google.mysherbetapp:cameraBearing
        */
        public static final int MapAttrs_cameraBearing = 1;
        /**
          Specifies the default latitude of the <em>target location</em> of the
        camera when the map is first displayed. 
 
        To set this attribute programmatically, call {@link GoogleMap#moveCamera} or {@link GoogleMap#animateCamera} with a {@link CameraPosition} specified using {@link CameraPosition.Builder#target(LatLng)}.
    
          <p>May be a floating point value, such as "<code>1.2</code>".
          
          
          @attr name com.google.mysherbetapp:cameraTargetLat
        */
        public static final int MapAttrs_cameraTargetLat = 2;
        /**
          Specifies the default longitude of the <em>target location</em> of the
        camera when the map is first displayed. 
 
        To set this attribute programmatically, call {@link GoogleMap#moveCamera} or {@link GoogleMap#animateCamera} with a {@link CameraPosition} specified using {@link CameraPosition.Builder#target(LatLng)}.
    
          <p>May be a floating point value, such as "<code>1.2</code>".
          
          
          @attr name com.google.mysherbetapp:cameraTargetLng
        */
        public static final int MapAttrs_cameraTargetLng = 3;
        /**
          Specifies the default <em>angle of the camera</em> from the nearest
    vertical, measured in degrees. This is only available from API level 11,
    and the angle is capped at 45 degrees. See {@link com.google.android.gms.maps.CameraPosition#tilt}
    for details.
 
    To set this attribute programmatically, call {@link GoogleMap#moveCamera} or {@link GoogleMap#animateCamera} with a {@link CameraPosition} specified using {@link CameraPosition.Builder#tilt}.
    
          <p>May be a floating point value, such as "<code>1.2</code>".
          
          
          @attr name com.google.mysherbetapp:cameraTilt
        */
        public static final int MapAttrs_cameraTilt = 4;
        /**
          Specifies the default <em>zoom level</em> of the camera.
    See {@link GoogleMap#moveCamera(CameraUpdate)} for details of how this
    affects the rendering of the map.
 
    To set this attribute programmatically, call {@link GoogleMap#moveCamera} or {@link GoogleMap#animateCamera} with a {@link CameraPosition} specified using {@link CameraPosition.Builder#zoom}.
    
          <p>May be a floating point value, such as "<code>1.2</code>".
          
          
          @attr name com.google.mysherbetapp:cameraZoom
        */
        public static final int MapAttrs_cameraZoom = 5;
        /**
          Specifies the <em>type of map tiles</em> that are shown.
    
    
    To set this attribute programmatically, call {@link GoogleMap#setMapType}.
    
          <p>Must be one of the following constant values.</p>
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <colgroup align="left" />
          <thead>
          <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
          </thead>
          <tr><td><code>none</code></td><td>0</td><td></td></tr>
<tr><td><code>normal</code></td><td>1</td><td></td></tr>
<tr><td><code>satellite</code></td><td>2</td><td></td></tr>
<tr><td><code>terrain</code></td><td>3</td><td></td></tr>
<tr><td><code>hybrid</code></td><td>4</td><td></td></tr>
          </table>
          
          
          @attr name com.google.mysherbetapp:mapType
        */
        public static final int MapAttrs_mapType = 0;
        /**
          If true, a compass will be shown when the map is tilted or rotated such
    that it is not facing north.
 
    If false, no compass will be shown. Note that a compass may sometimes be shown even when
    this setting is false. For example, it may be shown in StreetView.
 
    To set this attribute programmatically, call {@link UiSettings#setCompassEnabled}.
    
          <p>May be a boolean value, such as "<code>true</code>" or
"<code>false</code>".
          
          
          @attr name com.google.mysherbetapp:uiCompass
        */
        public static final int MapAttrs_uiCompass = 6;
        /**
          If true, map rotation gestures are enabled, which lets the user rotate
    the map with their fingers.
    
    If false, map rotation gestures are disabled, and the camera bearing cannot be modified
    by the user, although it can still be modified by the camera API.
    
    Note that in some cases, you may not want the user to be able to rotate the map. To
    prevent the user from tilting the map *only*, disable this setting but leave
    {@link #UI_TILT_GESTURES} set to {@code true}.
    The user will still be able to rotate the map by using the compass, which is
    enabled by default (see {@link #UI_COMPASS}).
 
    To set this attribute programmatically, call
    {@link UiSettings#setRotateGesturesEnabled}.
    
          <p>May be a boolean value, such as "<code>true</code>" or
"<code>false</code>".
          
          
          @attr name com.google.mysherbetapp:uiRotateGestures
        */
        public static final int MapAttrs_uiRotateGestures = 7;
        /**
          If true, scroll gestures are enabled.
    If false, scroll gestures are disabled, and the camera position cannot be modified by the
    user, although it can still be modified by the camera API.
    
    To set this attribute programmatically, call {@link UiSettings#setScrollGesturesEnabled}.
    
          <p>May be a boolean value, such as "<code>true</code>" or
"<code>false</code>".
          
          
          @attr name com.google.mysherbetapp:uiScrollGestures
        */
        public static final int MapAttrs_uiScrollGestures = 8;
        /**
          If true, tilt gestures are enabled, which lets the user tilt the map with
    their fingers.
    
    If false, tilt gestures are disabled, and the camera tilt cannot be modified by the
    user, although it can still be modified by the camera API.
 
    To set this attribute programmatically, call {@link UiSettings#setTiltGesturesEnabled}.
    
          <p>May be a boolean value, such as "<code>true</code>" or
"<code>false</code>".
          
          
          @attr name com.google.mysherbetapp:uiTiltGestures
        */
        public static final int MapAttrs_uiTiltGestures = 9;
        /**
          If true, overlays a pair of zoom controls on the map.
    If false, no zoom controls are shown, but the map can still be zoomed in and out by some
    other mechanism (pinch-zoom, double-tap, etc).
 
    To set this attribute programmatically, call {@link UiSettings#setZoomControlsEnabled}.
    
          <p>May be a boolean value, such as "<code>true</code>" or
"<code>false</code>".
          
          
          @attr name com.google.mysherbetapp:uiZoomControls
        */
        public static final int MapAttrs_uiZoomControls = 10;
        /**
          If true, zoom gestures are enabled, which lets the user zoom the map with
    their fingers (such as double tapping, or pinch zooming).
 
    If false, zoom gestures are disabled, and the zoom level cannot be modified by the
    user, although it can still be modified by the camera API.
 
    To set this attribute programmatically, call {@link UiSettings#setZoomGesturesEnabled}.
    
          <p>May be a boolean value, such as "<code>true</code>" or
"<code>false</code>".
          
          
          @attr name com.google.mysherbetapp:uiZoomGestures
        */
        public static final int MapAttrs_uiZoomGestures = 11;
        /**
          Specifies whether the {@code MapView} should use Fragment's view lifecycle.
    
    This attribute must be set explicitly in the inflation parameters.
    
    When the {@code MapFragment} is retained (with
    {@link android.app.Fragment#setRetainInstance(boolean)}, the {@link android.app.Fragment#getView()}
    may throw, being empty for a long time (between {@link android.app.Fragment#onDestroyView()}
    and {@link android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)}). This leads to
    problems when {@link android.view.View#findViewById(int)} is used by children elements, like
    {@link com.google.android.gms.maps.SupportMapFragment} or {@code com.google.android.gms.maps.MapFragment}. 
    
    {@code app:useViewLifecycle="false"} means ignore the {@link android.app.Fragment#getView()}, and
    treat the {@link android.app.Fragment} special (when it is retained).
    {@code app:useViewLifecycle="false"} is {@code false} by default for compatibility,
    {@code app:useViewLifecycle="true"} should be used instead.
    
          <p>May be a boolean value, such as "<code>true</code>" or
"<code>false</code>".
          
          
          @attr name com.google.mysherbetapp:useViewLifecycle
        */
        public static final int MapAttrs_useViewLifecycle = 12;
        /**
          Specifies whether the {@code MapView} should be on top of other UI elements.
    
     This attribute must be set explicitly in the inflation parameters.
     
     {@code app:zOrderOnTop="true"} and {@code app:zOrderOnTop="false"} explicitly
     places the {@code MapView} above or below other surfaces.
     
     When not used, the {@code MapView} is placed below the surface, but temporarily raises
     itself to provide a visual feedback when full screen or modal dialogs are shown.
     }
    
          <p>May be a boolean value, such as "<code>true</code>" or
"<code>false</code>".
          
          
          @attr name com.google.mysherbetapp:zOrderOnTop
        */
        public static final int MapAttrs_zOrderOnTop = 13;
    }
}
