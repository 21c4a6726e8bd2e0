package com.galdemex.sherbet.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

/**
 * A single-line title centred in the control, with an optional text gradient, underline and small
 * progress spinner drawn over it. Each instance can also carry an arbitrary data object.
 */
public class TextButtonControl extends ViewGroup
{
	/**
	 * Отец.
	 */
	protected ViewGroup m_ParentView = null;

	/**
	 * Надпись.
	 */
	protected TextView m_TitleView = null;
	
	/**
	 * Бегунок.
	 */
	protected ProgressBar m_ProgressView = null;
	
	/**
	 * Регистрируемое слово.
	 */
	protected String m_Title = "";

	/**
	 * Цвета градиента регистрируемого слова.
	 */
	protected int[] m_TitleGradientColors = null;
	
	/**
	 * Подчеркивание регистрируемого слова.
	 */
	protected boolean m_TitleUnderline = false;
	
	/**
	 * Минимальная шерина.
	 */
	protected int m_MinWidth = 0;

	/**
	 * Минимальная хайта.
	 */
	protected int m_MinHeight = 0;

	/**
	 * Данные, хранимые кнопкой.
	 */
	protected Object m_Data = null;

	/**
	 * Конструктор.
	 * 
	 * @param context
	 */
	public TextButtonControl(Context context)
	{
		super(context);
		addView(m_TitleView = new TextView(context));
	}
	
	/**
	 * Конструктор.
	 * 
	 * @param context
	 * @param title
	 * @param size
	 * @param color
	 * @param style
	 */
	public TextButtonControl(Context context, CharSequence title, int size, int color, int style)
	{
		super(context);
		addView(m_TitleView = new TextView(context));
		initTitle(title, size, color, style);
	}

	/**
	 * Конструктор.
	 * 
	 * @param parentView
	 */
	public TextButtonControl(ViewGroup parentView)
	{
		super(parentView.getContext());
		addView(m_TitleView = new TextView(parentView.getContext()));
		setParentView(parentView);
		// Constructors that take a parent add this control to it as their last step, after the
		// title is set up. They also keep the parent for the gradient layer.
		parentView.addView(this);
	}

	/**
	 * Конструктор.
	 * 
	 * @param parentView
	 * @param title
	 * @param size
	 * @param color
	 */
	public TextButtonControl(ViewGroup parentView, CharSequence title, int size, int color)
	{
		super(parentView.getContext());
		addView(m_TitleView = new TextView(parentView.getContext()));
		initTitle(title, size, color);
		setParentView(parentView);
		parentView.addView(this);
	}
	
	/**
	 * Конструктор.
	 * 
	 * @param parentView
	 * @param title
	 * @param size
	 * @param color
	 * @param style
	 */
	public TextButtonControl(ViewGroup parentView, CharSequence title, int size, int color, int style)
	{
		super(parentView.getContext());
		addView(m_TitleView = new TextView(parentView.getContext()));
		initTitle(title, size, color, style);
		setParentView(parentView);
		parentView.addView(this);
	}
	
