/*
 * Shows a playback-status panel driven by the player's heartbeat status, with two message lines
 * for that status. When the status is ConcurrencyLimit it fetches the other devices playing the
 * same entitlement type and lists them. Tapping a row POSTs a takeover request for that device,
 * and on success playback restarts from the heartbeat start params. update() reacts only to status
 * changes and owns the device-list request. m_ProcessRequest allows one takeover at a time and
 * tells each row whether to show progress. deactivate() cancels both requests, and sizing comes
 * from onMeasure followed by doLayout.
 */
package com.galdemex.sherbet.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.Device;
import com.galdemex.sherbet.data.Devices;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.shared.ListItem;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;
import com.veldarel.android.MovePlayerControl;

public class PlayerHeartbeatPanel extends ContentBar {
	/**
	 * Width bounds as fractions of the screen width: tablets use 0.75 and 0.25, phones 0.9 and
	 * 0.33, so a 1000px-wide phone gives a maximum of 900 and a minimum of 330.
	 */
	protected static final float MaxFactorW = (Screen.isTablet() ? (float) 0.75 : (float) 0.9); 
	protected static final float MinFactorW = (Screen.isTablet() ? (float) 0.25 : (float) 0.33);
	/**
	 * The negated test still pairs tablets with 0.75/0.25 and phones with 0.9/0.33, the same as
	 * the width factors.
	 */
	protected static final float MaxFactorH = (!Screen.isTablet() ? (float) 0.9 : (float) 0.75); 
	protected static final float MinFactorH = (!Screen.isTablet() ? (float) 0.33 : (float) 0.25);
	/**
	 * Both values are passed through Screen.ddpY before being used as pixel sizes.
	 */
	protected static final int   InnerGutterY = 20;
	protected static final int   ListItemHeight = 42;
	
	protected TextView m_MessageLabel1 = null;
	protected TextView m_MessageLabel2 = null;
	protected ProgressBar m_ProgressBar = null;
    protected ListView m_ListView = null;
	
    /**
     * Starts as Unknown, so nothing is rebuilt until the player reports a status other than
     * Unknown.
     */
    protected int      m_HeartbeatStatus = MovePlayerControl.HeartbeatStatus.Unknown;
    protected Devices  m_Devices = null;
    /**
     * The URL the current list came from; update() compares it with the newly derived URL to
     * decide whether to refetch.
     */
    protected String   m_DevicesUrl = null;
    /**
     * The list fetch in flight, or null when there is none.
     */
    protected ContentRequest m_DevicesRequest = null;
    /**
     * The takeover POST in flight. While it is non-null, further row taps are ignored, and the row
     * whose Device is this request's data shows progress.
     */
    protected ContentRequest m_ProcessRequest = null;

	/**
	 * Captured once in the constructor. It is the source device in takeover URLs and is excluded
	 * from the listed devices by guid.
	 */
	protected String m_PlayerGuid = null;
	protected String m_HeartbeatEntitlementType = null;
	protected String m_HeartbeatEntitlementId = null;
	
	/**
	 * A list row that remembers the Device it shows, so the click handler and the completion
	 * lookup can get back to it.
	 */
	protected class DeviceListEntryView extends ListItem.Control {
		protected Device m_Device = null; 
		DeviceListEntryView(Context context) {
			super(context);
			m_ContentHeight = ListItemHeight;
 		}
		
		@Override
		public void create() { 
			super.create();
		
			initText(Screen.isTablet() ? 16 : 14, 0xff4b88a9);
            setBackgroundColor(0xff202020);
		}
		
		@Override
		public void apply(Object obj) {
			super.apply(obj);
			Device device = null;
			try { if (obj != null && (obj instanceof Device)) device = (Device)obj; }
			catch(Exception e) { device = null; }

			if (m_Device != device) {
				m_Device = device;
				update();
			}
		}
		
