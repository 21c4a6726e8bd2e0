/*
 * Wraps a native media source and its related session services behind Java methods. Init passes a
 * Long, paths under the app's data directory and device strings to nativeInit, then stores the
 * handle read back from that Long in mNativeContext. Every other wrapper forwards mNativeContext
 * as the first argument to a static native method and returns the native result unchanged. Init
 * must come before any other call, since until then the handle is 0, and Uninit resets it to 0
 * only when native teardown reports 0. Loading the class runs a static block that loads eight
 * native libraries in a fixed order.
 */
package com.evbevio.apsdk;

import android.content.Context;
import android.util.Log;

public class voEvbeVioSource {
  private static final String TAG = "evbevio_src";
  /**
   * As an int this literal overflows to a negative number: 0xaa000000 is 2852126720 unsigned,
   * which is -1442840576 signed. Derived IDs add small offsets, so PID_RESUME_SRC is 0xaa000006.
   */
  public static final int PID_BASE = 0xaa000000;
  public static final int PID_RESUME_SRC = PID_BASE + 6;
  public Context mContext;
  /**
   * Opaque handle owned by the native side. It is 0 after construction and after a successful
   * Uninit, and it is passed to every native call without any check.
   */
  private long	 mNativeContext;

  /**
   * Leaves the object unusable for native calls until Init stores a handle.
   */
  public voEvbeVioSource(){
    mNativeContext = 0;
    mContext = null;
  }

  /**
   * Context must be non-null because getPackageName is called on it at once. For package "a.b" the
   * native side receives "/data/data/a.b/lib/" as the library path and "/data/data/a.b/" as the
   * config path. The return value is only the native status; the handle travels through the Long
   * argument.
   */
  public int Init(Context context, String peUrl, String devName, String devMake,
      String devModel, String devVersion, String devSerialNum) {
    int nRet = -1;
    mContext = context;
    String sLibPath = "/data/data/" + mContext.getPackageName() + "/lib/";
    String sConfigPath = "/data/data/" + mContext.getPackageName() + "/";
    // The native handle is read from this object after nativeInit returns, not from nRet, so
    // mNativeContext takes whatever value the object holds at that point.
    Long nativeContext = new Long(0);
    nRet = nativeInit(nativeContext, sLibPath, sConfigPath, peUrl, devName, devMake,
        devModel, devVersion, devSerialNum);
    mNativeContext = nativeContext.longValue();
    // Inside this class Log.v still names android.util.Log, because the instance method Log below
    // lives in a separate namespace and does not hide the type.
    Log.v(TAG, "voEvbeVioSource nativeContext is "
        + mNativeContext + " Return value: " + nRet);
    return nRet;
  }

  /**
   * On a nonzero status the handle is kept, so a later Uninit call can retry teardown with the
   * same value.
   */
  public int Uninit() {
    Log.v(TAG, "Uninit");
    int nRet = -1;
    nRet = nativeUninit(mNativeContext);
    if (0 == nRet)
      mNativeContext = 0;
    return nRet;
  }

  /**
   * The URL, start position and flag go to the native side as given, with no validation or
   * conversion here.
   */
  public int Open(String URL, int nStartPos, int nFlag) {
    return nativeOpen(mNativeContext, URL, nStartPos, nFlag);
  }


  public int Run() {
    return nativeRun(mNativeContext);
  }

  public int Pause(){
    return nativePause(mNativeContext);
  }

  public int Stop(){
    return nativeStop(mNativeContext);
  }

  /**
   * nativeClose returns an int, which Java widens to the long this method declares, so negative
   * statuses keep their sign.
   */
  public long Close() {
    Log.v(TAG, "Close");
    return nativeClose(mNativeContext);	
  }

  public int Flush(){
    return nativeFlush(mNativeContext);
  }

  public int GetDuration(){
    return nativeGetDuration(mNativeContext);
  }

  public int SetPos(int nPos){
    return nativeSetPos(mNativeContext, nPos);	
  }

  /**
   * The returned Object comes straight from native code; callers must know which runtime type each
   * nID produces and cast it themselves.
   */
  public Object GetParam(int nID) {
    return nativeGetParam(mNativeContext, nID);
  }

  /**
   * obj is handed to native code as an untyped Object, so its expected type for each nID is set by
   * the native side alone.
   */
  public int SetParam(int nID, Object obj) {
    return nativeSetParam(mNativeContext, nID, obj);
  }

  /**
   * Returns a raw long from native code that this class never dereferences; it only has meaning to
   * native consumers.
   */
  public long GetReadBufPtr(){	
    return nativeGetReadBufPtr(mNativeContext);
  }

  /**
   * The engine and delegator objects are passed through as plain Objects; this class keeps no Java
   * reference to either.
   */
  public void SetEngine(Object voEngine){
    nativeSetEngine(mNativeContext, voEngine);	
  }

