/*
 * Serves as the base for LS/DVR panels whose content may scroll. Subclasses add their views to
 * m_ContentView and position them in measureContentView. The constructor puts the content view
 * inside the ScrollView from createScrollView, or adds it directly when that returns null, and
 * m_LayoutChildView records which of the two is the direct child. ContentView sends both its
 * measure pass and its layout pass to measureContentView, so the returned height becomes its
 * measured height and sets how far the view can scroll.
 */
package com.galdemex.sherbet.ui.settings.lsdvr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class SettingsLsDvrScrollBasePanel extends SettingsLsDvrBasePanel {

	protected ContentView m_ContentView = null;
	protected ScrollView m_ScrollView = null;
	protected View m_LayoutChildView = null;

	public SettingsLsDvrScrollBasePanel(Context context) {
		super(context);

		// add scrollview (if needed)
		m_ContentView = new ContentView(getContext());
		m_ScrollView = createScrollView();
		if (m_ScrollView != null) {
			m_ScrollView.addView(m_ContentView);
			addView(m_LayoutChildView = m_ScrollView);
		} else {
			addView(m_LayoutChildView = m_ContentView);
		}
	}
	
	/**
	 * The panel takes exactly the size its single child reports.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		m_LayoutChildView.measure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(m_LayoutChildView.getMeasuredWidth(), m_LayoutChildView.getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void doLayout(int contentWidth, int contentHeight) {
		super.doLayout(contentWidth, contentHeight);

		// The child is forced to fill the panel exactly, so a ScrollView shows a window of
		// contentHeight over the taller content view.
		m_LayoutChildView.measure(MeasureSpec.makeMeasureSpec(contentWidth,MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight,MeasureSpec.EXACTLY));
		m_LayoutChildView.layout(0,0,contentWidth,contentHeight);
	}

	protected ScrollView createScrollView() {
		return new ScrollView(getContext());
	}

	/**
	 * By default the content is as tall as the visible area, so nothing scrolls until a subclass
	 * returns a larger height.
	 */
	protected int measureContentView(int contentWidth, int contentHeight, boolean doMeasure, boolean doLayout) {
		return contentHeight;
	}

	protected class ContentView extends ViewGroup {
		public ContentView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			// A ScrollView usually passes an unspecified height, and the width can arrive as 0; in
			// both cases the outer panel's current size is used.
			if (widthMode == MeasureSpec.UNSPECIFIED || width == 0) width = SettingsLsDvrScrollBasePanel.this.getWidth();
			int height = MeasureSpec.getSize(heightMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			if (heightMode == MeasureSpec.UNSPECIFIED || height == 0) height = SettingsLsDvrScrollBasePanel.this.getHeight();
			
			// This is a measure-only pass: the children get sizes but no positions.
			int contentH = measureContentView(width,height,true,false);

			setMeasuredDimension(width,contentH);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int w = Math.max(r - l, 0);
			int h = Math.max(b - t, 0);

			// The children are measured again only when the laid-out width differs from the
			// measured one. For example, content measured at 600 but laid out at 580 is
			// re-measured, while a matching width reuses the earlier sizes.
			measureContentView(w,h,w != getMeasuredWidth(),true);
		}
	}
}
