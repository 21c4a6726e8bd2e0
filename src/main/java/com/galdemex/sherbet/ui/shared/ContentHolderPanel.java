/*
 * Hosts one content view inside a content panel, either directly or wrapped in a ScrollView, and
 * sizes it to fill the panel exactly. construct makes the wrapping choice once, at creation, and
 * null content leaves the panel empty. Every layout request also lays out the child at once, at
 * the panel's current size.
 */
package com.galdemex.sherbet.ui.shared;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

import com.galdemex.sherbet.ui.ContentPanel;

public class ContentHolderPanel extends ContentPanel {
    
	// Members:
	private ScrollView m_ScrollView = null;
	private View m_ContentView = null;
	
	public ContentHolderPanel(Context context, View content) {
		super(context);
		construct(content, false);
	}
	public ContentHolderPanel(Context context, View content, boolean scrollable) {
		super(context);
		construct(content, scrollable);
	}
	protected void construct(View content, boolean scrollable) {
		m_ContentView = content;
		if (m_ContentView != null) {
			if (scrollable) {
				m_ScrollView = new ScrollView(getContext());
				addView(m_ScrollView);
				m_ScrollView.addView(m_ContentView);
			} else {
				addView(m_ContentView);
			}
		}
	}
	
	public View getContentView() { return m_ContentView; }
	
	/**
	 * Each layout request also lays out the child at once at the current size; before the panel
	 * has been sized, getWidth and getHeight are 0.
	 */
	@Override
	public void requestLayout() {
		super.requestLayout();
		
		doLayout(getWidth(), getHeight());
	}
	
	@Override
	protected void doLayout(int w, int h) {
		// Exact specs on both axes make the child exactly the panel's size; with scrolling, the
		// ScrollView measures its content's height itself.
		if (m_ScrollView != null) {
			m_ScrollView.measure( MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
								  MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY) );
			m_ScrollView.layout(0, 0, w, h);
		} else if (m_ContentView != null) {
			m_ContentView.measure( MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
								   MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY) );
			m_ContentView.layout(0, 0, w, h);
		}
	}
}