	/**
	 * Конструктор.
	 * 
	 * @param parentView
	 * @param title
	 * @param size
	 * @param color
	 * @param style
	 * @param doUnderline
	 */
	public TextButtonControl(ViewGroup parentView, CharSequence title, int size, int color, int style, boolean doUnderline)
	{
		super(parentView.getContext());

		TextView titleView = new TextView(parentView.getContext());
		// When doUnderline is set, this sets the paint's underline flag for the whole title, apart
		// from m_TitleUnderline and its span.
		if (doUnderline)
			titleView.setPaintFlags(titleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		addView(m_TitleView = titleView);

		initTitle(title, size, color, style);
		setParentView(parentView);
		parentView.addView(this);
	}
	
	/**
	 * Инициилизация надписи.
	 * 
	 * @param title
	 * @param size
	 * @param color
	 */
	public void initTitle(CharSequence title, int size, int color)
	{
		initTitle(size, color, Font.Style.Regular);
		m_TitleView.setText(m_Title = title.toString());
		// An unspecified-size measure gives the title its natural size now, before any layout
		// pass.
		m_TitleView.measure(0, 0); // нужно
	}
	
	/**
	 * Инициилизация надписи.
	 * 
	 * @param title
	 * @param size
	 * @param color
	 * @param style
	 */
	public void initTitle(CharSequence title, int size, int color, int style)
	{
		initTitle(size, color, style);
		m_TitleView.setText(m_Title = title.toString());
		m_TitleView.measure(0, 0); // нужно
	}
	
	/**
	 * Инициилизация надписи.
	 * 
	 * @param size
	 * @param color
	 * @param style
	 */
	public void initTitle(int size, int color, int style)
	{
		m_TitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Screen.ddpY(size));
		Utils.setLabelFontStyle(m_TitleView, style);
		m_TitleView.setTextColor(color);
		m_TitleView.setSingleLine();
		m_TitleView.setEllipsize(TextUtils.TruncateAt.END);
		m_TitleView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		m_TitleView.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * Установка цвета надписи.
	 * 
	 * @param color
	 */
	public void setTitleColor(int color)
	{
		m_TitleView.setTextColor(color);
	}
	
	/**
	 * @return the titleGradientColors
	 */
	public int[] getTitleGradientColors()
	{
		return m_TitleGradientColors;
	}

	/**
	 * @param titleGradientColors the titleGradientColors to set
	 */
	public void setTitleGradientColors(int[] titleGradientColors)
	{
		m_TitleGradientColors = titleGradientColors;
		updateTitleGradient();
	}

	/**
	 * Установка внутреннего шага для надписи.
	 * 
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public void setTitlePadding(int left, int top, int right, int bottom)
	{
		m_TitleView.setPadding(left, top, right, bottom);
	}
	
	/**
	 * @return the parentView
	 */
	public ViewGroup getParentView()
	{
		return m_ParentView;
	}

	/**
	 * @param parentView the parentView to set
	 */
	public void setParentView(ViewGroup parentView)
	{
		m_ParentView = parentView;
		updateTitleGradientLayer();
	}

	/**
	 * @return the title
	 */
	public CharSequence getTitle()
	{
		return m_Title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(CharSequence title)
	{
		String newTitle = (title != null ? title.toString() : "");
		// This compares characters with what the view shows, so an unchanged title skips the text
		// reset, measuring and gradient rebuild. Null becomes the empty string.
		if (!newTitle.contentEquals(m_TitleView.getText()))
		{
			m_TitleView.setText(m_Title = newTitle);
			updateTitleUnderline();
			// Measuring at unspecified size gives the new text its natural width. Keep this
			// between the text change and updateTitleGradient, which reads that width.
			m_TitleView.measure(0, 0); // нужно
			updateTitleGradient();
		}
	}

	/**
	 * @return the titleUnderline
	 */
	public boolean getTitleUnderline()
	{
		return m_TitleUnderline;
	}

	/**
	 * @param titleUnderline the titleUnderline to set
	 */
	public void setTitleUnderline(boolean titleUnderline)
	{
		if (m_TitleUnderline != titleUnderline)
		{
			m_TitleUnderline = titleUnderline;
			updateTitleUnderline();
			m_TitleView.measure(0, 0); // нужно
			updateTitleGradient();
		}
	}

	/**
	 * @return the titlePaint
	 */
	public Paint getTitlePaint()
	{
		return m_TitleView.getPaint();
	}
	
	/**
	 * Обновление градиента надписи.
	 */
	public void updateTitleGradient()
	{
		// отрисовка градиента
		if (m_TitleGradientColors != null)
		{
			// The gradient runs from x 0 to the title's measured width, so the title must be
			// measured before this call. The positions array holds two stops, so the colour array
			// must hold exactly two colours or LinearGradient throws.
			Shader textShader = new LinearGradient(0, 0, m_TitleView.getMeasuredWidth(), 0, m_TitleGradientColors, new float[] { 0, 1 }, Shader.TileMode.CLAMP);
			m_TitleView.getPaint().setShader(textShader);
		}
		else if (m_TitleView.getPaint().getShader() != null)
		{
			m_TitleView.getPaint().setShader(null);
		}
		
		// This runs on every gradient update, so a parent attached before the gradient existed is
		// switched to a software layer now.
		updateTitleGradientLayer();
	}

	/**
	 * Обновление подчеркивания надписи.
	 */
	public void updateTitleUnderline()
	{
		// отрисовка подчерка
		if (m_TitleUnderline == true)
		{
			// The span always covers the whole of m_Title. An empty title gives a zero-length
			// span.
			SpannableString content = new SpannableString(m_Title);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			m_TitleView.setText(content);
		}
		else
		{
			m_TitleView.setText(m_Title);
		}
	}

	/**
	 * Обновление слоя отца для градиента.
	 */
	public void updateTitleGradientLayer()
	{
		updateTitleGradientLayer(m_ParentView);
	}
	
	/**
	 * @param parentView
	 */
	@SuppressLint("NewApi")
	public void updateTitleGradientLayer(ViewGroup parentView)
	{
		// градиент рисуется только в программном слое
		if (Build.VERSION_CODES.HONEYCOMB <= android.os.Build.VERSION.SDK_INT)   
		{
			if (parentView != null && m_TitleView.getPaint().getShader() != null)
			{
				// The parent is switched only while the title's paint has a shader. Nothing here
				// sets the layer back.
				parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, m_TitleView.getPaint());
			}
		}
	}
	
	/**
	 * @return Данные, хранимые кнопкой.
	 */
	public Object getData()
	{
		return m_Data;
	}

	/**
	 * @param data Данные, хранимые кнопкой.
	 */
	public void setData(Object data)
	{
		m_Data = data;
	}

	/**
	 * @return the minWidth
	 */
	public int getMinWidth()
	{
		return m_MinWidth;
	}

	/**
	 * @param minWidth the minWidth to set
	 */
	public void setMinWidth(int minWidth)
	{
		m_MinWidth = minWidth;
	}

	/**
	 * @return the minHeight
	 */
	public int getMinHeight()
	{
		return m_MinHeight;
	}

	/**
	 * @param minHeight the minHeight to set
	 */
	public void setMinHeight(int minHeight)
	{
		m_MinHeight = minHeight;
	}

	/**
	 * @param minWidth
	 * @param minHeight
	 */
	public void setMinSize(int minWidth, int minHeight)
	{
		m_MinWidth = minWidth;
		m_MinHeight = minHeight;
	}
	
	/**
	 * @return true когда есть бегунок.
	 */
	public boolean hasProgress()
	{
		return (m_ProgressView != null);
	}

	/**
	 * Вкыл или выкл бегунок.
	 */
	public void setProgress(boolean enable)
	{
		if (enable && m_ProgressView == null)
		{
			m_ProgressView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
			addView(m_ProgressView);
			// This keeps the spinner drawn above the title.
			m_ProgressView.bringToFront(); // поверх других
			m_ProgressView.setVisibility(View.VISIBLE);
			// This places the new bar at once from the current size. Before the first layout that
			// size is zero, and onLayout places the bar again.
			doLayout();
		}
		else if (!enable && m_ProgressView != null)
		{
			removeView(m_ProgressView);
			m_ProgressView = null;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int  widthMeasureSpec, int heightMeasureSpec)
	{
		// измерение надписи
		m_TitleView.measure(widthMeasureSpec, heightMeasureSpec);

		// размер
		int w = Math.max(getPaddingLeft() + m_TitleView.getMeasuredWidth() + getPaddingRight(), m_MinWidth);
		// For example, paddings of 4 and 4 around a 100-pixel title give width 108, or 120 with
		// m_MinWidth 120. Minimum sizes take effect only at the next measure, since their setters
		// request none.
		int h = Math.max(getPaddingTop() + m_TitleView.getMeasuredHeight() + getPaddingBottom(), m_MinHeight);

		// установка размера
		setMeasuredDimension(w, h);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// размеры
		int ww = (r - l);
		int hh = (b - t);
		doLayout(ww, hh);
	}

	/**
	 * Размещение по текущим размерам.
	 */
	protected void doLayout()
	{
		// размеры
		int ww = getWidth();
		int hh = getHeight();
		doLayout(ww, hh);
	}

	/**
	 * @param ww
	 * @param hh
	 */
	protected void doLayout(int ww, int hh)
	{
		// измерение
		m_TitleView.measure(0, 0);

		// The title is measured at unspecified size, so it keeps its natural size here rather than
		// the size given to onMeasure.
		int w = m_TitleView.getMeasuredWidth();
		int h = m_TitleView.getMeasuredHeight();

		// позиция
		int x = getPaddingLeft() + (ww - (getPaddingLeft() + w + getPaddingRight())) / 2;
		// This centres the title inside the padded box. With ww 200, left padding 20, right
		// padding 0 and a 100-pixel title, x = 20 + 80 / 2 = 60, so the title spans 60 to 160
		// around the box centre 110.
		int y = getPaddingTop() + (hh - (getPaddingTop() + h + getPaddingBottom())) / 2;

		// установка позиции
		m_TitleView.layout(x, y, x + w, y + h);
		
		if (m_ProgressView != null)
		{
			// измерение
			m_ProgressView.measure(0, 0);

			w = m_ProgressView.getMeasuredWidth();
			h = m_ProgressView.getMeasuredHeight();

			// позиция
			x = getPaddingLeft() + (ww - (getPaddingLeft() + w + getPaddingRight())) / 2;
			// The progress bar is centred by the same rule, so it sits over the title.
			y = getPaddingTop() + (hh - (getPaddingTop() + h + getPaddingBottom())) / 2;

			// установка позиции
			m_ProgressView.layout(x, y, x + w, y + h);
		}
	}
}
