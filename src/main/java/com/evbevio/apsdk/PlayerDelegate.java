/*
 * Declares the callbacks a player delegate must implement, covering initialization, errors, status
 * and position changes, screen dimensions, captions, HTTP loads, heartbeats and thumbnails. Nested
 * classes and enums give names to integer codes. The int-backed enums turn a raw code back into a
 * constant with a linear getByValue search that returns the first constant declared with that
 * code, or null when none matches.
 */
package com.evbevio.apsdk;

public interface PlayerDelegate {
  /**
   * Plain int constants rather than an enum, so nothing restricts a caller to these values;
   * classes nested in an interface are implicitly public and static.
   */
  public class MoveNetworkType {

    /**
     * No network connectivity
     */
    public static final int NetworkType_None = 0;
    /**
     * Device has WiFi connectivity
     */
    public static final int NetworkType_WiFi = 1;
    /**
     * Device has Cellular (mobile broadband) connectivity
     */
    public static final int NetworkType_Cellular = 2;
  }

  /**
   * Codes run from 0 to 7 with no gaps or repeats.
   */
  public class MoveUserType {
    public static final int MoveUserSubscriber = 0;
    public static final int MoveUserLurker = 1;
    public static final int MoveUserNonPayingCustomer = 2;
    public static final int MoveUserInTrial = 3;
    public static final int MoveUserRenter = 4;
    public static final int MoveUserEXTrial = 5;
    public static final int MoveUserEXSubscriber = 6;
    public static final int MoveUserPreview = 7;
  }

  /**
   * Codes run from 0 to 5 with no gaps or repeats.
   */
  public class MoveContentSource {
    public static final int MoveContentSourceLiveRW = 0;
    public static final int MoveContentSourceShared = 1;
    public static final int MoveContentSourceRec = 2;
    public static final int MoveContentSourceStartOver = 3;
    public static final int MoveContentSource24HR = 4;
    public static final int MoveContentSourcePrimeTime = 5;
  }
  
  /**
   * Codes run from 0 to 2.
   */
  public class MovePlayoutType {
  	public static final int MovePlayoutTypeCDN = 0;
  	public static final int MovePlayoutTypeRSDVR = 1;
  	public static final int MovePlayoutTypeLSDVR = 2;
  }

  /**
   * Codes start at 1, so a code of 0 has no constant here.
   */
  enum MoveSeverities {
    MoveSeverity_FATAL(1),
    MoveSeverity_NOT_FATAL(2),
    MoveSeverity_ERROR(3);

    /**
     * Holds the integer code given in the constant's declaration, which getByValue compares
     * against.
     */
    public int value;

    private MoveSeverities(int value) {
      this.value = value;
    }

    /**
     * Scans values() in declaration order, so getByValue(2) returns MoveSeverity_NOT_FATAL, and
     * getByValue(0) or any code above 3 returns null.
     */
    public static MoveSeverities getByValue(int value) {
      for (MoveSeverities temp : MoveSeverities.values()) {
        if (temp.value == value)
          return temp;
      }

      return null;
    }
  }

  /**
   * Several codes appear on more than one constant: 1, 2 and 11 through 15, as well as 402, 410
   * and 411.
   */
  enum MoveErrors {
    MoveError_Success(0),
    MoveError_Internal(1),
    MoveError_External(2),
    MoveError_Init(3),
    MoveError_Network(4),
    MoveError_Server(5),
    MoveError_BadMedia(6),
    MoveError_MediaExecution(7),
    MoveError_UnauthorizedMedia(8),
    MoveError_UnsupportedMedia(9),
    MoveError_TimeRestriction(10),
    MoveError_GeoRestriction(11),
    MoveError_NoPlayerInstance(11),
    MoveError_ExtNoPlayer(1),
    MoveError_ExtPEInvalid(2),
    MoveError_ExtUMSUnavailable(3),
    MoveError_ExtCMSUnavailable(4),
    MoveError_ExtConfigUnavailable(5),
    MoveError_ExtConfigEnv(6),
    MoveError_ExtConfigUMS(7),
    MoveError_ExtConfigI18n(8),
    MoveError_ExtConfigOAuthSig(9),
    MoveError_ExtConfigOAuth(10),
    MoveError_ExtConfigPEURL(11),
    MoveError_ExtConfigUMSReject(12),
    MoveError_ExtConfigNoContent(13),
    MoveError_ExtAccount(14),
    MoveError_ExtDeviceDiscovery(15),
    MoveError_PENotInitialized(15),
    MoveError_PEBAD(16),
    MoveError_PEAlreadySet(17),
    MoveError_BadVideoDriver(18),
    MoveError_OldVideoDriver(19),
    MoveError_UnsupportedPlatform(20),
    /** This device is rooted.  DRM operations cannot be performed. */
    MoveError_DrmDeviceRooted(21),
    MoveError_Network_NoValidIPAddress(22),
    MoveError_QVTLoadFailed(402),
    MoveError_QVTHashVerificationFailed(403),
    MoveError_QVTParseFailed(404),
    MoveError_QVTClipURLNotLoaded(405),
    MoveError_QRLNotFound(406),
    MoveError_NoValidRouteInQRL(407),
    MoveError_QVTUnavailable(410),
    MoveError_QMXUnavailable(411),
    MoveError_BadQVTURL(412),
    MoveError_CannotContactHomeDevice(402),
    MoveError_QVTNotFound(410),
    MoveError_QMXNotFound(411),
    MoveError_Unsupported_FutureQvt(413),
    MoveError_GeoRestricted(501);