  public void SetDelegator(Object pDelegator){
    nativeSetDelegator(mNativeContext, pDelegator);	
  }

  public void SetPE(String peUrl){
    setPE(mNativeContext, peUrl);	
  }

  public long GetCurrentPosition(){
    return nativeGetCurrentPosition(mNativeContext);
  }

  public void LoginUser(int type, String subid, String subguid, String name, String domain){
    loginUser(mNativeContext, type, subid, subguid, name, domain);
  }

  public void LogoutUser(){
    logoutUser(mNativeContext);
  }

  public void SetServiceId(String serviceId){
    setServiceId(mNativeContext, serviceId);
  }

  public void SetUmsHostName(String umsHostname){
    setUmsHostName(mNativeContext, umsHostname);
  }

  public void SetAPTimeUrl(String aptimeurl){
    setAPTimeUrl(mNativeContext, aptimeurl);
  }

  public void SetStatPostUrl(String url){
    setStatPostUrl(mNativeContext, url);
  }

  public void SetUmsNotifierHostName(String umsNotifierHostName){
    setUmsNotifierHostName(mNativeContext, umsNotifierHostName);
  }

  public void SetNetworkType(int networkType){
    setNetworkType(mNativeContext, networkType);
  }

  public void SetChannelLineupData(String channelLineupData){
    setChannelLineupData(mNativeContext, channelLineupData);
  }

  public void SetChannelLineupHeaders(String chGuideHeaders){
    setChannelLineupHeaders(mNativeContext, chGuideHeaders);
  }

  public String GetRestrictedChannelsFromLineupData(String channelLineupData){
    return getRestrictedChannelsFromLineupData(mNativeContext, channelLineupData);
  }

  public void SetUserDeviceName(String userDeviceName){
    setUserDeviceName(mNativeContext, userDeviceName);
  }

  public void SetProxySettings(String ProxyHost, int ProxyPort){
    setProxySettings(mNativeContext, ProxyHost, ProxyPort);
  }

  /**
   * Converts both enums to their int value fields before the native call, so a null severity or
   * code throws NullPointerException here and native code is never reached.
   */
  public void ReportError(String msg, PlayerDelegate.MoveSeverities severity, PlayerDelegate.MoveErrors code,
      int avNetCode, String baseUrl, String segName, int segId, String hostname, String segUrls){
    reportError(mNativeContext,msg, severity.value, code.value, avNetCode, baseUrl, segName, segId, hostname, segUrls);
  }

  public void ReportUserAction(int context, int action, String data){
    reportUserAction(mNativeContext,context, action, data);
  }

  /**
   * Unlike Open, this takes the URL and a start offset in milliseconds as a long and returns
   * nothing, so failures are not reported back here.
   */
  public void Start(String url, long seekOffsetMs){
    start(mNativeContext,url, seekOffsetMs);
  }

  public void Resume(){
    resume(mNativeContext);
  }

  public String GetPlayerVersion()
  {
    return getPlayerVersion(mNativeContext);
  }

  public String GetPlatformUuid()
  {
    return getPlatformUuid(mNativeContext);
  }

  public void Skip(long offsetMs){
    skip(mNativeContext, offsetMs);
  }

  /**
   * whence is forwarded as an int with no range check; its meaning is defined only by the native
   * seek.
   */
  public void Seek(long offsetMs, int whence){
    seek(mNativeContext, offsetMs, whence);
  }

  public void SetScreenDimensions(int screenWidth, int screenHeight){
    setScreenDimensions(mNativeContext, screenWidth, screenHeight);
  }

  public int GetStatus(){
    return getStatus(mNativeContext);
  }

  public boolean IsPaused(){
    return isPaused(mNativeContext);
  }

  public int GetRate(){
    return getRate(mNativeContext);
  }

  public int GetCurrentAssetIndex(){
    return getCurrentAssetIndex(mNativeContext);
  }

  /**
   * Sends a severity, category and message through the native logger instead of android.util.Log.
   */
  public void Log(int sev, String category, String message){
    log(mNativeContext, sev, category, message);
  }

  /**
   * Each of these three wrappers calls the static native overload with the same name; passing the
   * long argument is what selects the native method over the instance method itself.
   */
  public void enableNetworkLogging(){
    enableNetworkLogging(mNativeContext);
  }
  public void disableNetworkLogging(){
    disableNetworkLogging(mNativeContext);
  }
  public boolean isNetworkLogging(){
    return isNetworkLogging(mNativeContext);
  }

  /**
   * Returns the native status immediately; nothing in this class receives the thumbnail.
   */
  public int RequestThumbnailForPosition(long position){
    return requestThumbnailForPosition(mNativeContext, position);
  }

