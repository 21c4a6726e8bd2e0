/*
 * Draws a vertical level slider and turns touches on it into a value from 0 at the bottom to 1 at
 * the top. onDraw fills an inner rectangle, inset by the gutters, with a passed band from the
 * bottom, a handle above it, an available band up to m_Available and a background band above that.
 * A drag starts on ACTION_DOWN inside the view, tracks m_SlidingValue on each move, and on
 * ACTION_UP stores it into m_Value, while a cancel leaves m_Value as it was. Each step is reported
 * to the Listener, and only the strip the handle crossed is invalidated.
 */
package com.galdemex.sherbet.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.galdemex.sherbet.utils.Screen;

public class VolumeControl extends View
{
	/**
	 * Upper limit on the fraction a drag can pick, and also the top of the available band; drawing
	 * clamps it to [0, 1], and eventValue ignores it when it is zero or negative.
	 */
	protected float m_Available = 1;

	/**
	 * Положение на ограничении
	 * [0 .. 1] (нижняя граница - верхняя граница).
	 */
	protected float m_Value = 0;
	
	/**
	 * Chooses drawEnabled over drawDisabled and, together with m_SlidingEnabled, gates every touch
	 * handler.
	 */
	protected boolean m_Enabled = false;

	protected boolean m_SlidingEnabled = false;
	
	/**
	 * True from an accepted ACTION_DOWN until ACTION_UP or a cancel; while it is set, drawing
	 * shows m_SlidingValue instead of m_Value.
	 */
	protected boolean m_Sliding = false;
	
	/**
	 * Положение на ограничении
	 * [0 .. 1] (нижняя граница - верхняя граница).
	 */
	protected float m_SlidingValue;

	/**
	 * The colors are read only when create builds the paints, so changing them after the first
	 * draw does not change the paints already in use.
	 */
	public int m_OutColor = 0x80050505;
	
	public int m_BackColor = 0xff2e2e2e;
	
	public int m_PassedColor = 0xff5a5a5a;
	
	public int m_AvailableColor = 0xff2e2e2e;
	
	public int m_HandleColor = 0xffb5b5b5;
	
	/**
	 * Sizes are in the units passed to Screen.ddpX and Screen.ddpY; m_HandleHeight is both the
	 * handle height and, scaled, the basis of the measured height.
	 */
	public int m_Width = 12;
	
	public int m_HandleHeight = 22;

	public int m_GutterX = 15;

	public int m_GutterY = 15;

	protected Paint m_OutPaint = null;
	
	protected Paint m_BackPaint = null;

	protected Paint m_PassedPaint = null;
	
	protected Paint m_AvailablePaint = null;
	
	protected Paint m_HandlePaint = null;

	/**
	 * Calls come in the order start, any number of slides, then either end or cancel.
	 */
	public interface Listener
	{
		public void volumeControlDidStartSliding(VolumeControl control);
		public void volumeControlDidEndSliding(VolumeControl control);
		public void volumeControlDidCancelSliding(VolumeControl control);
		public void volumeControlDidSlide(VolumeControl control);
	};
	
	public Listener m_Listener = null;

	/**
	 * Конструктор.
	 * 
	 * @param context
	 */
	public VolumeControl(Context context)
	{
		super(context);
	}

