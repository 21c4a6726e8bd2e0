/*
 * Wraps a PopupWindow around one content ViewGroup that is measured and then shown centred over a
 * parent view. The one-argument constructor builds a default layout that stacks its children top
 * to bottom inside its padding, while the two-argument constructor takes a caller's layout as is.
 * show() measures the layout, installs it as the content view and sizes the window to the measured
 * size, so children should be added through layout() before show() is called.
 */
package com.galdemex.sherbet.ui.shared;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class PopupPanel extends PopupWindow
{
	protected Context m_Context = null;
	protected ViewGroup m_Layout = null;

	/**
	 * Shared font sizes and ARGB text colours; nothing in this class reads them.
	 */
	public static final int StandardFontSize = 14, StandardTextColor = 0xFFABABAB;
	public static final int HintFontSize = 12;
	public static final int CommandFontSize = 14, CommandTextColor = 0xFF8C8C8C, CommandTextSelColor = 0xFFFFFFFF;
	public static final int CommandSubFontSize = 12, CommandSubTextColor = 0xFF6B6B6B, CommandSubTextSelColor = 0xFFFFFFFF;
	public static final int ButtonFontSize = 14;
	public static final int HeadingFontSize = 12, HeadingTextColor = 0xFF6E6E6E;
	public static final int TitleFontSize = 18, TitleTextColor = 0xFFC3C3C3;
	
	public PopupPanel(Context context)
	{
		super(context);
		m_Context = context;
		
		// Focusable so the popup can receive key input; outside touches are not set to be
		// delivered to it.
		setTouchable(true);
		setFocusable(true);
		setOutsideTouchable(false);
		setBackgroundDrawable(new ColorDrawable(0xFF282828));

		initLayout(context);
	}

	/**
	 * Skips initLayout, so the given layout is what show() measures and dereferences.
	 */
	public PopupPanel(Context context, ViewGroup layout)
	{
		super(context);
		m_Context = context;
		
		setTouchable(true);
		setFocusable(true);
		setOutsideTouchable(false);
		setBackgroundDrawable(new ColorDrawable(0xFF282828));

		m_Layout = layout;
	}
		
	public void show(View over, int maxWidth)
	{
		show(over, maxWidth, 0, 0);
	}
	
	public void show(View over)
	{
		show(over, 0);
	}
	
	/**
	 * With maxWidth 300 and 10 px padding on each side, children get an AT_MOST 280 width spec, so
	 * the default layout, which adds the padding back, comes out at most 300 wide. A maxWidth of 0
	 * or less leaves spec 0, an unconstrained width; the height spec is always 0. x and y offset
	 * the window from the centre of the parent's window.
	 */
	public void show(View parent, int maxWidth, int x, int y)
	{
		int spec = 0;
		if (maxWidth > 0)
			spec = View.MeasureSpec.makeMeasureSpec(
					maxWidth - m_Layout.getPaddingLeft() - m_Layout.getPaddingRight(), 
					View.MeasureSpec.AT_MOST);
		
		// Measuring must come first because the window size is taken from the measured size.
		m_Layout.measure(spec, 0);
		setContentView(m_Layout);
		setWidth(m_Layout.getMeasuredWidth());
		setHeight(m_Layout.getMeasuredHeight());
		
		showAtLocation(parent, Gravity.CENTER, x, y);
	}
	
	public ViewGroup layout()
	{
		return m_Layout;
	}
	
	private void initLayout(Context context)
	{
		// Default layout: stacks its children vertically
		m_Layout = new ViewGroup(context)
		{
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				// If either spec is EXACTLY, the spec sizes are used and the children are not
				// measured here. Otherwise each child gets the incoming width spec and an
				// unconstrained height; for example, children of 100x40 and 150x60 with 8 px
				// padding all round give 166x116.
				if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
				{
					int width = 0;
					int height = 0;
					int cnt = getChildCount();
					for (int i = 0; i < cnt ; i++)
					{
						View view = getChildAt(i);
						view.measure(widthMeasureSpec, 0);
						height += view.getMeasuredHeight();
						width = Math.max(view.getMeasuredWidth(), width);
					}
					
					width += getPaddingLeft() + getPaddingRight();
					height += getPaddingTop() + getPaddingBottom();
					setMeasuredDimension(width, height);
					
				} else
					setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
			}
			
			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom)
			{
				int width = right - left;
				int height = bottom - top;
				
				int x = getPaddingLeft();
				int y = getPaddingTop();
				
				int cnt = getChildCount();
	
				// Clamped at zero so padding larger than the bounds never yields a negative width.
				width = Math.max(width - getPaddingLeft() - getPaddingRight(), 0);
				height = Math.max(height - getPaddingTop() - getPaddingBottom(), 0);
				
				// Children stack downward from the top padding; each width is cut to the content
				// width, but heights are not cut, so later children can run past the bottom.
				for (int i = 0; i < cnt ; i++)
				{
					View view = getChildAt(i);
					int w = Math.min(view.getMeasuredWidth(), width);
					int h = view.getMeasuredHeight();
					view.layout(x, y, x + w, y + h);
					
					y += h;
				}
			}
		};
	}

}