		@Override
		public void update() { 
			// Name, type and guid go to Utils.stringValue with "DEVICE" as the fallback. Progress
			// shows only when the pending takeover carries this exact Device object, compared by
			// reference.
			m_TextView.setText( (m_Device != null) ? Utils.stringValue(new String[] {m_Device.name(),m_Device.device_type(),m_Device.guid()}, "DEVICE") : "DEVICE" );
			setProgress( (m_ProcessRequest != null && (m_ProcessRequest.getData() == m_Device)) );
		}
	}

	private BaseAdapter m_ListAdaptor = new BaseAdapter() {
		public int getCount() {
			// The count is 0 until a filtered list exists, so the list is empty during a fetch and
			// for statuses other than ConcurrencyLimit.
			return (m_Devices != null) ? m_Devices.size() : 0;
		}
		
		public Object getItem(int position) {
			Object obj = null;
			// Out-of-range positions give null rather than reaching m_Devices.
			try { obj = (position < 0 || position >= getCount()) ? null : m_Devices.get(position); }
			catch(Exception e) { obj = null; }
			return obj;
		}
		
		public long getItemId(int position) {
			return position;
		}
	    
		public int getViewTypeCount() {
			return 1;
		}
		
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		// Every row is reported disabled, so ListView item clicks are not used; taps arrive
		// through the OnClickListener that getView sets on each row.
		public boolean isEnabled(int position) {
			return false;
		}
	    
		public int getItemViewType(int position) {
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			Device device = null;
			try { device = (position < 0 || position >= getCount()) ? null : m_Devices.get(position); }
		    catch(Exception e) { device = null; }

			View view = null;
			try { if (convertView != null && (convertView instanceof DeviceListEntryView)) view = (DeviceListEntryView)convertView; }
		    catch(Exception e) { view = null; }
			// Only a freshly built row gets create() and the click listener; a recycled
			// convertView already has both and is just rebound with apply().
			if (convertView == null) {
				view = new DeviceListEntryView(getContext());
				((DeviceListEntryView)view).create();
				((DeviceListEntryView)view).setOnClickListener(m_DeviceButtonListener);
			}
			
			if (view != null) {
				((DeviceListEntryView)view).apply(device);
			}
			return view;
		}
	};
	
