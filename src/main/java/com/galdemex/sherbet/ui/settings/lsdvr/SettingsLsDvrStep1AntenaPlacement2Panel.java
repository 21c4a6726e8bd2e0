/*
 * Second antenna-placement step: it draws green lines on a borrowed map from m_Position to
 * broadcast stations so the user can see where signals come from. The map comes in through
 * setMapView and is added as a child when the panel is pushed and removed before it pops. It is
 * hidden and paused while a later panel covers this one, and shown and resumed when that panel
 * pops back. Activating with a map loads signals, and onSignalsLoaded redraws the lines through
 * buildContentData. Deactivating removes the lines, and Next pushes placement step 3.
 */
package com.galdemex.sherbet.ui.settings.lsdvr;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.galdemex.sherbet.data.signals.Signal;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;

public class SettingsLsDvrStep1AntenaPlacement2Panel extends SettingsLsDvrBasePanel
{
	protected TextView		m_TitleLabel = null;
	protected TextView		m_TextLabel = null;
	protected MapView		m_MapView = null;
	protected Button		m_NextButton = null;
	public int				m_MapLayerColorColor = 0xFF0EE043;

	public SettingsLsDvrStep1AntenaPlacement2Panel(Context context)
	{
		super(context);
		
		m_TitleLabel = Utils.createLabel(this, "Antenna Placement 2", m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle, false);
		m_TextLabel = Utils.createLabel(this, "", m_TextFontSize, m_TextTextColor, m_TextFontStyle, false);
		m_TextLabel.setText("Move the Antenna to the room closest to where the green lines enter the house. It's best to locate the Antenna as high as possible, such as a second floor. First try inside the house. If that doesn't work, move it outside.");

		m_NextButton = Utils.createButton(this, "Next", m_ButtonBackColor, m_ButtonFontSize, m_ButtonTextColor, m_ButtonFontStyle);
		m_NextButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onNext();
			}
		});
	}

	public MapView getMapView()
	{
		return m_MapView;
	}

	public void setMapView(MapView view)
	{
		m_MapView = view;
	}

	@Override
	public void activate()
	{
		super.activate();

		// Signals are loaded only when a map has been supplied, since the lines have nowhere else
		// to go.
		if (m_MapView != null)
			loadSignals();
	}

	@Override
	public void deactivate()
	{
		super.deactivate();

		// The lines are dropped here, and buildContentData clears them again before it draws, so
		// activating twice never stacks duplicate polylines.
		clearLines();
	}

	@Override
	public void onPanelDidPush()
	{
		super.onPanelDidPush();

		if (m_MapView != null)
		{
			// The map is borrowed, so it must be removed again in onPanelWillPop: Android will not
			// add a view that still has a parent to another parent.
			addView(m_MapView);

			m_MapView.setEnabled(false);
			m_MapView.setVisibility(View.VISIBLE);

			// Lays out again so the newly added map gets measured and placed between the text and
			// the Next button.
			doLayout();
		}
	}

	@Override
	public void onPanelWillPop()
	{
		super.onPanelWillPop();

		if (m_MapView != null)
		{
			m_MapView.setVisibility(View.GONE);
			m_MapView.setEnabled(true);

			removeView(m_MapView);
		}
	}
	
	@Override
	public void onPanelWillPush(ContentPanel toPanel)
	{
		super.onPanelWillPush(toPanel);
		
		if (m_MapView != null)
		{
			m_MapView.setVisibility(View.GONE);
			// The map is paused while the next panel covers this one, and onPanelDidPop resumes
			// it.
			m_MapView.onPause();
		}
	}
	
	@Override
	public void onPanelDidPop(ContentPanel fromPanel)
	{
		super.onPanelDidPop(fromPanel);
		
		if (m_MapView != null)
		{
			m_MapView.setVisibility(View.VISIBLE);
			m_MapView.onResume();
		}
	}

	protected void clearLines()
	{
		// A null list means nothing is drawn, so this can be called any number of times.
		if (m_Lines != null)
		{
			for (Polyline entry : m_Lines)
			{
				// remove() takes each polyline off the map; clearing the list alone would leave
				// the lines drawn.
				entry.remove();
			}

			m_Lines.clear();
			m_Lines = null;
		}
	}

	// Line end points; a point counts as close when it lies within about a mile of one already added
	static
	class EndPoints extends ArrayList<LatLng>
	{
		private static final long serialVersionUID = 1L;

		public boolean hasClosePoint(LatLng point)
		{
			// distanceBetween writes the distance in meters into element 0.
			float results[] = new float[1];

			for (LatLng entry : this)
			{
				Location.distanceBetween(point.latitude, point.longitude, entry.latitude, entry.longitude, results);
				// 1609 m is roughly one mile; the scan is linear over the points kept so far.
				if (results[0] < 1609.0f)
					return true;
			}

			return false;
		}
	}

	ArrayList<Polyline> m_Lines = null;

	@Override
	protected void onSignalsLoaded()
	{
		super.onSignalsLoaded();

		buildContentData();
	}

	// Internal
	protected void buildContentData()
	{
		clearLines();

		// With no map or no signals, m_Lines stays null after clearLines.
		if ((m_MapView != null) && (m_Signals != null) && (m_Signals.size() > 0))
		{
			GoogleMap map = m_MapView.getMap();
			EndPoints endPoints = new EndPoints();

			m_Lines = new ArrayList<Polyline>();
			{
				for (Signal signal : m_Signals)
				{
					LatLng pos = new LatLng(signal.latitude(), signal.longitude());
					// Only points that were kept are compared against. For example, an ABC station
					// 800 m from a drawn one is skipped. A filtered-out network is never added, so
					// it can't suppress a later station.
					if (endPoints.hasClosePoint(pos))
						continue;

					String network = signal.network();
					// Only ABC, CBS, FOX and NBC pass, matched without regard to case, so "abc"
					// passes too.
					if ((network.compareToIgnoreCase("ABC") != 0) && 
							(network.compareToIgnoreCase("CBS") != 0) && 
							(network.compareToIgnoreCase("FOX") != 0) && 
							(network.compareToIgnoreCase("NBC") != 0))
					{
						continue;
					}

					endPoints.add(pos);

					// Each line runs from m_Position to the station along a great circle, and its
					// handle is kept so clearLines can remove it.
					m_Lines.add(map.addPolyline(new PolylineOptions()
						.add(m_Position, pos)
						.width(2.0f)
						.color(0xFF00FF00)
						.geodesic(true)));
				}
			}

		}
	}

	@Override
	protected void doLayout(int width, int height)
	{
		super.doLayout(width, height);

		measureContentView(width, height, true, true);
	}

	protected int measureContentView(int width, int height, boolean measure, boolean layout)
	{
		int gutterT = Screen.ddpY(m_OuterGutterT);
		int gutterB = Screen.ddpY(m_OuterGutterB);
		int gutterV = Screen.ddpY(m_InnerGutterV);
		int buttonH = Screen.ddpY(m_ButtonHeight);

		int contentX = Screen.ddpX(m_OuterGutterL);
		// Clamped to 0 so gutters wider than the panel can't produce a negative width.
		int contentW = Math.max(width - Screen.ddpX(m_OuterGutterL + m_OuterGutterR), 0);
		int y = gutterT;

		if (measure)
			m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST), 0);

		int labelW = m_TitleLabel.getMeasuredWidth();
		int adjustH = m_TitleLabel.getMeasuredHeight();

		if (layout)
			m_TitleLabel.layout(contentX, y, contentX + labelW, y + adjustH);

		y += adjustH;

		if (measure)
			m_TextLabel.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST), 0);

		labelW = m_TextLabel.getMeasuredWidth();
		adjustH = m_TextLabel.getMeasuredHeight();

		if (layout)
			m_TextLabel.layout(contentX, y, contentX + labelW, y + adjustH);

		y += adjustH;
		y += gutterV * 2;

		// Next
		{
			int controlW = buttonH * 3;
			int controlX = contentX + contentW - controlW;

			if (measure)
				m_NextButton.measure(MeasureSpec.makeMeasureSpec(controlW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonH, MeasureSpec.EXACTLY));

			if (layout)
				m_NextButton.layout(controlX, height - gutterB - buttonH, controlX + controlW, height - gutterB);
		}

		// MapView
		{
			int controlW = contentW;
			// The map fills the space left between the text and the button. Example: height 1000,
			// gutterB 20, buttonH 50, y 300 and gutterV 10 give 1000-20-50-300-30 = 600.
			int controlH = height - gutterB - buttonH - y - gutterV * 3;

			if (m_MapView != null)
			{
				if (measure)
					m_MapView.measure(MeasureSpec.makeMeasureSpec(controlW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(controlH, MeasureSpec.EXACTLY));

				if (layout)
					m_MapView.layout(contentX, y, contentX + controlW, y + controlH);
			}

			// y advances even without a map, so the value returned always works out to height.
			y += controlH;
		}

		y += gutterV * 3;
		y += buttonH;
		y += gutterB;

		return y;
	}

	protected void onNext()
	{
		pushContentPanel(new SettingsLsDvrStep1AntenaPlacement3Panel(getContext()));
	}
}
