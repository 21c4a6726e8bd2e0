/*
 * Lets the user pin an antenna location on a map. It first tries the device's last known location,
 * then lets the user type an address with geocoder-backed suggestions or drag the pin, and hands
 * the pinned position and the map view to the next wizard step. The panel lifecycle hooks drive
 * the MapView: activate creates and configures it, onPanelWillPush starts a location client, and
 * the map only appears once onPanelDidPush has run and the client lookup has finished, whichever
 * comes second. m_Marker, m_InitialLocation and the inherited m_Address and m_Geocoder are shared
 * across these paths. Layout uses one method twice, once to measure and once to place.
 */
package com.galdemex.sherbet.ui.settings.lsdvr;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.controls.ImageButtonControl;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wizard panel for antenna placement.
 * The user enters an address above the map view; when the search button is
 * clicked the address is geocoded and the map moves to show a marker at that location.
 */
public class SettingsLsDvrStep1AntenaPlacement1Panel extends SettingsLsDvrBasePanel
{
	// Map camera zoom level
	public static final float					m_MapZoom							= 18;

	// Elements..	
	protected TextView							m_TitleLabel						= null;
	protected TextView							m_TextLabel							= null;
	/**
	 * Address entry; its adapter fills the drop-down with geocoder matches for the typed text.
	 */
	protected AutoCompleteTextView				m_AutoCompView						= null;
	protected ImageButtonControl				m_AddressLookupButton				= null;
	protected TextView							m_StatusLabel						= null;
	protected MapView							m_MapView							= null;
	/**
	 * The one current pin. Whether it is non-null decides if Next is shown, and onNext reads its
	 * position.
	 */
	protected Marker							m_Marker							= null;
	protected ProgressBar						m_MapProgressBar					= null;
	protected Button							m_NextButton						= null;
	
	// Map location updater..
	protected boolean							m_panelDidPush						= false;
	/**
	 * Non-null only while a current-location lookup is in progress; setInitialMapLocation waits
	 * until it is cleared.
	 */
	protected LocationClient					m_LocationClient					= null;
	/**
	 * Last known device position from didLookupCurrentLocation; while it is set,
	 * lookupCurrentLocation starts no new client.
	 */
	protected LatLng							m_InitialLocation					= null;
	/**
	 * ARGB colours for the status label after a found or a failed address.
	 */
	protected int								m_StatusOKTextColor					= 0xFF4CCEFE;
	protected int								m_StatusFailTextColor				= 0xFFE0E0E0;
	
	
	