  public long GetUtcTime(){
    return getUtcTime(mNativeContext);
  }

  public void SetZoomLetterBox(boolean zoomLetterBox){
    setZoomLetterBox(mNativeContext, zoomLetterBox);
  }

  public String GetStageId(){
    return getStageId(mNativeContext);
  }

  public void SetPlaceshiftingEnabled(boolean enablePlaceShifting){
    setPlaceshiftingEnabled(mNativeContext, enablePlaceShifting);
  }

  public boolean GetPlaceshiftingEnabled(){
    return getPlaceshiftingEnabled(mNativeContext);
  }

  public void SetCCEnabledLanguage(String language){
    setCCEnabledLanguage(mNativeContext, language);
  }

  public String GetCCEnabledLanguage(){
    return getCCEnabledLanguage(mNativeContext);
  }

  public String GetActiveCCEnabledLanguage(){
    return getActiveCCEnabledLanguage(mNativeContext);
  }

  /**
   * The array is built by native code and may be whatever length that code chooses; no copy is
   * made here.
   */
  public String[] GetActiveCCLanguagesAvailable(){
    return getActiveCCLanguagesAvailable(mNativeContext);
  }

  public int GetMaxBitrate(){
    return getMaxBitrate(mNativeContext);
  }

  public void SetMaxBitrate(int maxBitrate){
    setMaxBitrate(mNativeContext, maxBitrate);
  }

  public int GetGeoLocationDma(){
    return getGeoLocationDma(mNativeContext);
  }

  public String GetGeoLocationCity(){
    return getGeoLocationCity(mNativeContext);
  }

  public String GetGeoLocationState(){
    return getGeoLocationState(mNativeContext);
  }

  public String GetGeoLocationCountry(){
    return getGeoLocationCountry(mNativeContext);
  }

  public String GetEffectiveResolutions(String channelLineupData){
    return getEffectiveResolutions(mNativeContext, channelLineupData);
  }

  /**
   * Passes the URL, a metadata string and a long size value to native code; the int result is
   * returned unchanged.
   */
  public int MovePlayPush(String url, String meta, long fileSizeMs){
    return movePlayPush(mNativeContext,url, meta, fileSizeMs);
  }

  public int MovePlayPull(){
    return movePlayPull(mNativeContext);
  }

  public int MovePlayConnect(String spUmsHost){
    return movePlayConnect(mNativeContext,spUmsHost);
  }

  public int MovePlayDisconnect(){
    return movePlayDisconnect(mNativeContext);
  }
  /**
   * op is an int code interpreted only by native code.
   */
  public int MovePlaySendAppData(String appIdentifier, int op){
    return movePlaySendAppData(mNativeContext, appIdentifier, op);
  }
  public boolean IsMovePlayActive(){
    return isMovePlayActive(mNativeContext);
  }

  /**
   * The second native parameter receives the method string; the params array is forwarded as is.
   */
  public String SignRequest(String url, String method, String[] params){
    return signRequest(mNativeContext, url, method, params);
  }

  /**
   * Both token getters parse the given key-value string in native code and return the extracted
   * part as a new String.
   */
  public String GetTokenKey(String keyValueString){
    return getTokenKey(mNativeContext, keyValueString);
  }

  public String GetTokenSecret(String keyValueString){
    return getTokenSecret(mNativeContext, keyValueString);
  }

  /**
   * Returns the native result for parsing the given parameter string.
   */
  public int SplitParameters(String parameter){
    return splitParameters(mNativeContext, parameter);
  }

  public void SetTokenKey(String key){
    setTokenKey(mNativeContext, key);
  }

  public void SetTokenSecret(String secret){
    setTokenSecret(mNativeContext, secret);
  }

  public void SetTokenVerifier(String verifier){
    setTokenVerifier(mNativeContext, verifier);
  }

  /**
   * Every native entry point is public and static and takes the handle explicitly, so code outside
   * this class can call it with any long, bypassing the instance wrappers.
   */
  public static native int nativeInit(Long l, String sLibPath, String sConfigPath, String peUrl,
      String devName, String devMake, String devModel, String devVersion, String devSerialNum);
  public static native int nativeUninit(long l);
  public static native int nativeOpen(long l, String URL, int nStartPos, int nFlag);
  public static native int nativeStop(long l);  
  public static native int nativeRun(long l);
  public static native int nativePause(long l);
  public static native int nativeClose(long l);
  public static native int nativeFlush(long l);  
  public static native int nativeGetDuration(long l);
  public static native int nativeSetPos(long l, int nPos);
  public static native Object nativeGetParam(long l, int nID);
  public static native int nativeSetParam(long l, int nID, Object obj);
  public static native long nativeGetReadBufPtr(long l);
  public static native void nativeSetEngine(long l, Object voEngine);
  public static native void nativeSetDelegator(long l, Object pDelegator);
  /**
   * Native name differs from the SetPE wrapper only in case, which Java treats as a distinct
   * method.
   */
  public static native void setPE(long l, String peUrl);