	/**
	 * Создание кистей, если их ещё нет.
	 */
	public void create()
	{
		// Paints are built on the first draw and reused after that.
		if (m_OutPaint == null)
		{
			m_OutPaint = new Paint();
			m_OutPaint.setColor(m_OutColor);
		}
		
		if (m_BackPaint == null)
		{
			m_BackPaint = new Paint();
			m_BackPaint.setColor(m_BackColor);
		}
		
		if (m_PassedPaint == null)
		{
			m_PassedPaint = new Paint();
			m_PassedPaint.setColor(m_PassedColor);
		}
		
		if (m_AvailablePaint == null)
		{
			m_AvailablePaint = new Paint();
			m_AvailablePaint.setColor(m_AvailableColor);
		}
		
		if (m_HandlePaint == null)
		{
			m_HandlePaint = new Paint();
			m_HandlePaint.setColor(m_HandleColor);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int  widthMeasureSpec, int heightMeasureSpec)
	{
		// Ignores the parent's measure specs. On a phone with the defaults the height is
		// ddpY(round(22 * 7.5 + 15 * 2)) = ddpY(195) and the width is ddpX(12 + 15 * 2) =
		// ddpX(42); on a tablet the height is ddpY(250).
		float koef = (Screen.isTablet() ? 10.0f : 7.5f);
		setMeasuredDimension(Screen.ddpX(m_Width + m_GutterX * 2), Screen.ddpY(Math.round(m_HandleHeight * koef + m_GutterY * 2)));
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Ensures the paints exist before either branch uses them.
		create();
		
		if (m_Enabled)
		{
			drawEnabled(canvas);
		}
		else
		{
			drawDisabled(canvas);
		}
	}

	/**
	 * @param canvas
	 */
	protected void drawEnabled(Canvas canvas)
	{
		// размеры
		float ww = getWidth();
		float hh = getHeight();
		
		RectF rc = new RectF(0, 0, ww, hh);
		
		// внутренний прямоугольник
		float x = Math.max(ww - Screen.ddpX(m_GutterX) * 2, 0);
		// Insets the view by one gutter on each side; the clamp means a view smaller than both
		// gutters gives an empty inner rectangle centred in it.
		x = (ww - x) / 2;
		float y = Math.max(hh - Screen.ddpX(m_GutterY) * 2, 0);
		y = (hh - y) / 2;
		float w = Math.max(ww - Screen.ddpX(m_GutterX) * 2, 0);
		float h = Math.max(hh - Screen.ddpX(m_GutterY) * 2, 0);
		
		RectF vol = new RectF(x, y, x + w, y + h);
		
		// высота ручки
		float radius = Screen.ddpY(m_HandleHeight);
		// The track is the inner height minus the handle, so the handle fits at both ends. With an
		// inner height of 200 and a handle of 20 the track is 180: a value of 0.5 gives a passed
		// band of 90 at the bottom and the handle 20 above it, an available of 0.8 gives a band of
		// 180 * 0.3 = 54 above the handle, and the remaining 36 at the top is background.
		h = Math.max(h - radius, 0);
		
		// прошло
		float val = (m_Sliding ? m_SlidingValue : m_Value);
		val = Math.max(Math.min(val, 1), 0);
		float passedHeight = h * val;
		RectF passed = new RectF(vol.left, vol.bottom - passedHeight, vol.right, vol.bottom);
		
		// ручка
		y = vol.bottom - (h * val) - radius;
		RectF handle = new RectF(vol.left, y, vol.right, y + radius);
		
		// доступно
		float available = Math.max(Math.min(m_Available, 1), 0);
		float availableHeight = h * Math.max(available - val, 0);
		y = handle.top - availableHeight;
		RectF avail = new RectF(vol.left, y, vol.right, y + availableHeight);
		
		// не доступно
		float unavailableHeight = Math.max(h - passedHeight - availableHeight, 0);
		y = vol.top;
		RectF unavail = new RectF(vol.left, y, vol.right, y + unavailableHeight);

		// обрезка по внутреннему прямоугольнику
		passed.intersect(vol);
		// Clips the two outer bands to the inner rectangle.
		unavail.intersect(vol);

		// контур
		if (0 < rc.height())
		{
			canvas.drawRect(rc, m_OutPaint);
		}
		
		// прошло
		if (0 < passed.height())
		{
			canvas.drawRect(passed, m_PassedPaint);
		}

		// доступно
		if (0 < avail.height())
		{
			canvas.drawRect(avail, m_AvailablePaint);
		}

		// не доступно
		if (0 < unavail.height())
		{
			canvas.drawRect(unavail, m_BackPaint);
		}

		// ручка
		if (0 < handle.height())
		{
			// The handle is drawn last, so it sits over the bands.
			canvas.drawRect(handle, m_HandlePaint);
		}
	}

	/**
	 * @param canvas
	 */
	protected void drawDisabled(Canvas canvas)
	{
		// размеры
		int width = getWidth();
		// The disabled state shows only the outline and a plain inner background, with no handle
		// or bands.
		int height = getHeight();
		
		RectF rc = new RectF(0, 0, width, height);
		
		// внутренний прямоугольник
		float x = Math.max(width - Screen.ddpX(m_GutterX) * 2, 0);
		x = (width - x) / 2;
		float y = Math.max(height - Screen.ddpX(m_GutterY) * 2, 0);
		y = (height - y) / 2;
		float w = Math.max(width - Screen.ddpX(m_GutterX) * 2, 0);
		float h = Math.max(height - Screen.ddpX(m_GutterY) * 2, 0);
		
		RectF vol = new RectF(x, y, x + w, y + h);

		// контур
		if (0 < rc.height())
		{
			canvas.drawRect(rc, m_OutPaint);
		}
		
		// фон
		if (0 < vol.height())
		{
			canvas.drawRect(vol, m_BackPaint);
		}
	}
	
	/**
	 * @return the listener
	 */
	public Listener getListener()
	{
		return m_Listener;
	}

	/**
	 * @param listener the listener to set
	 */
	public void setListener(Listener listener)
	{
		m_Listener = listener;
	}
	
	/**
	 * @return the available
	 */
	public float getAvailable()
	{
		return m_Available;
	}

	/**
	 * @param available the available to set
	 */
	public void setAvailable(float available)
	{
		// No clamping here, since drawEnabled clamps; a current m_Value above the new limit is
		// left as it is and only redrawn.
		if (m_Available != available)
		{
			m_Available = available;
			invalidate();
		}
	}

	/**
	 * @return the value
	 */
	public float getValue()
	{
		return m_Value;
	}

	/**
	 * @param value
	 *        the value to set
	 */
	public void setValue(float value)
	{
		// Clamps to [0, 1] but, unlike values that come from a drag, is not capped by m_Available.
		value = Math.min(Math.max(value, 0), 1);
		if (m_Value != value)
		{
			m_Value = value;
			invalidate();
		}
	}
	
	/**
	 * @return the slidingValue
	 */
	public float getSlidingValue()
	{
		return m_SlidingValue;
	}

	/**
	 * @return the enabled
	 */
	public boolean getEnabled()
	{
		return m_Enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		if (m_Enabled != enabled)
		{
			// The cancel runs before m_Enabled changes, because onTounchCancel does nothing once
			// the control is disabled, and the drag would otherwise stay open with no callback.
			if (m_Sliding && !enabled)
			{
				onTounchCancel();
			}
			m_Enabled = enabled;
			invalidate();
		}
	}

	/**
	 * @return the slidingEnabled
	 */
	public boolean getSlidingEnabled()
	{
		return m_SlidingEnabled;
	}

	/**
	 * @param slidingEnabled the slidingEnabled to set
	 */
	public void setSlidingEnabled(boolean slidingEnabled)
	{
		if (m_SlidingEnabled != slidingEnabled)
		{
			// Same order as in setEnabled: the cancel must run while sliding is still allowed.
			if (m_Sliding && !slidingEnabled)
			{
				onTounchCancel();
			}
			m_SlidingEnabled = slidingEnabled;
		}
	}

	/**
	 * @return the sliding
	 */
	public boolean isSliding()
	{
		return m_Sliding;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		Log.d("VolumeControl", "onTouchEvent: " + event.getAction());
		
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN: onTounchBegan(event);
				break;
			case MotionEvent.ACTION_MOVE: onTounchMove(event);
				break;
			case MotionEvent.ACTION_UP: onTounchUp(event);
				break;
			case MotionEvent.ACTION_CANCEL: onTounchCancel();
				break;
			default:
				break;
		}
		// Returning true for every event keeps the following move and up events coming to this
		// view, even when the down was rejected.
		return true;
	}