	/**
	 * Builds every child view. The map view and progress bar start hidden, and Next stays hidden
	 * until a pin exists.
	 */
	public SettingsLsDvrStep1AntenaPlacement1Panel(Context context) 
	{
		super(context);
		
		// Build components..
		m_TitleLabel = Utils.createLabel(this, "Antenna Placement 1", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle, false);

		m_TextLabel = Utils.createLabel(this, "Enter the address of the location of your LS/DVR & Antrenna. " +
											  "Make sure your zip code is listed in blue before moving on.",  
											  m_TextFontSize, m_TextTextColor, m_TextFontStyle, false);

		PlacesAutoCompleteAdapter	completeAdapter = new PlacesAutoCompleteAdapter();
		m_AutoCompView = new AutoCompleteTextView(context);
		m_AutoCompView.setAdapter(completeAdapter);
		m_AutoCompView.setSingleLine(true);
		// The keyboard's search action goes through m_SearchTextActionListener to onLookupAddress,
		// the same as the search button.
		m_AutoCompView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		m_AutoCompView.setOnEditorActionListener(m_SearchTextActionListener);
		addView(m_AutoCompView);

		m_AddressLookupButton = new ImageButtonControl(this, R.drawable.lsdvr_search_icon);
		m_AddressLookupButton.setBackgroundColor(m_ButtonBackColor);
		m_AddressLookupButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				onLookupAddress();
			}
		});
		
		m_StatusLabel = Utils.createLabel(this, "", m_StatusFontSize, m_StatusTextColor, m_StatusFontStyle);
		
		// The map view is only created here; onCreate and map settings wait for activate.
		m_MapView = new MapView(getContext());
		m_MapView.setVisibility(View.GONE);
		addView(m_MapView);
		
		m_MapProgressBar = Utils.createProgressBar(this);
		m_MapProgressBar.setVisibility(View.GONE);
		
		m_NextButton = Utils.createButton(this, "Next",
				  m_ButtonBackColor, m_ButtonFontSize, m_ButtonTextColor, m_ButtonFontStyle);
		m_NextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				onNext();
			}
		});
		
		// Hide until a location is pinned..
		m_NextButton.setVisibility(View.GONE);
	}

	
	/**
	 * Recreates the map view if deactivate discarded it, then calls onCreate before any getMap
	 * use. Each map setting has its own try, so an exception from one does not skip the rest.
	 */
	@Override
	public void activate() 
	{
		super.activate();
		
		// Create the map view..
		if(m_MapView == null)
		{
			m_MapView = new MapView(getContext());
			m_MapView.setVisibility(View.GONE);
			addView(m_MapView);
		}
		m_MapView.onCreate(null);			
		try { m_MapView.getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID); } catch (Exception e) { e.printStackTrace(); }

		// Disable compass..
		try { m_MapView.getMap().getUiSettings().setCompassEnabled(false); } catch (Exception e) { e.printStackTrace(); }
		
		try { m_MapView.getMap().getUiSettings().setAllGesturesEnabled(true); } catch (Exception e) { e.printStackTrace(); }
		try { m_MapView.getMap().getUiSettings().setZoomControlsEnabled(true); } catch (Exception e) { e.printStackTrace(); }		
		// Lets updateMarkerPosition run when the user finishes dragging the pin.
		try { m_MapView.getMap().setOnMarkerDragListener(m_MarkerDragListener); } catch (Exception e) { e.printStackTrace(); }
	}
	
	
	/**
	 * Destroys and detaches the map view and nulls it so activate builds a new one; also
	 * disconnects any pending location client and hides the keyboard.
	 */
	@Override
	public void deactivate() 
	{
		super.deactivate();
		
		m_MapView.onDestroy();
		removeView(m_MapView);
		m_MapView = null;
		
		if(m_LocationClient != null)
			m_LocationClient.disconnect();
		
		hideKeyboard();
	}
	
	
	/**
	 * Clears m_panelDidPush so setInitialMapLocation cannot show the map before the push
	 * completes, then starts the device location lookup.
	 */
	@Override
	public void onPanelWillPush()
	{
		super.onPanelWillPush();
		
		m_panelDidPush = false;
		
		// Try to locate the current device location...
		lookupCurrentLocation();
	}
	
	
	/**
	 * Marks the push as complete. Whichever of this and didLookupCurrentLocation runs second is
	 * the one that actually shows the map.
	 */
	@Override
	public void onPanelDidPush()
	{
		super.onPanelDidPush();
		
		m_panelDidPush = true;
		
		// Try to set initial location.
		setInitialMapLocation();
	}
	
	
	@Override
	public void onPanelWillPop()
	{
		super.onPanelWillPop();
		
		// The map view is null after deactivate, which popTo and pushAfter call first.
		if(m_MapView != null)
		{
			// Hide the map..
			m_MapView.setVisibility(View.GONE);
			
			m_MapView.onPause();
		}
	}
	
	/**
	 * Called when another panel is pushed over this one. The map is hidden. If the new panel is
	 * step 2, the map view is detached so that panel, given it by onNext, can host it; otherwise
	 * it is only paused.
	 */
	@Override
	public void onPanelWillPush(ContentPanel panel)
	{
		// Prime..
		super.onPanelWillPush(panel);
		
		// Hide the location tag..
		if(m_Marker != null)
			m_Marker.hideInfoWindow();
		
		// Hide the map..
		m_MapView.setVisibility(View.GONE);
		
		// Hand the map view to the next step, or pause it..
		if(panel instanceof SettingsLsDvrStep1AntenaPlacement2Panel)
			removeView(m_MapView);
		else
			m_MapView.onPause();
		
		// Hide the keyboard..
		hideKeyboard();
	}

	
	/**
	 * Reverses onPanelWillPush(panel): the map view is reattached and laid out again when
	 * returning from step 2, otherwise resumed; then it is shown.
	 */
	@Override
	public void onPanelDidPop(ContentPanel panel)
	{
		// Prime..
		super.onPanelDidPop(panel);
		
		if(m_MapView != null)
		{
			// Resume the map view..
			if(panel instanceof SettingsLsDvrStep1AntenaPlacement2Panel)
			{
				addView(m_MapView);	
				doLayout();
			}
			else
			{	
				m_MapView.onResume();
			}

			// Show the map..
			m_MapView.setVisibility(View.VISIBLE);
		}
	}

	
	@Override
	protected void doLayout(int contentWidth, int contentHeight)
	{
		super.doLayout(contentWidth, contentHeight);

		// The first pass measures every child; the second places them using those measured sizes,
		// so the order matters.
		measureContentView(contentWidth, contentHeight, true, false);	// Measure	
		measureContentView(contentWidth, contentHeight, false, true);	// Layout
	}
	
	
	/**
	 * Stacks title, text, search row, status label and map from the top down, pins Next to the
	 * bottom edge and gives the map whatever height is left. Returns the total height used.
	 */
	protected int measureContentView(int contentWidth, int contentHeight, boolean doMeasure, boolean doLayout)
	{
		int hM = Screen.ddpY(m_OuterGutterT);
		int hB = Screen.ddpY(m_OuterGutterB);
		
		int vG = Screen.ddpY(m_InnerGutterV);
		int hG = Screen.ddpX(m_InnerGutterH);
		
		int mHeight = Screen.ddpY(m_ButtonHeight);	
		
		int x = Screen.ddpX(m_OuterGutterL);
		int y = 0;
		
		int controlWidth = 0;
		int controlHeight = 0;
		int controlX = 0;
		
		int w = Math.max(contentWidth - Screen.ddpX(m_OuterGutterL + m_OuterGutterR), 0);
		
		// Search button is twice the button height, e.g. 48 gives 96.
		int lookupButtonWidth = mHeight * 2;
		
		// Top Margin
		y += hM;
		
		// Title Label..
		if(doMeasure) m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0); 
		controlWidth = m_TitleLabel.getMeasuredWidth();
		controlHeight = m_TitleLabel.getMeasuredHeight();
		if(doLayout) m_TitleLabel.layout(x, y, x + controlWidth, y + controlHeight);	//Title Label Placement
		y += controlHeight;
		
		// Description Text..
		if(doMeasure) m_TextLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
		controlWidth = m_TextLabel.getMeasuredWidth();
		controlHeight = m_TextLabel.getMeasuredHeight();
		if(doLayout) m_TextLabel.layout(x, y, x + controlWidth, y + controlHeight); // Text Placement
		y += controlHeight;
		
		// A double gap separates the description from the search row.
		y += vG * 2;	//Field Spacing
		
		// Text Field..
		// The address field gets whatever width the search button and the gap leave, clamped at
		// zero. For example, w 600, gap 10 and button 200 give 390.
		int tFieldW = Math.max(w - hG - lookupButtonWidth, 0);
		controlX = x;

		if(doMeasure) m_AutoCompView.measure(MeasureSpec.makeMeasureSpec(tFieldW, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
  
		if(doLayout) m_AutoCompView.layout(controlX, y, controlX + tFieldW, y + mHeight);	// Address field placement
		// Moves past the field and the gap to the button's left edge.
		controlX += (tFieldW + hG);
		
		// Button..
		if(doMeasure) m_AddressLookupButton.measure(MeasureSpec.makeMeasureSpec(lookupButtonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
		if(doLayout) m_AddressLookupButton.layout(controlX, y, controlX + lookupButtonWidth, y + mHeight);	// Button placement		
		y += (mHeight + vG )	// Text Filed Spacing
;
		// Status Label..
		if(doMeasure) m_StatusLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
		// The status label is placed at the full width w rather than its measured width.
		controlWidth = w;
		controlHeight = m_StatusLabel.getMeasuredHeight();
		if(doLayout) m_StatusLabel.layout(x, y, x + controlWidth, y + controlHeight);
		y += (controlHeight + vG);
		
		// Next button..
		controlWidth = (mHeight * 3);
		// Right-aligns Next within the content width.
		controlX = x + w - controlWidth;
		if(doMeasure) m_NextButton.measure(MeasureSpec.makeMeasureSpec(controlWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
		// Next sits on the bottom gutter, independent of the running y.
		if(doLayout) m_NextButton.layout(controlX, contentHeight - hB - mHeight, controlX + controlWidth, contentHeight - hB);
		
		// Map..
		controlWidth = w;
		// Map height is what remains between y and Next, less three gaps. For example, height
		// 1000, bottom gutter 20, button 48, y 300 and gap 10 give 1000-20-48-300-30 = 602.
		controlHeight = contentHeight - hB - mHeight - y - (vG * 3);
		if(doMeasure) m_MapView.measure(MeasureSpec.makeMeasureSpec(controlWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(controlHeight, MeasureSpec.EXACTLY));
		if(doLayout) m_MapView.layout(x, y, x + controlWidth, y + controlHeight);
		
		// Progress Bar..
		if(doMeasure) m_MapProgressBar.measure(0, 0);
		// The spinner is drawn at 1.5 times its natural size and centred in the map rectangle;
		// natural 40 becomes 60, and in a 600-wide map it starts 270 in.
		int progressWidth = (m_MapProgressBar.getMeasuredWidth() * 3) / 2;
		int progressHeight = (m_MapProgressBar.getMeasuredHeight() * 3) / 2;
		int progressX = x + (controlWidth - progressWidth) / 2;
		int progressY = y + (controlHeight - progressHeight) / 2;
		if(doLayout) m_MapProgressBar.layout(progressX, progressY, progressX + progressWidth, progressY + progressHeight); 

		y += controlHeight;
		
		// Spacing
		y += (vG * 3);
		
		// Bottom margin
		y += mHeight + hB;
		
		// Also counts the map, three gaps, the Next row and the bottom gutter.
		return y;
	}
	
	
	/**
	 * Map pin to a latitude & longitude position with a pin that has a tag.
	 * @param position
	 * @param title
	 */
	protected void mapPinLocation(LatLng position, String title)
	{
		try
		{
			// Jumps without animation to m_MapZoom centred on the position.
			CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(m_MapZoom).build();
			CameraUpdate	camUpdate	   = CameraUpdateFactory.newCameraPosition(cameraPosition);
			
			m_MapView.getMap().moveCamera(camUpdate);
			
			// Removing the old marker keeps at most one pin on the map.
			if(m_Marker != null)
				m_Marker.remove();
			
			// The anchor puts the bottom centre of the pin image on the position.
			m_Marker = m_MapView.getMap().addMarker(new MarkerOptions()
										  .position(position).title(title).draggable(true)
										  .icon(BitmapDescriptorFactory.fromResource(R.drawable.lsdvr_map_pin))
			        	                  .anchor(0.5f,1.0f));
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		
		// Next becomes visible whenever a marker is held.
		m_NextButton.setVisibility(m_Marker != null ? View.VISIBLE : View.GONE);
	}
	
	
	/**
	 * Starts a one-shot lookup only when no location is known and none is in progress, showing the
	 * spinner in place of the map until it ends.
	 */
	protected void lookupCurrentLocation()
	{
		if(m_InitialLocation == null && m_LocationClient == null)
		{
			m_MapView			.setVisibility(View.GONE);
			m_MapProgressBar	.setVisibility(View.VISIBLE);
			
			m_LocationClient = new LocationClient(getContext().getApplicationContext(), 
												         m_LocationConnectionCallbackListener,
												         m_LocationConnectionFailedListener);
			m_LocationClient.connect();
		}
	}
	
	
	/**
	 * Shared end point for connect, disconnect and failure. The last location is read only when
	 * connected, so any other outcome leaves m_InitialLocation null. The client is then cleared so
	 * setInitialMapLocation can proceed; a later callback finds it null and does nothing.
	 */
	protected void didLookupCurrentLocation()
	{
		if(m_LocationClient != null)
		{
			Location location = null;
			
			if(m_LocationClient.isConnected())
			{
				location = m_LocationClient.getLastLocation();
			}
			
			m_InitialLocation = (location != null
						           ? new LatLng(location.getLatitude(), location.getLongitude())
						           : null);
			
			m_LocationClient.disconnect();
			m_LocationClient = null;
			
			setInitialMapLocation();
		}		
	}
	
	
	/**
	 * Runs only after both the push and the lookup are done. It resumes and shows the map. With a
	 * known location it reverse-geocodes it, pins it and copies the address into the field and the
	 * status label. With none, the map is shown without a pin and Next stays hidden.
	 */
	protected void setInitialMapLocation()
	{
		if(m_panelDidPush && m_LocationClient == null)
		{
			m_MapView		.onResume();
			m_MapView		.setVisibility(View.VISIBLE);
			m_MapProgressBar.setVisibility(View.GONE);
			
			if(m_InitialLocation != null)
			{
				// Get the street address..
				m_Address = null;
				
				try			
				{ 
					// Asks for at most one address; an empty or failed result leaves m_Address
					// null, so the pin gets a null title.
					List<Address> addresses = m_Geocoder.getFromLocation(m_InitialLocation.latitude, m_InitialLocation.longitude, 1);
					
					m_Address = (addresses != null && addresses.size() > 0
									? addresses.get(0) 
									: null);
				}
				catch(Exception e) 
				{
					e.printStackTrace();
				}
				
				String address = (m_Address != null
									  ? getFullAddressString(m_Address)
									  : null);
				
				mapPinLocation(m_InitialLocation, address);
				
				// Fill the address field..
				m_AutoCompView.setText(address);
				
				// Use the geocoded address..
				m_StatusLabel.setText(address);
				m_StatusLabel.setTextColor(m_StatusOKTextColor);
			}
		}		
	}
	
	
	/**
	 * Geocodes the typed text to its first match. On success it pins that point, titled with the
	 * typed text, and the status shows the geocoder's full address; otherwise the status shows a
	 * failure message. Returns true whenever non-empty text was submitted, even if nothing was
	 * found; empty text returns false.
	 */
	protected boolean onLookupAddress()
	{
		boolean didLookupAddress = false;
		
		Editable addressEdit = m_AutoCompView.getText();
		String address 		 = (addressEdit != null
								     ? addressEdit.toString()
								     : null);
		
		if(address != null && address.length() > 0)
		{
			// Clear..
			hideKeyboard();
			
			// Lookup address..
			m_Address = null;
			
			try
			{
				// Only IOException is caught here, unlike the reverse lookup in
				// setInitialMapLocation.
				List<Address> addresses = m_Geocoder.getFromLocationName(address, 1);
				m_Address = (addresses != null && addresses.size() > 0
							     ? addresses.get(0)
							     : null);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			
			if(m_Address != null)
			{
				LatLng position = new LatLng(m_Address.getLatitude(), m_Address.getLongitude());			
					
				// Show marker..
				mapPinLocation(position, address);
				
				// Use the geocoded address..
				m_StatusLabel.setText(getFullAddressString(m_Address));
				m_StatusLabel.setTextColor(m_StatusOKTextColor);
			}
			else
			{
				m_StatusLabel.setText("Failed to find \"" + address + "\"");
				m_StatusLabel.setTextColor(m_StatusFailTextColor);				
			}

			didLookupAddress = true;
		}
		
		return didLookupAddress;
	}
	
	
	/**
	 * Joins the non-empty address lines in index order with ", ", e.g. "1 Main St", "" and
	 * "Springfield" give "1 Main St, Springfield". Returns null for null input or when no line has
	 * text. An exception ends the joining but keeps the lines already added.
	 */
	protected String getFullAddressString(Address address)
	{
		String full = null;
		
		if(address != null)
		{
			full = "";
			
			try
			{
				// getMaxAddressLineIndex is inclusive and is -1 when there are no lines, so the
				// loop then does not run.
				int count = address.getMaxAddressLineIndex();
				
				for(int i = 0; i <= count; i++)
				{
					String line = address.getAddressLine(i);
					
					if(line.length() > 0)
					{
						if(full.length() > 0)
							full += ", ";
						
						full += line;
					}
				}				
			}
			catch(Exception exp)
			{
				
			}
			
			// No address lines..
			if(full.length() <= 0)
				full = null;
		}

		return full;
	}
	
	
	/**
	 * After a drag, reverse-geocodes the pin's new position and writes the result to the status
	 * label and the pin title. When nothing is found, both get null, still in the success colour.
	 */
	protected void updateMarkerPosition()
	{
		// Determine marker position..
		LatLng markerPosition = (m_Marker != null
					      ? m_Marker.getPosition()
					      : null);
		
		// Lookup address..
		List<Address>	addresses = null;
		Address			address	  = null;
		
		if(markerPosition != null)
		{
			// Determine street address by reverse geocoding..
			try
			{
				addresses = m_Geocoder.getFromLocation(markerPosition.latitude, markerPosition.longitude, 1);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}			
		}
		
		address = (addresses != null && addresses.size() > 0
				     ? addresses.get(0)
				     : null);
		
		// Get the full address string..
		String fullAddress = (address != null
						   	    ? getFullAddressString(address)
						   		: null);		
		
		m_StatusLabel.setText(fullAddress);
		m_StatusLabel.setTextColor(m_StatusOKTextColor);
		
		// Change the title of the pin..
		m_Marker.setTitle(fullAddress);
	}
	
	
	/**
	 * Saves the pin position into the inherited m_Position and passes this panel's map view to
	 * step 2, which onPanelWillPush(panel) then detaches from here.
	 */
	protected void onNext()
	{
		// Determine marker position..
		m_Position = (m_Marker != null
					      ? m_Marker.getPosition()
					      : null);
		
		// Push next step..
		SettingsLsDvrStep1AntenaPlacement2Panel panel = new SettingsLsDvrStep1AntenaPlacement2Panel(getContext());
		panel.setMapView(m_MapView);
		
		pushContentPanel(panel);
	}
	
	
	protected void hideKeyboard()
	{
		// Uses the address field's window token, so the field must be attached.
		InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(m_AutoCompView.getWindowToken(), 0);		
	}
	
	
	/**
	 * Success and disconnect both route to didLookupCurrentLocation, so each ends the lookup.
	 */
	protected GooglePlayServicesClient.ConnectionCallbacks m_LocationConnectionCallbackListener = new GooglePlayServicesClient.ConnectionCallbacks() 	                                                                     
	{
		
		@Override
		public void onConnected(Bundle arg0) 
		{
			didLookupCurrentLocation();
		}
		
		@Override
		public void onDisconnected() 
		{
			didLookupCurrentLocation();
		}
	};
	
	
	/**
	 * A failed connection also ends the lookup, leaving no initial location.
	 */
	protected GooglePlayServicesClient.OnConnectionFailedListener m_LocationConnectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() 
	{
		
		@Override
		public void onConnectionFailed(ConnectionResult arg0) 
		{
			didLookupCurrentLocation();
		}
	};
	
	
	/**
	 * Only drag end is handled, so the address is looked up once per drag, not on every move.
	 */
	protected GoogleMap.OnMarkerDragListener m_MarkerDragListener = new GoogleMap.OnMarkerDragListener() 
	{
		
		@Override
		public void onMarkerDragStart(Marker marker) 
		{
			
		}
		
		@Override
		public void onMarkerDragEnd(Marker marker) 
		{
			updateMarkerPosition();
		}
		
		@Override
		public void onMarkerDrag(Marker marker) 
		{
			
		}
	};
	
	
	/**
	 * Passes on onLookupAddress's result, so the search action is consumed only when there was
	 * text; any other action returns false.
	 */
	protected TextView.OnEditorActionListener m_SearchTextActionListener = new TextView.OnEditorActionListener() 
	{
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{
			return (actionId == EditorInfo.IME_ACTION_SEARCH
					   ? onLookupAddress()
					   : false);
		}
	};
	
	
	// Address auto-complete backed by the geocoder
	protected class PlacesAutoCompleteAdapter extends BaseAdapter implements Filterable 
	{
		/**
		 * Replaced as a whole by publishResults rather than edited in place.
		 */
		private ArrayList<String> resultList = new ArrayList<String>();

		
		@Override
		public int getCount() {
			return resultList.size();
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			
			try
			{
				// Positions outside the list give null.
				item = ((position >= 0 && position < resultList.size()) 
							     ? resultList.get(position)
							     : null);
			}
			catch(Exception e)
			{
				
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			String	  contentItem	  = (String) getItem(position);
			SuggestListItemView listItemView = null;

			if(convertView != null)
			{
				// A recycled view is reused only if it is a SuggestListItemView.
				try { listItemView = (convertView instanceof SuggestListItemView 
									    		? (SuggestListItemView) convertView
									    		: null); } 
				catch(Exception exp) { listItemView = null; }
			}
			else
			{
				listItemView = new SuggestListItemView(getContext());
			}

			listItemView.setSuggestion(contentItem);

			return listItemView;
		}

		/**
		 * Returns a new filter on each call. Filtering geocodes the typed text to up to five
		 * matches and converts each to a full address string.
		 */
		@Override
		public Filter getFilter() 
		{
			Filter filter = new Filter() 
			{
				@Override
				protected FilterResults performFiltering(CharSequence constraint) 
				{
					FilterResults filterResults = new FilterResults();

					// A null constraint returns empty results with null values, so publishResults
					// keeps the old list and invalidates the view.
					if (constraint != null) 
					{
						// Starts as the current list, so if the geocoder throws, the existing
						// suggestions are returned unchanged.
						ArrayList<String> newList = resultList;
						try
						{
							List<Address>	results;
							String 			suggestContent = constraint.toString();
							
							// Get suggest items..
							results = m_Geocoder.getFromLocationName(suggestContent, 5);

							// Collect..
							newList = new ArrayList<String>();

							if(results != null && results.size() > 0)
							{
								for(Address suggestion : results)
								{
									newList.add(getFullAddressString(suggestion));
								}
							}
						}
						catch(IOException e)
						{

						}

						// Assign the data to the FilterResults
						filterResults.values = newList;
						filterResults.count  = newList.size();
					}
					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) 
				{
					// The list is replaced only when values were supplied; a count above zero
					// refreshes the drop-down, otherwise it is invalidated.
					if (results != null && results.values != null)
						resultList = (ArrayList<String>) results.values;
					if (results != null && results.count > 0) {
						notifyDataSetChanged();
					} 
					else 
					{
						notifyDataSetInvalidated();
					}
				}
			};

			return filter;
		}
	}
	
	
	/**
	 * One drop-down row: a fixed-height row holding one label of up to three lines, cut with an
	 * ellipsis, centred vertically after a side gutter.
	 */
	protected class SuggestListItemView extends ViewGroup
	{
		protected TextView	m_SuggestView	= null;
		protected int		m_Gutter		= 10;
		
		
		public SuggestListItemView(Context context) 
		{
			super(context);
			
			// Build components..
			m_SuggestView = Utils.createLabel(this, "", (Screen.isTablet() ? 20 : 14), m_TextTextColor, m_TextFontStyle, false);
			m_SuggestView.setMaxLines(3);
			m_SuggestView.setEllipsize(TextUtils.TruncateAt.END);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Row height is fixed at 50 scaled by Screen.ddpY; the label may use the full width
			// less a gutter on each side.
			int			contentHeight	= Screen.ddpY(50);
			int			contentWidth	= MeasureSpec.getSize(widthMeasureSpec);
			int			w				= 0;
			int			adapterW		= contentWidth - (Screen.ddpX(m_Gutter) * 2);

			// Suggest view..
			m_SuggestView.measure(
						MeasureSpec.makeMeasureSpec(adapterW, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
			
			w			 = contentWidth;
			
			setMeasuredDimension(w, contentHeight);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			int contentHeight = b - t;
			int sWidth	= m_SuggestView.getMeasuredWidth();
			int sHeight	= m_SuggestView.getMeasuredHeight();
			int x		= Screen.ddpX(m_Gutter);
			// Centres the label vertically, e.g. a 100-high row and a 40-high label give y 30.
			int y		= (contentHeight / 2) - (sHeight / 2);

			m_SuggestView.layout(x, y, 
							x + sWidth, y + sHeight);	
		}

		
		/**
		 * A null suggestion leaves the label as it was; otherwise the text is set and a layout is
		 * requested, since the line count and height can change.
		 */
		public void setSuggestion(String suggestion)
		{
			if(suggestion != null)
			{
				m_SuggestView.setText(suggestion);
				requestLayout();
			}
		}

	}
}