  public static native void start(long l, String url, long seekOffsetMs);
  public static native void resume(long l);
  public static native void seek(long l, long pos, int whence);
  public static native long nativeGetCurrentPosition(long l);
  public static native void setZoomLetterBox(long l, boolean zoomLetterBox);
  public static native void loginUser(long l, int type, String subid, String subguid, String name, String domain);
  public static native void logoutUser(long l);
  public static native String getStageId(long l);
  public static native void setPlaceshiftingEnabled(long l, boolean enablePlaceShifting);
  public static native boolean getPlaceshiftingEnabled(long l);
  public static native void setCCEnabledLanguage(long l, String language);
  public static native String getCCEnabledLanguage(long l);
  public static native String getActiveCCEnabledLanguage(long l);
  public static native String[] getActiveCCLanguagesAvailable(long l);
  public static native int getMaxBitrate(long l);
  public static native void setMaxBitrate(long l, int maxBitrate);
  public static native int getGeoLocationDma(long l);
  public static native String getGeoLocationCity(long l);
  public static native String getGeoLocationState(long l);
  public static native String getGeoLocationCountry(long l);
  public static native String getEffectiveResolutions(long l, String channelLineupData);
  public static native void setServiceId(long l,String serviceId);
  public static native void setUmsHostName(long l,String serviceId);
  public static native void setAPTimeUrl(long l,String aptimeurl);
  public static native void setStatPostUrl(long l,String url);
  public static native void setUmsNotifierHostName(long l,String umsNotifierHostName);
  public static native void setNetworkType(long l,int networkType);
  public static native void setChannelLineupData(long l,String channelLineupData);
  public static native void setChannelLineupHeaders(long l,String chGuideHeaders);
  public static native String getRestrictedChannelsFromLineupData(long l, String channelLineupData);
  public static native void setUserDeviceName(long l,String userDeviceName);
  public static native void setProxySettings(long l,String ProxyHost, int ProxyPort);
  public static native void reportError(long l,String msg, int severity, int code, int avNetCode, String baseUrl, String segName, int segId, String hostname, String segUrls);
  public static native void reportUserAction(long l,int context, int action, String data);
  public static native String getPlayerVersion(long l);
  public static native String getPlatformUuid(long l);
  public static native int getCurrentAssetIndex(long l);
  public static native boolean isPaused(long l);
  public static native int getRate(long l);
  public static native void skip(long l,long offsetMs);
  public static native void log(long l,int sev, String category, String message);
  public static native boolean isNetworkLogging(long l);
  public static native void enableNetworkLogging(long l);
  public static native void disableNetworkLogging(long l);
  /**
   * Declared with a host, method code, headers, bridge base and resolver and counter IDs; no
   * wrapper in this class calls it.
   */
  public static native int httpRequest(long l,String host,int method, String headers, String bridge_base, int resolverId, int counterId);
  public static native void setScreenDimensions(long l,int screenWidth,int screenHeight);
  public static native int getStatus(long l);
  public static native String signRequest(long l,String url, String string, String[] params);
  public static native String getTokenKey(long l,String keyValueString);
  public static native String getTokenSecret(long l, String keyValueString);
  public static native int splitParameters(long l, String parameter);
  public static native void setTokenKey(long l,String key);
  public static native void setTokenSecret(long l,String secret);
  public static native void setTokenVerifier(long l,String code);
  public static native int requestThumbnailForPosition(long l,long position);
  public static native long getUtcTime(long l);
  public static native int movePlayPush(long l, String url, String meta, long fileSizeMs);
  public static native int movePlayPull(long l);
  public static native int movePlayConnect(long l, String spUmsHost);
  public static native int movePlayDisconnect(long l);
  public static native int movePlaySendAppData(long l, String appIdentifier, int op);
  public static native boolean isMovePlayActive(long l);
  static {
    // Loaded in the listed order when the class is first initialized; on Android each name maps to
    // a lib<name>.so file. If any library fails to load, class initialization throws
    // UnsatisfiedLinkError and the class cannot be used.
    System.loadLibrary("SMAgent");
    System.loadLibrary("smsimpleclient");
    System.loadLibrary("avutil");
    System.loadLibrary("avcodec");
    System.loadLibrary("avformat");
    System.loadLibrary("apsdk");
    System.loadLibrary("apcontroller_android");
    // The last library loaded here is the one whose name matches this class.
    System.loadLibrary("voEvbeVioSrc");
  }
}
