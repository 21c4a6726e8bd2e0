/*
 * Models one live channel: load reads its settings from JSON, and the class then manages rewind
 * dates, the channel icon, a full schedule and a short now-playing schedule for it. Schedule
 * timing uses a clock shifted back by the live delay. loadSchedule starts a LoadSchedule, which
 * fetches the window from getScheduleStart to getScheduleEnd one chunk at a time, then the
 * primetime list if there is one, and hands the result back through scheduleLoaded. Icon, schedule
 * and now-playing loads each keep a pending request plus a loaded flag that block duplicate
 * fetches, and they report to SherbetData when done.
 */
package com.galdemex.sherbet.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.galdemex.sherbet.data.signals.Signal;
import com.galdemex.sherbet.ui.MainFrame;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Channel extends ContentItem
{
  public Channel() { init(); }

  /**
   * init runs before load, so the item and play types are set even when the JSON is partial.
   */
  public Channel(JSONObject json_data) {
	init();
    load(json_data);
  }

  private void init() {
	m_ItemType = ItemType.AIRING;
    m_PlayType = PlayType.LINEAR;
  }

  /**
   * Each field is read in its own try, so one bad value does not stop the rest. optString, optInt
   * and optBoolean return empty string, zero or false for missing keys, so calling load again
   * overwrites earlier values with those defaults.
   */
  public void load(JSONObject item) {
    try { m_title = item.optString("title"); } catch (Exception ex) { /* ignore title if missing */ }
    try { m_qvt_url = item.optString("qvt_url"); } catch (Exception ex) { /* ignore qvt_url if missing */ }

    try { m_s_type = item.optString("type"); } catch (Exception ex) { /* ignore type if missing */ }
    try { m_guid = item.optString("external_id"); } catch (Exception ex) { /* ignore external_id if missing */ }
    try { m_move_channel_id = item.optInt("id"); } catch (Exception ex) { /* ignore id if missing */ }
    try { m_i_channel_number = item.optInt("channel_number"); } catch (Exception ex) { /* ignore channel_number if missing */ }
    try { m_i_live_delay = item.optInt("live_delay"); } catch (Exception ex) { /* ignore live_delay if missing */ }
    try { m_i_lookback_minutes = item.optInt("lookback_minutes"); } catch (Exception ex) { /* ignore lookback_minutes if missing */ }
    try { m_b_adult = item.optBoolean("adult"); } catch (Exception ex) { /* ignore adult if missing */ }

    JSONObject metadata = null;
    // getJSONObject throws when the key is missing, which leaves metadata null and skips the whole
    // block.
    try { metadata = item.getJSONObject("metadata"); } catch (Exception ex) { /* ignore metadata if missing */ }
    if (metadata != null) {
      try { m_s_network_affiliate_name = metadata.optString("network_affiliate_name"); } catch (Exception ex) { /* ignore network_affiliate_name if missing */ }
      try { m_callsign = metadata.optString("call_sign"); } catch (Exception ex) { /* ignore call_sign if missing */ }
      
      try { m_i_prg_svc_id = metadata.optInt("prg_svc_id"); } catch (Exception ex) { /* ignore prg_svc_id if missing */ }
      // When optInt gives zero or less, the value is parsed again from its string form; a failed
      // parse keeps the value already there.
      if (m_i_prg_svc_id <= 0) try { m_i_prg_svc_id = Integer.valueOf(metadata.optString("prg_svc_id")); } catch (Exception ex) { /* ignore prg_svc_id if missing */ }

      try { m_i_linear_rewind_minutes = metadata.optInt("linear_rewind_minutes"); } catch (Exception ex) { /* ignore linear_rewind_minutes if missing */ }
      try { m_list_genres = Utils.jsonStringList(metadata, "genre"); } catch (Exception ex) { /* ignore genre if missing */ }
      try { m_b_recordable = metadata.optBoolean("recordable"); } catch (Exception ex) { /* ignore recordable if missing */ }

      try { m_listRestrictedDevices = Utils.jsonStringList(metadata, "restricted_devices"); } catch (Exception ex) { /* ignore restricted_devices if missing */ }
      // The channel counts as restricted when the list names this device's class, "tablet" on
      // tablet screens and "phone" otherwise; a missing list means unrestricted.
      try { m_channelRestricted = (m_listRestrictedDevices != null) ? m_listRestrictedDevices.contains(Screen.isTablet() ? "tablet" : "phone") : false; } catch (Exception ex) { /* ignore channel restricted */ }
    }

    JSONObject service_info = null;
    try { service_info = item.getJSONObject("service_info"); } catch (Exception ex) { /* ignore service_info if missing */ }
    if (service_info != null) {
      // service_info only fills call sign and affiliate name when metadata left them empty; the
      // length check covers the empty string optString returns for a missing key.
      if (m_callsign == null || m_callsign.length() == 0) {
        try { m_callsign = service_info.optString("callsign"); } catch (Exception ex) { /* ignore callsign if missing */ }
      }
      if (m_s_network_affiliate_name == null || m_s_network_affiliate_name.length() == 0) {
        try { m_s_network_affiliate_name = service_info.optString("network_affiliate_name"); } catch (Exception ex) { /* ignore network_affiliate_name if missing */ }
      }

      try { m_ChannelMajor = service_info.optInt("channel_major"); } catch (Exception ex) { /* ignore channel_major if missing */ }
      try { m_ChannelMinor = service_info.optInt("channel_minor"); } catch (Exception ex) { /* ignore channel_minor if missing */ }
      try { m_ChannelRF = service_info.optInt("channel_rf"); } catch (Exception ex) { /* ignore channel_rf if missing */ }
      try { m_DMA = service_info.optInt("dma"); } catch (Exception ex) { /* ignore dma if missing */ }
      try { m_PostCode = service_info.optString("postalcode"); } catch (Exception ex) { /* ignore postalcode if missing */ }

      // Third source for prg_svc_id, used only when both metadata forms gave nothing positive.
      if (m_i_prg_svc_id <= 0) {
        try { m_i_prg_svc_id = service_info.optInt("prg_svc_id"); } catch (Exception ex) { /* ignore prg_svc_id if missing */ }
      }
    }

    // A missing or unreadable thumbnail keeps the earlier one, and iconUrl then depends on it.
    try { m_thumbnail = Thumbnail.fromData(item.getJSONObject("thumbnail")); } catch (Exception ex) { /* ignore thumbnail if missing */ }
    
    // special mode: default to 48 hours of linear rewind
    if (m_i_linear_rewind_minutes <= 0 && SherbetData.getInstance().isSpecial()) {
      m_i_linear_rewind_minutes = 48 * 60;
    }
  }

  public String type() {
    return m_s_type;
  }
  public String network_affiliate_name() {
    return m_s_network_affiliate_name;
  }
  public int prg_svc_id() {
	return m_i_prg_svc_id;
  }
  public String callsign() {
    return m_callsign;
  }

  public Date rewind_24hour() {
    return m_d_24hour_rewind;
  }
  public Date rewind_primetime() {
    return m_d_primetime_rewind;
  }
  public int channel_number() {
    return m_i_channel_number;
  }
  public int live_delay() {
    return m_i_live_delay;
  }
  public int lookback_minutes() {
    return m_i_lookback_minutes;
  }
  public int linear_rewind_minutes() {
	return m_i_linear_rewind_minutes;
  }
  /**
   * The larger of the two limits wins, e.g. lookback 120 and linear rewind 2880 give 2880.
   */
  public int rewind_minutes() {
	return Math.max(m_i_lookback_minutes, m_i_linear_rewind_minutes);
  }
  public int channelMajor() {
	return m_ChannelMajor;
  }
  public int channelMinor() {
	return m_ChannelMinor;
  }
  public int channelRF() {
	return m_ChannelRF;
  }
  public int DMA() {
	return m_DMA;
  }
  public String postCode() {
	return m_PostCode;
  }
  public boolean recordable() {
    return m_b_recordable;
  }
  public boolean adult() {
    return m_b_adult;
  }

  public ArrayList<String> genres() {
    return m_list_genres;
  }
  public ArrayList<String> restrictedDevices() {
    return m_listRestrictedDevices;
  }
  public boolean channelRestricted() {
    return m_channelRestricted;
  }

  /**
   * RF, major and minor numbers must all match; a channel without service_info keeps -1 in each
   * and only matches a signal that also reports -1.
   */
  public boolean isMatch(Signal signal) {
	return
	  signal.rfChannel() == channelRF() &&
	  signal.majorChannel() == channelMajor() &&
	  signal.minorChannel() == channelMinor();
  }

  public int genresCount() {
	return ( m_list_genres != null) ? m_list_genres.size() : 0;
  }
  public boolean hasGenre(String genre) {
    // Because && binds tighter than ||, an empty genre matches a channel with no genres, and any
    // other genre needs an exact entry in the list.
    return genre.length() == 0 && genresCount() == 0 || m_list_genres != null && m_list_genres.contains(genre);	  
  }
  /**
   * Returns true on the first matching genre; an empty list gives false.
   */
  public boolean hasAnyGenre(ArrayList<String> genres) {
	for (String genre : genres) {
	  if (hasGenre(genre)) {
		return true;
	  }
	}
	return false;
  }

  /**
   * Shifts the clock back by live_delay seconds, e.g. a delay of 30 gives wall time minus 30
   * seconds; every schedule calculation here uses this delayed time.
   */
  public GregorianCalendar getCurrentCalendar() {
	GregorianCalendar now = Utils.getCurrentCalendar();
	now.add(GregorianCalendar.SECOND, -m_i_live_delay);
	return now;
  }
  public Date getCurrentDateTime() {
	return getCurrentCalendar().getTime();
  }
  public ScheduleItem getCurrentScheduleItem() {
	return m_Schedule.getCurrentItem(getCurrentDateTime());
  }

  public boolean has24Rewind() {
	return m_d_24hour_rewind != null;
  }
  public boolean hasPrimetimeRewind() {
	return m_d_primetime_rewind != null;
  }
  public boolean hasUserDefinedRewind() {
	return has24Rewind() || hasPrimetimeRewind();
  }
  public boolean hasLinearRewind() {
	return rewind_minutes() > 0;
  }
  public boolean hasRewind() {
	return hasUserDefinedRewind() || hasLinearRewind();
  }

  /**
   * Returns the earlier of the two rewind dates when both are set, otherwise whichever one is set,
   * or null.
   */
  public Date rewindDate() {
	return
	  (m_d_24hour_rewind != null) ?
	    (m_d_primetime_rewind != null) ?
	      (m_d_24hour_rewind.after(m_d_primetime_rewind)) ?
		    m_d_primetime_rewind : m_d_24hour_rewind
	      : m_d_24hour_rewind
	    : m_d_primetime_rewind;
  }

  /**
   * Both dates are applied with notifications off, so at most one onChannelScheduleUpdated is sent
   * even when both change.
   */
  protected void applyRewind(JSONObject data) {
	boolean rewind24updated = apply24Rewind(data, false);
	boolean rewindPrimetimeupdated = applyPrimetimeRewind(data, false);
    if (rewind24updated || rewindPrimetimeupdated) {
      SherbetData.getInstance().notifyListeners("onChannelScheduleUpdated", this);
    }
  }
  public void apply24Rewind(JSONObject data) {
    apply24Rewind(data, true);
  }
  public void applyPrimetimeRewind(JSONObject data) {
	applyPrimetimeRewind(data, true);
  }
  /**
   * A change clears the loaded schedule, because the 24-hour date moves the schedule start and the
   * primetime date decides whether LoadSchedule makes its last request. Null data sets the date to
   * null.
   */
  protected boolean apply24Rewind(JSONObject data, boolean notifyListeners) {
	boolean updated = false;
	Date rewind24Date = (data != null) ? Utils.parseISODate(data.optString("24hour_rewind")) : null;
	if (! equalRewindDates(m_d_24hour_rewind, rewind24Date)) {
      m_d_24hour_rewind = rewind24Date;
      clearSchedule();
      if (notifyListeners) {
        SherbetData.getInstance().notifyListeners("onChannelScheduleUpdated", this);
      }
      updated = true;
    }
	return updated;
  }
  protected boolean applyPrimetimeRewind(JSONObject data, boolean notifyListeners) {
	boolean updated = false;
	Date rewindPrimetimeDate = (data != null) ? Utils.parseISODate(data.optString("primetime_rewind")) : null;
	if (! equalRewindDates(m_d_primetime_rewind, rewindPrimetimeDate)) {
      m_d_primetime_rewind = rewindPrimetimeDate;
      clearSchedule();
      if (notifyListeners) {
        SherbetData.getInstance().notifyListeners("onChannelScheduleUpdated", this);
      }
      updated = true;
    }
	return updated;
  }

  /**
   * Two nulls count as equal, a single null as different, and otherwise the instants are compared.
   */
  static protected boolean equalRewindDates(Date one, Date two) {
    if (one != null) {
      if (two != null) {
        return one.compareTo(two) == 0;
      }
      return false;
    }
    return two == null;
  }

  public String iconUrl() {
	return (m_thumbnail != null && ! m_thumbnail.isEmpty()) ? m_thumbnail.url() : null;
  }
  /**
   * Returns null until icon bytes exist; then it prefers the cached Bitmap for the URL and decodes
   * the stored bytes only when the cache has none.
   */
  public Bitmap icon() {
	Bitmap iconBmp = null;
	if (m_IconData != null) {
	  String iconUrl = iconUrl();
      if (iconUrl != null) {
    	iconBmp = ImageCache.getInstance().getImage(iconUrl);
   	  }
      if (iconBmp == null) {
        iconBmp = BitmapFactory.decodeByteArray(m_IconData, 0, m_IconData.length);
      }
	}
	return iconBmp;
  }
  /**
   * Returns null when there is no icon or cropping throws.
   */
  public Bitmap icon_cropped() {
	Bitmap iconBmp = icon();
	if (iconBmp != null) {
	  try {
		return Utils.Image.cropTransparent(iconBmp);
	  } catch (Exception ex) { /* ignore crop failure */ }
	}
	return null;
  }
  public boolean iconLoading() {
	return m_IconLoading;
  }
  public boolean iconLoaded() {
	return m_IconLoaded;
  }
  /**
   * Both flags guard the load, so only one runs at a time and none runs again until clearIcon.
   * With no URL the icon is marked loaded with no data; cached bytes are applied at once;
   * otherwise the load continues in iconListener. SherbetData is told after each attempt, even
   * while the load is still pending, so listeners should check iconLoaded.
   */
  public void loadIcon() {
    if (! m_IconLoaded && ! m_IconLoading) {
      m_IconLoading = true;
      String iconUrl = iconUrl();
      if (iconUrl == null) {
    	m_IconLoaded = true;
    	m_IconLoading = false;
      } else {
    	byte[] imgData = ImageCache.getInstance().getImageData(iconUrl);
        if (imgData == null) {
          ImageCache.getInstance().loadImage(iconUrl, iconListener);
        } else {
          imageLoaded(imgData);
        }
      }
      SherbetData.getInstance().channelIconLoaded(this);
    }
  }
  protected ImageCache.Listener iconListener = new ImageCache.Listener() {
	public void onImageLoaded(ImageCache.Request request) {
      imageLoaded(request.getImageData());
	}
  };
  /**
   * This can run from the image cache's callback, so the SherbetData notice is posted to the UI
   * thread through MainFrame.
   */
  protected void imageLoaded(byte[] imgData) {
    m_IconData = imgData;
    m_IconLoaded = true;
    m_IconLoading = false;
    Utils.runOnUiThread(MainFrame.getInstance(), new Runnable() {
      public void run() {
        SherbetData.getInstance().channelIconLoaded(Channel.this);
      }
    } );
  }
  /**
   * Resetting the loaded flag lets the next loadIcon fetch again.
   */
  public void clearIcon() {
	m_IconData = null;
	m_IconLoaded = false;
  }

  public Schedule getSchedule() {
	return m_Schedule;
  }
  public boolean isScheduleLoading() {
	return m_ScheduleRequest != null;
  }
  public boolean isScheduleLoaded() {
	return m_ScheduleLoaded;
  }
  /**
   * Skips when a schedule is loaded or a load is running. The callback checks the request against
   * the current one, so a loader that was cancelled or replaced cannot install its result.
   */
  public void loadSchedule() {
    if (! m_ScheduleLoaded && m_ScheduleRequest == null) {
      clearSchedule();

      Log.d("Sherbet", "Starting Load schedule for channel " + m_title);

      m_ScheduleRequest = new LoadSchedule(this, new LoadSchedule.Listener() {
        public void onComplete(LoadSchedule request) {
          if (request == m_ScheduleRequest) scheduleLoaded();
        }
      });
    }
  }
  /**
   * Records the day the schedule was built for, which checkSchedule compares against, and clears
   * the now-playing schedule so it is fetched again after the new schedule.
   */
  protected void scheduleLoaded() {
	if (m_ScheduleRequest != null) {
	  m_Schedule.assign(m_ScheduleRequest.schedule());
	  m_ScheduleLoaded = true;
	  m_ScheduleDate = m_ScheduleRequest.scheduleDate();
	  m_ScheduleRequest = null;
      clearNowPlayingSchedule();

      Log.d("Sherbet", "Loaded schedule of channel " + m_title);

      SherbetData.getInstance().channelScheduleLoaded(this);
	}
  }
  /**
   * The running loader is cancelled before the fields are reset, so it makes no more chunk
   * requests and its late completion is ignored by the check in loadSchedule.
   */
  public void clearSchedule() {
	if (m_ScheduleRequest != null) {
	  m_ScheduleRequest.cancel();
	  m_ScheduleRequest = null;
	}
	m_ScheduleDate = null;
	m_ScheduleLoaded = false;
    m_Schedule.clear();
  }
  /**
   * Midnight at the start of the local day on the delayed clock.
   */
  public Date getTodayDate() {
	GregorianCalendar current = getCurrentCalendar();
    GregorianCalendar today = new GregorianCalendar(current.get(GregorianCalendar.YEAR), current.get(GregorianCalendar.MONTH), current.get(GregorianCalendar.DAY_OF_MONTH), 0, 0);
	return today.getTime();
  }
  /**
   * Starts at the top of the current hour. A 24-hour rewind can move it back at most one day, but
   * not before the rewind date, and rewind_minutes can move it further. Example: delayed now 14:35
   * and rewind date yesterday 20:00 give yesterday 14:00, which is raised to yesterday 20:00 and
   * then taken as the start; 120 rewind minutes give today 12:00, which is later, so the start
   * stays at yesterday 20:00.
   */
  public Date getScheduleStart() {
	GregorianCalendar current = getCurrentCalendar();
	GregorianCalendar today = new GregorianCalendar(current.get(GregorianCalendar.YEAR), current.get(GregorianCalendar.MONTH), current.get(GregorianCalendar.DAY_OF_MONTH), current.get(GregorianCalendar.HOUR_OF_DAY), 0);
	Date startDate = today.getTime();
    if (has24Rewind()) {
	  GregorianCalendar previousDay = (GregorianCalendar) today.clone();
      previousDay.add(GregorianCalendar.DAY_OF_MONTH, -1);

      Date rewind24Date = previousDay.getTime();
      if (rewind24Date.compareTo(m_d_24hour_rewind) < 0) {
        rewind24Date = m_d_24hour_rewind;
      }
      if (rewind24Date.compareTo(startDate) < 0) {
    	startDate = rewind24Date;
      }
    }
    if (rewind_minutes() > 0) {
      today.add(GregorianCalendar.MINUTE, -rewind_minutes());
      Date rewindDate = today.getTime();
      if (rewindDate.compareTo(startDate) < 0) {
    	startDate = rewindDate;
      }
    }
    return startDate;
  }
  /**
   * Midnight two days after the current local day, e.g. any time on the 10th gives 00:00 on the
   * 12th.
   */
  public Date getScheduleEnd() {
	GregorianCalendar current = getCurrentCalendar();
    GregorianCalendar today = new GregorianCalendar(current.get(GregorianCalendar.YEAR), current.get(GregorianCalendar.MONTH), current.get(GregorianCalendar.DAY_OF_MONTH), 0, 0);
    today.add(GregorianCalendar.DAY_OF_MONTH, 2);
    return today.getTime();
  }
  /**
   * Same rules as getScheduleStart but without the current hour as a floor, so it returns null
   * when neither rewind applies. Example: no 24-hour rewind, 2880 rewind minutes and delayed now
   * 09:20 give 09:00 two days earlier.
   */
  public Date getLinearRewindDate() {
	GregorianCalendar current = getCurrentCalendar();
	GregorianCalendar today = new GregorianCalendar(current.get(GregorianCalendar.YEAR), current.get(GregorianCalendar.MONTH), current.get(GregorianCalendar.DAY_OF_MONTH), current.get(GregorianCalendar.HOUR_OF_DAY), 0);
    Date startDate = null;
    boolean first = true;
    if (has24Rewind()) {
      GregorianCalendar previousDay = (GregorianCalendar) today.clone();
      previousDay.add(GregorianCalendar.DAY_OF_MONTH, -1);
      Date rewind24Date = previousDay.getTime();
      if (rewind24Date.compareTo(m_d_24hour_rewind) < 0) {
        rewind24Date = m_d_24hour_rewind;
      }
      if (first || rewind24Date.compareTo(startDate) < 0) {
        startDate = rewind24Date;
        first = false;
      }
    }
    if (rewind_minutes() > 0) {
      today.add(GregorianCalendar.MINUTE, -rewind_minutes());
      Date rewindDate = today.getTime();
      if (first || rewindDate.compareTo(startDate) < 0) {
        startDate = rewindDate;
        first = false;
      }
    }
    return startDate;
  }
  /**
   * A schedule built on an earlier day is dropped outright. Otherwise leading items that end at or
   * before the window start are removed, and primetime items are kept when a primetime rewind
   * exists. An empty result is cleared so the next loadSchedule fetches again.
   */
  public void checkSchedule() {
    if (m_ScheduleLoaded && m_ScheduleRequest == null) {
      if (m_ScheduleDate == null || m_ScheduleDate.compareTo(getTodayDate()) != 0) {
        clearSchedule();
      } else {
        Date start = getScheduleStart();
        boolean usePrimetime = hasPrimetimeRewind();
        int i = 0;
        while (i < m_Schedule.size()) {
          ScheduleItem item = m_Schedule.get(i);
          // Stopping at the first item still running relies on the list being sorted by start
          // time, as LoadSchedule inserts it; items without an end time never stop the scan.
          if (item.endTime() != null && start.compareTo(item.endTime()) < 0) {
            break; // found the end of the outdated items
          }
          if (! usePrimetime || ! item.primetime()) {
            m_Schedule.remove(i);
          } else {
        	i++;
          }
        }
        if (m_Schedule.size() == 0) {
    	  clearSchedule();
        }
      }
    }
  }
  /**
   * Checking first lets a schedule that was cleared as stale be fetched again right away.
   */
  public void updateSchedule() {
	checkSchedule();
	loadSchedule();
  }

  public Schedule getNowPlayingSchedule() {
    return m_ScheduleNowPlaying;
  }
  public boolean isNowPlayingScheduleLoading() {
	return m_ScheduleNowPlayingRequest != null;
  }
  public boolean isNowPlayingScheduleLoaded() {
	return m_ScheduleNowPlayingLoaded;
  }
  /**
   * Fetches a two-hour window starting at the delayed current time. The callback clears the
   * pending field only when it still holds this request, then installs the items and sends
   * onChannelNowPlayingScheduleUpdated.
   */
  public void loadNowPlayingSchedule() {
    if (! m_ScheduleNowPlayingLoaded && m_ScheduleNowPlayingRequest == null) {
      clearNowPlayingSchedule();

      m_ScheduleNowPlayingRequest = new ContentRequest(scheduleUrl(2), new ContentRequest.Listener() {
        public void onComplete(ContentRequest request) {
          if (m_ScheduleNowPlayingRequest == request) m_ScheduleNowPlayingRequest = null;
          Schedule items = new Schedule(request.getObjectResponse());
          m_ScheduleNowPlaying.assign(items);
          m_ScheduleNowPlayingLoaded = true;

          Log.d("Sherbet", "Loaded now playing schedule of channel " + m_title);

          SherbetData.getInstance().notifyListeners("onChannelNowPlayingScheduleUpdated", Channel.this);
        }
      });
      m_ScheduleNowPlayingRequest.execute();
    }
  }
  public void clearNowPlayingSchedule() {
	cancelNowPlayingScheduleRequest();
    m_ScheduleNowPlaying.clear();
    m_ScheduleNowPlayingLoaded = false;
  }
  public void cancelNowPlayingScheduleRequest() {
    if (m_ScheduleNowPlayingRequest != null) {
      m_ScheduleNowPlayingRequest.cancel(false);
      m_ScheduleNowPlayingRequest = null;
    }
  }
  /**
   * Keeps the data while any item spans the delayed current time, both ends included; otherwise it
   * clears it so the next load fetches again.
   */
  public void checkNowPlayingSchedule() {
    if (m_ScheduleNowPlayingLoaded && m_ScheduleNowPlayingRequest == null) {
      Date now = getCurrentDateTime();
      for (ScheduleItem item : m_ScheduleNowPlaying) {
        if (item.endTime() != null && item.startTime().getTime() <= now.getTime() && now.getTime() <= item.endTime().getTime()) {
          return;
        }
      }
      clearNowPlayingSchedule();
    }
  }
  public void updateNowPlayingSchedule() {
    checkNowPlayingSchedule();
    loadNowPlayingSchedule();
  }

  public String scheduleUrl(int hours) {
	return scheduleUrl(getCurrentDateTime(), hours);
  }
  /**
   * The path is built from the CMS base URL, the hour count, the formatted start time, the CMS
   * domain key and the channel id.
   */
  public String scheduleUrl(Date dateTime, int hours) {
    return String.format("%s/cms/publish3/channel/schedule/%d/%s/%d/%d.json", SherbetData.getInstance().getCMSUrl(), hours, Utils.formatScheduleDate(dateTime), SherbetData.getInstance().getCMSDomainKey(), move_channel_id());
  }
  public String rewindPrimetimeUrl() {
	return rewindPrimetimeUrl(getCurrentDateTime());
  }
  public String rewindPrimetimeUrl(Date dateTime) {
    return String.format("%s/cms/publish3/channel/schedule_prime/v2/%s/%d/%d.json", SherbetData.getInstance().getCMSUrl(), Utils.formatScheduleDate(dateTime), SherbetData.getInstance().getCMSDomainKey(), move_channel_id());
  }

  /**
   * Unlike the apply methods, these setters neither clear the schedule nor notify listeners.
   */
  public void rewind_24hour(Date value) {
    m_d_24hour_rewind = value;
  }
  public void rewind_primetime(Date value) {
    m_d_primetime_rewind = value;
  }

  protected String m_s_type = null;
  protected String m_s_network_affiliate_name = null;
  protected int m_i_prg_svc_id = 0;
  protected int m_i_channel_number = 0;
  protected int m_i_live_delay = 0;
  protected int m_i_lookback_minutes = 0;
  protected Date m_d_24hour_rewind = null;
  protected Date m_d_primetime_rewind = null;
  protected int m_i_linear_rewind_minutes = 0;
  protected boolean m_b_recordable = false;
  protected boolean m_b_adult = false;
  protected ArrayList<String> m_list_genres = null;
  protected ArrayList<String> m_listRestrictedDevices = null;
  protected boolean m_channelRestricted = false;

  protected Thumbnail m_thumbnail = null;

  /**
   * -1 means the value was not given by service_info.
   */
  protected int m_ChannelMajor = -1;
  protected int m_ChannelMinor = -1;
  protected int m_ChannelRF = -1;
  protected int m_DMA = -1;
  protected String m_PostCode = null;

  protected byte[] m_IconData = null;
  protected boolean m_IconLoaded = false;
  protected boolean m_IconLoading = false;

  /**
   * The same Schedule instance is kept for the channel's life; loads and clears replace its
   * contents with assign and clear.
   */
  protected Schedule m_Schedule = new Schedule();
  protected LoadSchedule m_ScheduleRequest = null;
  /**
   * The day the loaded schedule was built for, null when none is loaded.
   */
  protected Date m_ScheduleDate = null;
  protected boolean m_ScheduleLoaded = false;

  protected Schedule m_ScheduleNowPlaying = new Schedule();
  protected ContentRequest m_ScheduleNowPlayingRequest = null;
  protected boolean m_ScheduleNowPlayingLoaded = false;

  /**
   * Fetches the schedule window one request at a time, using chunks of at most ChannelPageHoursMax
   * hours, then the primetime list when the channel has a primetime rewind, and then calls the
   * listener. Items are merged in start-time order, and an item whose start equals an existing one
   * is dropped.
   */
  private static class LoadSchedule {
	protected Channel m_Channel;
	protected Listener m_Listener;
	protected ContentRequest m_Request;
	/**
	 * Hours still to request; -1 marks that the primetime step is done or the loader was
	 * cancelled.
	 */
	protected long m_Hours;
	protected int m_Chunk;
	protected Date m_Start;
	protected Schedule m_Schedule;
	protected Date m_ScheduleDate;
    Comparator<ScheduleItem> m_CompareScheduleItem = new Comparator<ScheduleItem>() {
 	  public int compare(ScheduleItem one, ScheduleItem two) {
	    return one.startTime().compareTo(two.startTime());
	  }
    };

    public static class Listener {
      public void onComplete(LoadSchedule request) {
      }
    }
    /**
     * The window is fixed when the loader is built, and the first request starts at once. m_Start
     * is a copy because Next moves it forward. Integer division drops a partial hour. Example:
     * start yesterday 20:00 and end 00:00 two days after today give 52 hours, which chunks of 24
     * split into 24, 24 and 4.
     */
    public LoadSchedule(Channel channel, Listener listener) {
      m_Channel = channel;
      m_Listener = listener;
	  m_Schedule = new Schedule();
	  m_ScheduleDate = channel.getTodayDate();
	  m_Chunk = SherbetData.getInstance().getCmsConfig().ChannelPageHoursMax();
      m_Start = new Date(channel.getScheduleStart().getTime());
      m_Hours = (channel.getScheduleEnd().getTime() - m_Start.getTime()) / m_milliSecondToHour;
      Next();
    }
	public Schedule schedule() {
	  return m_Schedule;
	}
	public Date scheduleDate() {
	  return m_ScheduleDate;
	}

    /**
     * With m_Hours at -1, the cancelled request's completion makes no further request and only
     * calls the listener, which Channel then ignores.
     */
    public void cancel() {
      m_Hours = -1;
      m_Request.cancel(false);
    }

    // requests the schedule in chunks of hours, then the primetime rewind schedule if any
    protected void Next() {
      m_Request = null;
      if (m_Hours > 0) {
        // The last chunk is cut to the hours left, e.g. 4 of a 24-hour chunk.
        if (m_Chunk > m_Hours) {
          m_Chunk = (int) m_Hours;
        }
        m_Request = new ContentRequest(m_Channel.scheduleUrl(m_Start, m_Chunk), m_ContentListener);
        m_Hours -= m_Chunk;
        // This advances the loader's own start Date in place, so the next chunk begins where this one
        // ended.
        m_Start.setTime(m_Start.getTime() + m_Chunk * m_milliSecondToHour);
      } else if (m_Hours == 0 && m_Channel.hasPrimetimeRewind()) {
        // The primetime list is requested for the delayed current time, not m_Start; setting
        // m_Hours to -1 makes it happen only once.
        m_Request = new ContentRequest(m_Channel.rewindPrimetimeUrl(), m_ContentListener);
        m_Hours = -1;
      }
      if (m_Request != null) {
        m_Request.execute();
      } else {
        // With nothing left to request, completion is reported, and an exception from the listener
        // is swallowed.
        try {
          m_Listener.onComplete(this);
        } catch (Exception ex) { /* ignore error */ }
      }
    }

    private static final int m_milliSecondToHour = 60 * 60 * 1000;

    protected ContentRequest.Listener m_ContentListener = new ContentRequest.Listener() {
      // A response without schedule or scheduleList is skipped whole, and a bad item is skipped
      // alone. Each item goes in at its binary-search position, e.g. starts 10:00 and 11:00 with a
      // new 10:30 give -2, so index 1.
      public void onPostExecute(ContentRequest request) {
        try {
          JSONObject data = request.getObjectResponse();
          JSONObject schedule = data.getJSONObject("schedule");
          JSONArray scheduleList = schedule.getJSONArray("scheduleList");
          for (int i = 0; i < scheduleList.length(); i++) {
        	try {
           	  ScheduleItem item = new ScheduleItem(scheduleList.getJSONObject(i), schedule);
           	  int idx = Collections.binarySearch(m_Schedule, item, m_CompareScheduleItem);
           	  if (idx < 0) {
           	    idx = -idx - 1;
           	    m_Schedule.add(idx, item);
           	  }
          	} catch (Exception ex) { /* ignore item parsing error */ }
          }
        } catch (Exception ex) { /* ignore parsing error */ }
      }
      // Chaining from completion keeps chunk requests strictly one after another.
      public void onComplete(ContentRequest request) {
        Next();
      }
    };
  }
}