	/**
	 * @param event
	 */
	protected void onTounchBegan(MotionEvent event)
	{
		if (m_Enabled && m_SlidingEnabled && !m_Sliding)
		{
			// проверка на вхождение в прицел
			float x = event.getX();
			float y = event.getY();
			// A down outside the view bounds does not start a drag.
			if (0 <= x && x < getWidth() && 0 <= y && y < getHeight())
			{
				m_Sliding = true;
				// The first touched position becomes the sliding value at once, and the redraw
				// covers the strip between it and the stored value.
				m_SlidingValue = eventValue(event);

				// перерисовка
				invalidate(m_Value, m_SlidingValue);
				
				// событие
				if (m_Listener != null)
				{
					m_Listener.volumeControlDidStartSliding(this);
				}
			}
		}
	}

	/**
	 * @param event
	 */
	protected void onTounchMove(MotionEvent event)
	{
		if (m_Enabled && m_SlidingEnabled && m_Sliding)
		{
			float oldValue = m_SlidingValue;
			m_SlidingValue = eventValue(event);

			// перерисовка
			invalidate(oldValue, m_SlidingValue);
			
			// событие
			if (m_Listener != null)
			{
				m_Listener.volumeControlDidSlide(this);
			}
		}
	}

	/**
	 * @param event
	 */
	protected void onTounchUp(MotionEvent event)
	{
		if (m_Enabled && m_SlidingEnabled && m_Sliding)
		{
			m_Sliding = false;
			float fromValue = m_SlidingValue;
			// Commits the final finger position, capped by m_Available, into m_Value before the
			// listener runs, so getValue and getSlidingValue both return it inside
			// volumeControlDidEndSliding.
			m_Value = m_SlidingValue = eventValue(event);
			float toValue = m_Value;

			if (m_Listener != null)
			{
				m_Listener.volumeControlDidEndSliding(this);
			}
			
			// Cleared only after the callback has run.
			m_SlidingValue = 0;
			
			// перерисовка
			invalidate(fromValue, toValue);
		}
	}