	// Process the Device List Button
	protected View.OnClickListener m_DeviceButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Only one takeover runs at a time; taps made while a request is pending do nothing.
			if (m_ProcessRequest == null) {
				DeviceListEntryView view = null;
				try { view = (v != null && (v instanceof DeviceListEntryView)) ? (DeviceListEntryView)v : null; }
				catch(Exception e) { view = null; }
				Device  device = (view != null) ? view.m_Device : null;
				if (device != null) {
				    String url = null;
			        // A URL is built only under ConcurrencyLimit with a linear or tvod
			        // entitlement. linear uses the user's lineup_key as the entitlement guid and
			        // tvod uses the heartbeat entitlement id. In any other case url stays null and
			        // the tap has no effect.
			        if (m_HeartbeatStatus == MovePlayerControl.HeartbeatStatus.ConcurrencyLimit && m_HeartbeatEntitlementType != null) {
			        	if (m_HeartbeatEntitlementType.contentEquals("linear")) {
			        		url = (m_PlayerGuid != null) ? SherbetData.getInstance().makeServerUrl(String.format("/v4/user/devices/%s/ent_type/linear/ent_guid/%s/target_device/%s/takeover.json",
                                                                                              m_PlayerGuid, SherbetData.getInstance().getUser().lineup_key(), device.guid())) : null;
			        	}
			        	else if (m_HeartbeatEntitlementType.contentEquals("tvod")) {
			        		url = (m_PlayerGuid != null) ? SherbetData.getInstance().makeServerUrl(String.format("/v4/user/devices/%s/ent_type/tvod/ent_guid/%s/target_device/%s/takeover.json",
			        				                                                               m_PlayerGuid, m_HeartbeatEntitlementId, device.guid())) : null;
			        	}
			        }
					
				    if (url != null) {
			    		// The tapped row shows progress right away, before the request is sent.
			    		view.setProgress(true);

			    		m_ProcessRequest = new ContentRequest();
			    		m_ProcessRequest.setMethod("POST");
			    		m_ProcessRequest.setUrl(url);
			    		m_ProcessRequest.setContentType("application/json");
			    		m_ProcessRequest.setListener(new ContentRequest.Listener(){
	                		public void onComplete(ContentRequest req) {
	                			// Cleared first so new taps are accepted and rows stop matching
	                			// this request in their update().
	                			m_ProcessRequest = null;
	                			
	                			Device device = null;
	                			try { device = (Device)req.getData(); }
	                			catch(Exception e) { device = null; }
	                			
	                			// The row is found again by its Device because the tapped view may
	                			// since have been recycled for another position.
	                			DeviceListEntryView view = (device != null) ? deviceListEntryItem(device) : null;
	                			
	                			if (view != null) {
	                				view.setProgress(false);
	                			}
	                			
	                			// Only HTTP 200 and 201 count as success; any other code shows an
	                			// alert and leaves playback as it is.
	                			if (req.getResponseCode() != 200 && req.getResponseCode() != 201) {
	                				String message = "Failed to end playback on selected device";
                			
	                				AlertDialog alert = new AlertDialog.Builder(getContext()).create();
	                				alert.setTitle(App.appTitle);
	                				alert.setMessage(message);
	                				alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener)null);
	                				alert.show();
	                			}
	                			else {
	                    			// Playback restarts only when a main frame is found; the frame
	                    			// is used for nothing beyond that null check.
	                    			MainFrame frame = MainActivity.getInstanceMainFrame(getContext());
	                    			if (frame != null) {
	        							MovePlayerControl.StartParams params = SherbetPlayerControl.getInstance().getHeartBeatStartParams();
	        							SherbetPlayerControl.getInstance().start(params);
	                    			}
	                			}
	                		}
			    		});
			    		
			    		// The Device is attached as the request's data so onComplete and each
			    		// row's update() can match it by reference.
			    		m_ProcessRequest.setData(device);
			    		
			    		m_ProcessRequest.execute();
				    }
				}
			}
		}
	};
	
	public PlayerHeartbeatPanel(Context context) {
		super(context);
		
		// Read once, so a later change of platform UUID is not seen by this panel.
		m_PlayerGuid = SherbetPlayerControl.getInstance().getPlatformUUID();
		
		m_MessageLabel1 = Utils.createLabel(this, "", Screen.isTablet() ? 18 : 16, 0xffbababa, Font.Style.Bold, false);
		m_MessageLabel2 = Utils.createLabel(this, "", Screen.isTablet() ? 16 : 14, 0xffff6600, Font.Style.Bold, false);
		
		m_ListView = new ListView(context);
		m_ListView.setAdapter(m_ListAdaptor);
		addView(m_ListView);

		// The small spinner stays hidden until a device-list fetch starts.
		m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		m_ProgressBar.setVisibility(GONE);
	    addView(m_ProgressBar);
	}
	
	public void activate() {
		super.activate();
	}

	/**
	 * Cancels and clears both pending requests so that a later update() or tap can start new ones.
	 */
	public void deactivate() {
		super.deactivate();
		
		if (m_DevicesRequest != null) { m_DevicesRequest.cancel(false); m_DevicesRequest = null; }
		if (m_ProcessRequest != null) { m_ProcessRequest.cancel(false); m_ProcessRequest = null; }
	}
	
	/**
	 * Polls the player, but the whole body runs only when the status differs from the last one
	 * seen.
	 */
	public void update() {
		SherbetPlayerControl player = SherbetPlayerControl.getInstance();

		// Only act when the status has changed
		int status = player.getHeartbeatStatus();
		if (m_HeartbeatStatus != status) {
			m_HeartbeatStatus = status;
			
			// The entitlement type and id are refreshed only here, on a status change; the click
			// handler and the list filter both rely on these copies.
			m_HeartbeatEntitlementType = player.getHeartbeatEntitlementType();
			m_HeartbeatEntitlementId   = player.getHeartBeatEntitlementId();
			
			String devicesUrl = null;
			
			String message1 = null;
			// This fallback text is kept for statuses that set no second message of their own;
			// Established clears it.
			String message2 = String.format("%s:%s %s/%s", m_HeartbeatEntitlementType, m_HeartbeatEntitlementId, player.getHeartbeatUmsMessage(), player.getHeartbeatMessage());
			
	        //Report Stream Status Error
            switch (m_HeartbeatStatus) {
	            case MovePlayerControl.HeartbeatStatus.ServerLost:
	                     message1 = "Sorry, an error has occurred during server communication.";
	                     message2 = "Please try again, If the problem persists contact customer support.";
	                break;
	                
	            case MovePlayerControl.HeartbeatStatus.Deactivated:
	                     message1 = "A user on this account has stopped playback on your device.";
	                     message2 = "Touch to continue.";
	                break;
	                
	            case MovePlayerControl.HeartbeatStatus.FailedValidation:
	                     message1 = "Sorry, an error has occurred during server communication.";
	                     message2 = "Please try again, If the problem persists contact customer support.";
	                break;
	                
	            case MovePlayerControl.HeartbeatStatus.UmsError:
	                     message1 = "Ums Error.";
	                break;
	                
	            case MovePlayerControl.HeartbeatStatus.NotInitialized:
	                     message1 = "Sorry, an error has occurred authorizing this program.";
	                     message2 = "Please try again. For assistance, contact customer support.";
	                break;
	                
	            case MovePlayerControl.HeartbeatStatus.Established:
	                     message2 = null;
	                break;
	                
	            case MovePlayerControl.HeartbeatStatus.UnauthorizedChannel:
	                     message1 = "You are not subscribed to this channel. For assistance, contact customer support.";
	                     message2 = "Please try to play a different channel.";
	                break;
	                
	            case MovePlayerControl.HeartbeatStatus.UnauthorizedVOD:
	                     message1 = "This title is unavailable to you.";
	                     message2 = "Please try to play a different selection.";
	                break;
	                
	            case MovePlayerControl.HeartbeatStatus.UnauthorizedLocation:
	                     message1 = "Unauthorized Location.";
	                break;
	                
	            case MovePlayerControl.HeartbeatStatus.UnauthorizedTransientLocation:
	                     message1 = "Unauthorized Transient Location.";
	                break;
	                
	            case MovePlayerControl.HeartbeatStatus.ConcurrencyLimit: // Simultaneous device limit reached; list the devices currently playing
	                     message1 = "You have reached your simultaneous devices limit.";
	                     message2 = "To resume viewing, please stop a device or upgrade by calling 1-555-010-0100 to watch Example TV on additional devices at the same time.";
	                     
	                     // devicesUrl is set only for linear or tvod entitlements. It stays null
	                     // for every other case, which clears the list below.
	                     if (m_HeartbeatEntitlementType != null) {
	    		        	if (m_HeartbeatEntitlementType.contentEquals("linear")) {
	    		        		devicesUrl = SherbetData.getInstance().makeServerUrl(String.format("/v4/user/devices/playing.json"));
	    		        	}
	    		        	else if (m_HeartbeatEntitlementType.contentEquals("tvod")) {
	    		        		devicesUrl = SherbetData.getInstance().makeServerUrl(String.format("/v4/user/devices/playing/tvod/%s.json", m_HeartbeatEntitlementId));
	    		        	}
	                     }
	                break;
	                
	            case MovePlayerControl.HeartbeatStatus.RestrictedDevice:
	                     message1 = "Playback of this program is restricted on this device.";
	                     message2 = "Please try a different device. For assistance, contact customer support.";
	                break;
	                
	            case MovePlayerControl.HeartbeatStatus.UnauthorizedDevice:
	                     message1 = "The media is not allowed on this device.";
	                     message2 = "Please try to play a different selection.";
	                break;
	                
	            case MovePlayerControl.HeartbeatStatus.ExpiredContentVOD:
	                     message1 = "Your rental period for this video has expired.";
	                     message2 = "Please try to play a different selection.";
	                break;
	                
	            default: // Default unknown error
	            		 message1 = "An unspecified video error occurred.";
	            		 message2 = "Please try playing the selection again.";
	                break;
	        }
    			
    		// Labels take an empty string in place of null, so Established shows only its first
    		// message, and that one is blank.
    		m_MessageLabel1.setText( (message1 != null) ? message1 : "");
    		m_MessageLabel2.setText( (message2 != null) ? message2 : "");
    		
    		// Check For Url Change
    		if (m_DevicesUrl == null || devicesUrl == null || m_DevicesUrl.compareTo(devicesUrl) != 0) {
    			if (m_DevicesRequest != null) {
    				m_DevicesRequest.cancel(false);
    				m_DevicesRequest = null;
    			}

    			// The adapter is notified only if a list was actually shown.
    			if (m_Devices != null) {
    				m_Devices = null;
    				m_ListAdaptor.notifyDataSetChanged();
    			}
    			
    			m_DevicesUrl = devicesUrl;

    			if (m_DevicesUrl != null) {
    				m_DevicesRequest = new ContentRequest(m_DevicesUrl, new ContentRequest.Listener(){
    					public void onComplete(ContentRequest req) {
    						// Cleared first so a later URL change does not try to cancel a request
    						// that has already finished.
    						m_DevicesRequest = null;
    						
    						Devices list = null;
    						// If the response does not parse, m_Devices stays null, as the reset
    						// above left it, and the list stays empty.
    						try { list = new Devices(req.getArrayResponse()); }
				               catch(Exception e ) { list = null; }
    						if (list != null) {
    							m_Devices = new Devices();
    							for(Device device : list) {
    								String guid = device.guid();
    								String entitlement_type = device.entitlement_type();
    								// A device is kept when its guid differs from this player's,
    								// it is active, and its entitlement type equals the
    								// heartbeat's. A device with a null guid is therefore kept if
    								// the other tests pass.
    								if ((m_PlayerGuid == null || guid == null || m_PlayerGuid.compareTo(guid) != 0) && device.active() &&
    									(m_HeartbeatEntitlementType != null && entitlement_type != null && m_HeartbeatEntitlementType.contentEquals(entitlement_type))) {
    									m_Devices.add(device);
    								}
    							}
    						}
    						
    						// Hides the spinner, refreshes the rows and redoes the layout so the
    						// panel can grow to the new row count.
    						m_ProgressBar.setVisibility(GONE);
    						m_ListAdaptor.notifyDataSetChanged();
    						m_ListView.requestLayout();
    						doLayout();
    					}
	    			});
    				
    				m_ProgressBar.setVisibility(VISIBLE);
    				
    				// The spinner is made visible before execute() so it is already showing when
    				// the request starts.
    				m_DevicesRequest.execute();
    			}
    		}
		}
    }
	
	protected void onMeasure(int width, int height) {
		// The parent's measure specs are ignored and size comes only from the screen. Note that h1
		// is the minimum width, taken from the screen width, and w2 is the maximum height.
		int w1 = (int)(Screen.width() * MaxFactorW);
		int h1 = (int)(Screen.width() * MinFactorW);
		int w2 = (int)(Screen.height() * MaxFactorH);
		int h2 = (int)(Screen.height() * MinFactorH);
		int maxW = w1;
		int minW = h1;
		int maxH = w2;
		int minH = h2;
		
		// Measure Panel With Max Width
		int w = maxW;
		int widthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
		m_MessageLabel1.measure(widthSpec, 0);
		m_MessageLabel2.measure(widthSpec, 0);
		
		// The width is the wider label, clamped between minW and maxW; labels are measured against
		// maxW so long text wraps there.
		w = Math.max(m_MessageLabel1.getMeasuredWidth(), m_MessageLabel2.getMeasuredWidth());
		w = Math.max(minW, w);
		w = Math.min(maxW, w);

		// A full gutter after the first label and half a gutter after the second, matching the
		// spacing doLayout uses.
		int h = m_MessageLabel1.getMeasuredHeight() + Screen.ddpY(InnerGutterY) + m_MessageLabel2.getMeasuredHeight() + Screen.ddpY(InnerGutterY)/2;
		
		int devices = 0;
		// At most 10 rows are sized on a tablet and 5 on a phone; extra devices scroll.
		int listRows = Screen.isTablet() ? 10 : 5;

		if (m_Devices != null) devices = m_Devices.size();
		
		int shownRows = Math.min(devices, listRows);
		h += Screen.ddpY(ListItemHeight) * shownRows;
		
		// Show part of the next row when the list is cut off
		if (shownRows < devices) {
			// For example, 7 devices on a phone shows 5 rows, and if ddpY(42) is 84 this adds 420
			// plus 56 pixels.
			h += (Screen.ddpY(ListItemHeight) * 2 )/3;
		}
		
		// The final height is clamped to the screen-height bounds, which can cut off the list.
		h = Math.max(minH, h);
		h = Math.min(maxH, h);
		
		setMeasuredDimension(w, h);
	}	
	
	/**
	 * With cw equal to w, cx is always 0; the content is centred vertically only when the measured
	 * height is below h.
	 */
	protected void doLayout(int w, int h) {
        // Content uses the full width and at most the measured height
		int cw = w;
        int ch = getMeasuredHeight();
        
        // Calculate Layout Dimensions
        ch = Math.min(ch, h);
        
        // Calculate Layout Origin
 		int cx = (w - cw)/2;
 		int cy = (h - ch)/2;
 		
		int gutterY = Screen.ddpY(InnerGutterY);
		int cW = 0;
		int cH = 0;
		
		m_MessageLabel1.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.AT_MOST), 0);
		cW = m_MessageLabel1.getMeasuredWidth();
		cH = m_MessageLabel1.getMeasuredHeight();
		
		m_MessageLabel1.layout(cx, cy, cx + cW, cy + cH);
		
		cy += cH + gutterY;
		// The space left for what follows shrinks by each label plus its gutter and never goes
		// below 0.
		ch  = Math.max(ch - cH - gutterY, 0);

		m_MessageLabel2.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.AT_MOST), 0);
		cW = m_MessageLabel2.getMeasuredWidth();
		cH = m_MessageLabel2.getMeasuredHeight();
		
		m_MessageLabel2.layout(cx, cy, cx + cW, cy + cH);

		cy += cH + gutterY/2;
		ch  = Math.max(ch - cH - gutterY/2, 0);
		
		// The spinner is drawn at 1.5 times its natural size, centred in the area left for the
		// list, so it sits over the list rather than taking space from it.
		if (m_ProgressBar != null) {
            m_ProgressBar.measure(0, 0);
            cW = m_ProgressBar.getMeasuredWidth();
            cH = m_ProgressBar.getMeasuredHeight();
            cW = cW * 3/2;
            cH = cH * 3/2;
            int cX = cx + (cw - cW)/2;
            int cY = cy + (ch - cH)/2; 
            m_ProgressBar.layout(cX, cY, cX + cW, cY + cH);
		}
             
		// The list gets exactly the content width and whatever height is left after the labels.
		m_ListView.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), 0);
		m_ListView.layout(cx, cy, cx + cw, cy + ch);
	}
	
	/**
	 * Only the rows currently attached to the ListView are scanned, comparing Devices by
	 * reference. It returns null if the device's row is not on screen.
	 */
	protected DeviceListEntryView deviceListEntryItem(Device device) {
		DeviceListEntryView view = null;
		int split = 0;
		int limit = m_ListView.getChildCount();
		for(split = 0; split < limit; ++split) {
			View item = null;
			try { item = m_ListView.getChildAt(split); item = (item != null && (item instanceof DeviceListEntryView)) ? (DeviceListEntryView)item : null; }
			catch(Exception e) { item = null; }
			if (item != null) {
				if (((DeviceListEntryView)item).m_Device == device) {
					view = (DeviceListEntryView)item;
					break;
				}
			}
		}
		
		return view;
	}
	
	protected void reportProcessError() {
		// Override to report error
	}
}
