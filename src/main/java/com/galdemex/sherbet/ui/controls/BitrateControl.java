/*
 * Draws a small stack of bitrate bars with optional text such as "2.50 Mb/sec", and a tap toggles
 * the text. setBitrates turns a bitrate and its maximum into a count of lit bars. onMeasure caches
 * the bar and text dimensions once and adds room for the text according to the alignment. onDraw
 * places the bars and the text from those cached sizes and the current alignment, and on a phone
 * in portrait with centre alignment it puts the text above the bars. getBarRect gives each bar's
 * rectangle relative to the bar block.
 */
package com.galdemex.sherbet.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;

public class BitrateControl extends View
{
	// attributes
	public static class ContentHAlignment { public static final int Left = 1; public static final int Center = 2; public static final int Right = 3; }
	/**
	 * There are five bars, and m_Bars counts how many of them are lit.
	 */
	protected final int		m_BarCount			= 5;
	protected final int		m_LowInnerColor		= 0xAA707070;
	protected final int		m_LowShadowColor	= 0xAA535353;
	protected final int		m_HighInnerColor	= 0xFF8C8C8C;
	protected final int		m_HighShadowColor	= 0xAA535353;
	protected final int		m_TextSize			= 14;
	protected final int		m_TextColor			= 0xFF666666;
	protected final int		m_BarWidth			= 1;
	protected final int		m_BarHeight			= 1;
	/**
	 * Each bar higher up is wider by this step, in ddp units.
	 */
	protected final int		m_BarStepWidth		= 2;
	protected final int		m_BarStepHeight		= 2;
	/**
	 * The text's vertical offset, in raw pixels, when it is placed above the bars on a phone in
	 * portrait.
	 */
	protected final int		m_PortraitPhonePadding = 10;
	
	// fields
	protected int			m_Bitrate			= -1;
	protected int			m_MaxBitrate		= -1;
	protected int			m_Bars				= -1;
	protected boolean		m_Enabled			= false;
	protected boolean		m_ShowBitrate		= false;
	
	// display resources
	protected Paint			m_LowInnerPaint		= null;
	protected Paint			m_LowShadowPaint	= null;
	protected Paint			m_HighInnerPaint	= null;
	protected Paint			m_HighShadowPaint	= null;
	protected Paint			m_TextPaint			= null;
	protected Rect			m_Rect				= null;
	protected int			m_Height			= 0;
	protected int			m_Width				= 0;
	protected int			m_TextWidth			= 0;
	protected int			m_ContentWidth		= 0;
	protected int			m_ContentHeight		= 0;
	
	// layout state
	protected int			m_ContentHAlignment	= ContentHAlignment.Center;
	
	// technology
	
	public BitrateControl(Context context)
	{
		super(context);
		build();
	}

	public void build()
	{
		m_LowInnerPaint = new Paint();
		m_LowInnerPaint.setColor(m_LowInnerColor);
		m_HighInnerPaint = new Paint();
		m_HighInnerPaint.setColor(m_HighInnerColor);
		m_LowShadowPaint = new Paint();
		m_LowShadowPaint.setColor(m_LowShadowColor);
		m_HighShadowPaint = new Paint();
		m_HighShadowPaint.setColor(m_HighShadowColor);
		m_TextPaint = new Paint();
		m_TextPaint.setTypeface(Font.create(Font.Style.Regular));
		m_TextPaint.setTextSize(Screen.ddpY(m_TextSize));
		m_TextPaint.setColor(m_TextColor);
		m_Rect = new Rect();
		
		setOnClickListener(m_ClickListener);
	}
	
	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		// measure enclosed views
		if (0 == m_Width)
		{
			// These are computed on the first measure only. The width is the widest bar plus 2 px
			// for its one-pixel shadow lines on both sides.
			m_Width = Screen.ddpX(m_BarWidth) + Screen.ddpX(m_BarStepWidth) * (m_BarCount - 1) + 2;
		}
		if (0 == m_Height)
		{
			m_Height = Screen.ddpY(m_BarStepHeight + m_BarHeight) * m_BarCount - Screen.ddpY(m_BarStepHeight) + 1;
		}
		if (0 == m_TextWidth)
		{
			// A sample string fixes the reserved text width, so the layout does not move as the
			// value changes.
			final String s = "9.999 Mb/sec";
			m_TextWidth = (int) m_TextPaint.measureText(s);
		}
		
		// measure content-area
		m_ContentWidth = m_Width;
		m_ContentHeight = m_Height;
		if (m_ShowBitrate)
		{
			// Centre alignment reserves the text width twice, once on each side, so the bars stay
			// centred while the text sits beside them.
			m_ContentWidth += (((ContentHAlignment.Center == m_ContentHAlignment) ? 2 : 1) * m_TextWidth);
		}
		// Both sides are at least Screen.ddpY(42), which gives a minimum touch target.
		m_ContentWidth = Math.max(m_ContentWidth, Screen.ddpY(14 + 28));
		m_ContentHeight = Math.max(m_ContentHeight, Screen.ddpY(14 + 28));
		
		// apply measurement
		this.setMeasuredDimension(m_ContentWidth, m_ContentHeight);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// determine high-bar location
		int bars = (m_Enabled ? m_Bars : -1);
		