    public int value;

    private MoveErrors(int value) {
      this.value = value;
    }

    /**
     * The first declared match wins. getByValue(11) returns MoveError_GeoRestriction and never
     * MoveError_NoPlayerInstance, and getByValue(402) returns MoveError_QVTLoadFailed. A constant
     * that shares its code with an earlier one can only be matched by comparing its value field
     * directly. An unlisted code such as 999 returns null.
     */
    public static MoveErrors getByValue(int value) {
      for (MoveErrors temp : MoveErrors.values()) {
        if (temp.value == value)
          return temp;
      }

      return null;
    }
  }

  enum MoveCCCommand {
    MoveCCShowResource(1), /** < Create and show the specified caption resource. */
    MoveCCClearResource(2), /** < Clear and delete the specified caption resource. */
    MoveCCClearAll(3), /** < Clear and delete all resources previously shown or drawn. */
    MoveCCMoveResource(4), /** < Target the specified caption resource for repositioning. */
    ;

    /**
     * Private here, unlike the other enums, so getByValue is the only shown way to go from a code
     * to a command.
     */
    private int value;

    private MoveCCCommand(int value) {
      this.value = value;
    }

    /**
     * Codes 1 to 4 map to the four commands in order; 0 or any other code returns null.
     */
    public static MoveCCCommand getByValue(int value) {
      for (MoveCCCommand temp : MoveCCCommand.values()) {
        if (temp.value == value)
          return temp;
      }

      return null;
    }
  }

  /**
   * Carries no explicit codes. Its only built-in integer form is ordinal(), which follows
   * declaration order, so inserting or reordering constants changes those numbers. The same holds
   * for the three enums below.
   */
  enum MovePlayEvent {
    AMovePlayPushedToTv, AMovePlayPushToTvFailed, AMovePlayPulledFromTv, AMovePlayConnectedToTv, AMovePlayConnectionToTvFailed, AMovePlayDisconnectedFromTv, AMovePlayPushedFromTablet, AMovePlayPulledToTablet, AMovePlayConnectedToTablet, AMovePlayDisconnectedFromTablet, AMovePlayMovePlayAppData
    
  }

  enum HttpMethod {
    AMoveHttpDelete, AMoveHttpGet, AMoveHttpHead, AMoveHttpOptions, AMoveHttpPost, AMoveHttpPut, AMoveHttpTrace;
  }

  enum ContentStatus {
    APAvContentStatusNormal, APAvContentStatusGap, APAvContentStatusLateQss, APAvContentStatusErrorQss, APAvContentStatusStaleQmx, APAvContentStatusErrorQmx
  }
  
  enum Status {
    APAvStatusStopped, APAvStatusError, APAvStatusComplete, APAvStatusLoading, APAvStatusWaiting, APAvStatusAuthorizing, APAvStatusBuffering, APAvStatusPlaying, APAvStatusPaused, APAvStatusFastForwarding, APAvStatusRewinding, APAvStatusStalled
  }
  
  /**
   * Interface fields are implicitly public, static and final, so this is a compile-time constant.
   */
  int MoveError_Base = 0;

  /**
   * Every method below is implicitly public and abstract, so an implementing class must give each
   * one a body, even for events it ignores.
   */
  void playerInitialized(int error);
  
  void errorOccurred(int severity, String title, int category, int subcategory, String url);
  
  void assetStarted(long asset, long status, long startPosition, long commercialResolution, String errorString, String baseUrl);

  void statusChanged(int status);

  void contentStatusChanged(int newStatus, String error);

  void currentPosition(long position);

  void movieReadyForDisplay();

  void screenDimensionsChanged(int containerWidth, int containerHeight, int videoWidth, int videoHeight, double scale, int orientation);

  void viewChangedScreen();

  void mediaEnded();

  void umsNotification(String notification);

  void rsdvrPlaystateChanged(int newState, int dvrPositionMs);

  void httpLoaded(int connection, String URL, int method, String[] reqKeys, String[] reqValues, byte[] reqBody);

  void timelineStarted(long title, String icon, String eventId, long startTime, long duration, long countDown);

  void bitrateChanged(int bitrate, int height, int width);

  void heartbeatStatus(int status, String state, String MAC, String rsdvrUrl, String lsdvrUrl);

  void ccResourceDisplay(int cmd, int rid, int vid, int x, int y, int w, int h, int fgc, int bgc, byte[] pngData);

  void movePlayersFound(String[] jsArray);

  void movePlayEvent(int event, byte[] arg);

  void seeking(long targetPosition);

  void streamletReady();

  void streamFlushed();

  void thumbnailLoaded(int url, long clientAssetId, String title, byte[] pngData, long pngDataLength);
}