	/**
	 * Отмена перетаскивания.
	 */
	protected void onTounchCancel()
	{
		if (m_Enabled && m_SlidingEnabled && m_Sliding)
		{
			m_Sliding = false;
			float fromValue = m_SlidingValue;
			// m_SlidingValue is cleared before the listener runs, and m_Value keeps the value it
			// had before the drag.
			m_SlidingValue = 0;

			if (m_Listener != null)
			{
				m_Listener.volumeControlDidCancelSliding(this);
			}
			
			// перерисовка
			invalidate(fromValue, m_Value);
		}
	}
	
	/**
	 * @param event
	 */
	protected float eventValue(MotionEvent event)
	{
		// размеры
		int height = getHeight();
		// The gutter is scaled with ddpX here, as in drawEnabled, so the touch geometry matches
		// what is drawn.
		float inner = Math.max(height - Screen.ddpX(m_GutterY) * 2, 0);
		float radius = Screen.ddpY(m_HandleHeight);
		float track = Math.max(inner - radius, 0);
		// top is the inner top plus half the handle, so a touch there gives 1. With a height of
		// 230, a gutter of 15 and a handle of 20 after scaling, inner is 200, track is 180 and top
		// is 25; a touch at y 115 gives (115 - 25) / 180 = 0.5, which flips to 0.5, and a touch at
		// y 25 gives 1.
		float top = (height - inner) / 2 + radius / 2;
		
		float y = event.getY();
		
		// ограничение
		y = Math.max(Math.min(y, height), 0);
		
		// вычесление значения
		float value = (0 < track ? (y - top) / track : 0);
		// y is mapped over the travel of the handle's centre on the inner track, so the handle
		// stays under the finger.
		value = Math.max(Math.min(value, 1), 0);
		
		// преобразовать
		value = (float)(1 - value);
		
		// проверка
		if (0 < m_Available)
		{
			// With m_Available 0.6 a value of 0.75 becomes 0.6. A zero or negative m_Available caps
			// nothing.
			value = Math.min(value, m_Available);
		}
		
		return value;
	}

	/**
	 * 
	 * @param oldValue
	 * @param newValue
	 */
	protected void invalidate(float oldValue, float newValue)
	{
		// размеры
		float ww = getWidth();
		float hh = getHeight();
		
		// внутренний прямоугольник
		float x = Math.max(ww - Screen.ddpX(m_GutterX) * 2, 0);
		x = (ww - x) / 2;
		float y = Math.max(hh - Screen.ddpX(m_GutterY) * 2, 0);
		y = (hh - y) / 2;
		float w = Math.max(ww - Screen.ddpX(m_GutterX) * 2, 0);
		float h = Math.max(hh - Screen.ddpX(m_GutterY) * 2, 0);
		
		// высота ручки
		float radius = Screen.ddpY(m_HandleHeight);
		h = Math.max(h - radius, 0);

		// нужно перерисовать
		float oy = Math.max(Math.min(1 - oldValue, 1), 0);
		float ny = Math.max(Math.min(1 - newValue, 1), 0);
		// oy and ny place each handle's top below the start of the track as a fraction of it; the
		// area to redraw runs from the top of the view down to the lower of the two handles.
		float mny = Math.min(oy, ny);
		float rbot = mny * h;
		float mxy = Math.max(oy, ny);
		float rtop = mxy * h; 
		float rh = Math.max(rtop - rbot, 0);
		rbot = y + rbot;

		y = 0; // от верхнего края
		// The bottom is the lower handle's top plus its height and a margin of 5, so both handle
		// positions and everything above them are redrawn; x spans only the inner rectangle.
		rbot = (int)(rbot + rh + radius + 5); // добавить поправку
		
		invalidate((int)x, (int)y, (int)(x + w), (int)(rbot));
	}
}