		// compute image and text placement
		int barsLeft = 0;
		int textLeft = 0;
		switch (m_ContentHAlignment)
		{
			case ContentHAlignment.Left:
				barsLeft = 0;
				textLeft = m_Width + Screen.ddpX(m_BarStepWidth) * 2;
				break;
			case ContentHAlignment.Center:
				barsLeft = (m_ContentWidth - m_Width) / 2;
				if (!Screen.isPhone() || (Screen.Orientation.currentOrientaton() != Screen.Orientation.Portrait))
				{
					textLeft = barsLeft + m_Width + Screen.ddpX(m_BarStepWidth) * 2;
				}
				else
				{
					// On a phone in portrait with centre alignment, the text is centred over the
					// bars horizontally and moved above them by dy in onDraw.
					textLeft = barsLeft - ((m_TextWidth - m_Width) / 2);
				}
				break;
			case ContentHAlignment.Right:
				barsLeft = m_ContentWidth - m_Width;
				textLeft = barsLeft - m_TextWidth;
				break;
		}
		int barsTop = (m_ContentHeight - m_Height) / 2;
		
		// draw high and low levels (inner and shadow)
		for (int i = 0;  i < m_BarCount;  i++)
		{
			// compute the current bar's client location
			getBarRect(m_Rect, i);
			// getBarRect works relative to the bar block, so it is moved into place here.
			m_Rect.offset(barsLeft, barsTop);
			
			// draw the current bar's inner shape and shadow frame
			Paint innerPaint = ((i < bars) ? m_HighInnerPaint : m_LowInnerPaint);
			Paint shadowPaint = ((i < bars) ? m_HighShadowPaint : m_LowShadowPaint);
	        canvas.drawRect(m_Rect.left, m_Rect.top, m_Rect.right, m_Rect.bottom, innerPaint);
	        // Shadow lines go one pixel outside the left, right and bottom edges; the +1 offset in
	        // getBarRect leaves room for the left one.
	        canvas.drawRect(m_Rect.left - 1, m_Rect.top, m_Rect.left, m_Rect.bottom, shadowPaint);
	        canvas.drawRect(m_Rect.right, m_Rect.top, m_Rect.right + 1, m_Rect.bottom, shadowPaint);
	        canvas.drawRect(m_Rect.left, m_Rect.bottom, m_Rect.right, m_Rect.bottom + 1, shadowPaint);
		}
		
		// write bitrate text
		if (m_ShowBitrate)
		{
			int dy = 0;
			if ((ContentHAlignment.Center == m_ContentHAlignment) && Screen.isPhone() && (Screen.Orientation.currentOrientaton() == Screen.Orientation.Portrait))
			{
				dy = -m_Height - m_PortraitPhonePadding;
			}
			// Negative bitrates print as 0.00; for example, 2500 prints as "2.50 Mb/sec".
			String s = String.format("%.2f Mb/sec", (float) Math.max(m_Bitrate, 0) / 1000);
			canvas.drawText(s, textLeft, barsTop + m_Height - 2 + dy, m_TextPaint);
		}
	}
	
	protected void getBarRect(Rect r, int bar)
	{
		if (bar < 0)
		{
			r.setEmpty();
		}
		else
		{
			// Bar width grows with the index, and the top is measured from the bottom row, so bar
			// 0 is the narrowest and lowest and bar 4 the widest and highest.
			int w = Screen.ddpX(m_BarWidth) + Screen.ddpX(m_BarStepWidth) * bar;
			int l = (m_Width - w) / 2;
			int t = Screen.ddpY(m_BarHeight + m_BarStepHeight) * (m_BarCount - bar - 1); // inverted: low-bar first
			// The height is one bar unit; the difference with the step spacing works in scaled
			// pixels, so rounding does not open gaps.
			int h = Screen.ddpY(m_BarHeight + m_BarStepHeight) - Screen.ddpY(m_BarStepHeight);
			r.set(l + 1, t, l + 1 + w, t + h);
		}
	}
	
	public void setBitrates(int bitrate, int maxBitrate)
	{
		if ((m_Bitrate != bitrate) ||
			(m_MaxBitrate != maxBitrate))
		{
			// update state
			m_Bitrate = bitrate;
			m_MaxBitrate = maxBitrate;
			// Rounded to nearest. Example: 1200 of 3000 gives (6000+1500)/3000 = 2, and onDraw
			// lights indices 0..1. A zero maximum gives 0.
			m_Bars = ((0 == m_MaxBitrate) ? 0 : ((m_Bitrate * m_BarCount + (m_MaxBitrate / 2 /* rounding */)) / m_MaxBitrate));
			
			// render
			invalidate();
		}
	}
	
	public boolean getEnabled()
	{
		return m_Enabled;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		if (m_Enabled != enabled)
		{
			m_Enabled = enabled;
			invalidate();
		}
	}
	
	public int getContentHAlignment()
	{
		return m_ContentHAlignment;
	}
	
	public void setContentHAlignment(int horizontalAlignment)
	{
		if (m_ContentHAlignment != horizontalAlignment)
		{
			m_ContentHAlignment = horizontalAlignment;
			
			// The alignment changes how much text width onMeasure reserves, so a new layout is
			// needed, not just a redraw.
			this.requestLayout();
		}
	}
	
	// event listeners
	
	protected OnClickListener m_ClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				m_ShowBitrate = !m_ShowBitrate;
				// Showing or hiding the text changes the measured width, so both a layout and a
				// redraw are requested.
				requestLayout();
				invalidate();
			}
			catch (Exception e) {}
		}
	};
}
