/*
 * A ListView of the payment types held by the SherbetData singleton, with a title header and a
 * footer that shows the account URL and Confirm and Cancel buttons. Tapping a row only changes the
 * locally held m_SelectedType and redraws the rows. Confirm writes that choice back to SherbetData
 * when it differs from the current type, then reports cancelled=false to the Listener; Cancel
 * reports true. While the view is attached, a SherbetData listener refreshes the adapter, and
 * onMeasure works out a wrap-content height from the header, the rows and the footer.
 */
package com.galdemex.sherbet.ui.shared;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.PaymentType;
import com.galdemex.sherbet.data.PaymentTypes;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.controls.GridLayout;
import com.galdemex.sherbet.ui.controls.MultilineLinearLayout;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class SelectMethodOfPayment extends ListView
{
	/**
	 * Fixed height of every payment row; onMeasure also uses it to estimate the height of the
	 * whole list.
	 */
	protected static final int m_ContentHeight = Screen.ddpY(Screen.isTablet() ? 60 : 50);
	protected static final int m_GutterX       = Screen.ddpX(10);
	protected int m_TitleTextFontSize     = Screen.isTablet() ? 30 : 26;
	protected int m_TitleTextFontStyle    = Typeface.BOLD | 4;
	protected int m_ItemTextSmallFontSize = Screen.isTablet() ? 16 : 14;
	protected int m_ItemTextFontSize      = Screen.isTablet() ? 20 : 18;
	protected int m_ItemTextFontStyle     = Typeface.BOLD | 2;
	protected int m_ItemNormalTextColor   = 0xFF8A8A8A;
	protected int m_ItemSelectedTextColor = 0xFFEDEDED;
	protected int m_ItemNormalBackColor   = 0xFF353535;
	protected int m_ItemSelectedBackColor = 0xFF787878;
	
	private Adapter m_Adapter = null;
	View m_Header = null;
	LinearLayout m_Footer = null;
	
	/**
	 * Type of the highlighted row, compared case-insensitively in getView; empty when SherbetData
	 * has no current payment type.
	 */
	private String m_SelectedType = ""; 

	/**
	 * Its default callback does nothing; cancelled is true from Cancel and false from Confirm, and
	 * anything the callback throws is swallowed by DoConfirm and DoCancel.
	 */
	public static class Listener
	{
		public void onCompeted(boolean cancelled)
		{
		}
	};
	
	Listener m_Listener = null;

	public SelectMethodOfPayment(Context context)
	{
		super(context);
		m_Listener = null;
		init(context);
	}

	public SelectMethodOfPayment(Context context, Listener listener)
	{
		super(context);
		m_Listener = listener;
		init(context);
	}

	/**
	 * Registered only between onAttachedToWindow and onDetachedFromWindow, so updates that arrive
	 * while the view is detached are not applied.
	 */
	private SherbetData.Listener listener = new SherbetData.Listener()
	{
		@Override
		public void onPaymentTypesUpdated()
		{
			m_Adapter.setPaymentTypes(SherbetData.getInstance().getPaymentTypes());
		}
	};
	
	private class Adapter extends BaseAdapter
	{
		PaymentTypes m_PaymentTypes = new PaymentTypes();
		
		public PaymentTypes getPaymentTypes()
		{
			return m_PaymentTypes;
		}
		
		/**
		 * Rebuilds the adapter's own list in place, in input order: an entry whose type is
		 * "samsung" in any case is kept only when SherbetData allows it, and every other entry is
		 * kept.
		 */
		public void setPaymentTypes(PaymentTypes paymentTypes)
		{
			boolean allowSamsungMop = SherbetData.getInstance().getAllowSamsungMOP();
			m_PaymentTypes.clear();
			
			for (PaymentType option : paymentTypes)
				if (option.type().compareToIgnoreCase("samsung") == 0)
				{
					if (allowSamsungMop)
						m_PaymentTypes.add(option);
				}
				else
					m_PaymentTypes.add(option);
				
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return m_PaymentTypes.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Callers read rows through getPaymentTypes() instead of this method.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Log.d("Sherbet", "SelectMethodOfPayment.getView "  + position);
			
			// The cast holds because this adapter only ever creates Item rows, so any recycled
			// view is one of them.
			Item item = convertView == null ? new Item(getContext()) : (Item) convertView;
			PaymentType option = m_PaymentTypes.get(position);
			item.init(option.displayText(), option.type().compareToIgnoreCase(m_SelectedType) == 0);
			return item;
		}
	}
	
	private class Item extends ViewGroup
	{
		private TextView m_Text;
		private ImageView m_Icon;
		
		public Item(Context context)
		{
			super(context);
			
			m_Text = Utils.createLabel(this, "", m_ItemTextFontSize, m_ItemNormalTextColor, m_ItemTextFontStyle);

			m_Icon = new ImageView(context);
			addView(m_Icon);
			// The checkmark is loaded once per row and shown or hidden by init().
			m_Icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.checkmark_icon_checked));
		}
	
		public void init(String title, boolean selected)
		{
			m_Text.setTextColor(selected ? m_ItemSelectedTextColor : m_ItemNormalTextColor);
			m_Text.setText(title);
			m_Icon.setVisibility(selected ? VISIBLE : GONE);
			setBackgroundColor(selected ? m_ItemSelectedBackColor : m_ItemNormalBackColor);
		}
		
		/**
		 * Children are measured unconstrained. Height is always m_ContentHeight; width is the
		 * exact spec size, or else icon plus text plus two gutters, for example 24 + 120 + 2*10 =
		 * 164.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			m_Text.measure(0, 0);
			m_Icon.measure(0, 0);

			if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
				setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), m_ContentHeight);
			else
				setMeasuredDimension(m_Icon.getMeasuredWidth() + m_Text.getMeasuredWidth() + 2 * m_GutterX, m_ContentHeight);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			// Children are placed when the bounds change or when the text's measured size differs
			// from its laid-out size.
			if (!changed && m_Text.getWidth() == m_Text.getMeasuredWidth() && m_Text.getHeight() == m_Text.getMeasuredHeight())
				return;
			
			// Text sits one gutter from the left and the icon one gutter from the right edge, both
			// centred over the full row height.
			PositionView(m_Text, m_GutterX, 0, b - t);
			PositionView(m_Icon, r - l - m_Icon.getMeasuredWidth() - m_GutterX, 0, b - t);
		}
	}

	/**
	 * Centres the view vertically within height, starting at y; a 20 px view in a 50 px row lands
	 * 15 px down, and an odd remainder rounds down.
	 */
	private static void PositionView(View view, int x, int y, int height)
	{
		y += (height - view.getMeasuredHeight()) / 2; 
		view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
	}
	
	private void init(Context context)
	{
		setBackgroundColor(0xFF1E1E1E);
		// The selection is read before the adapter is filled, so the first rows drawn already show
		// the highlight.
		PaymentType selectedOption = SherbetData.getInstance().getPaymentType();
		m_SelectedType = selectedOption == null ? "" : selectedOption.type();

		setDivider(null);
		setDividerHeight(0);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		m_Adapter = new Adapter();
		m_Adapter.setPaymentTypes(SherbetData.getInstance().getPaymentTypes());

		m_Header = Utils.createLabel(context, "Change Payment Method", m_TitleTextFontSize, m_ItemSelectedTextColor, m_TitleTextFontStyle, true);
		m_Header.setPadding(0, 0, 0, Screen.ddpY(32));

		m_Footer = new LinearLayout(context);
		m_Footer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		m_Footer.setOrientation(LinearLayout.VERTICAL);
		TextView label = Utils.createLabel(m_Footer, "To update your payment method, please visit", m_ItemTextFontSize, m_ItemNormalTextColor, m_ItemTextFontStyle, false);
		label.setPadding(0, Screen.ddpY(32), 0, Screen.ddpY(10));
		label = Utils.createLabel(m_Footer, SherbetData.getInstance().getAccountDisplayUrl(), m_ItemTextFontSize, m_ItemSelectedTextColor, m_ItemTextFontStyle, false);
		label.setPadding(0, 0, 0, Screen.ddpY(32));
		ViewGroup container;
		
		// Tablets lay the buttons out in a MultilineLinearLayout, other devices in a GridLayout.
		if (Screen.isTablet())
			container = new MultilineLinearLayout(m_Footer, Screen.ddpX(10), Screen.ddpY(10));
		else
			container = new GridLayout(m_Footer, 2, Screen.ddpX(10), Screen.ddpY(10));

		// h and v are the button padding; both are scaled with ddpX.
		int h = Screen.ddpX(Screen.isTablet() ? 25 : 15);
		int v = Screen.ddpX(5);
		
		TextButtonControl control = new TextButtonControl(container, "Confirm", m_ItemTextFontSize, m_ItemNormalTextColor, m_TitleTextFontStyle);
		control.setBackgroundColor(m_ItemNormalBackColor);
		control.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DoConfirm();
			}
		});
		
		control.setPadding(h, v, h, v);
		control.setMinSize(42, 32);
		control.setTitleGradientColors(Utils.vodGradientColors());

		control = new TextButtonControl(container, "Cancel", m_ItemTextFontSize, m_ItemNormalTextColor, m_TitleTextFontStyle);
		control.setBackgroundColor(m_ItemNormalBackColor);
		control.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DoCancel();
			}
		});
		
		control.setPadding(h, v, h, v);
		control.setMinSize(42, 32);

		// The header and footer are added as not selectable, so they raise no item clicks. They
		// are added before setAdapter, which older ListView versions require.
		addHeaderView(m_Header, null, false);
		addFooterView(m_Footer, null, false);
		
		setAdapter(m_Adapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position 0 is the header view
				if (position > 0)
				{
					// One header sits before the rows, so list position 1 is adapter row 0.
					PaymentType option = m_Adapter.getPaymentTypes().get(position - 1); 
					m_SelectedType = option.type();
					m_Adapter.notifyDataSetChanged();
				}
				
				Log.d("Sherbet", "RemotePlayersPanel.onItemClick "  + position);
			}
		});
	}

	/**
	 * This check is case-sensitive, unlike the highlight test in getView, so a type that differs
	 * only in case is still written back.
	 */
	protected void DoConfirm()
	{
		PaymentType option = SherbetData.getInstance().getPaymentType();
		String currentType = option == null ? "" : option.type();
		if (!currentType.equals(m_SelectedType))
			SherbetData.getInstance().setSelectedPaymentType(m_SelectedType);
		
		// A callback that throws is ignored, so the exception does not escape the click handler.
		try
		{
			if (m_Listener != null)
				m_Listener.onCompeted(false);
		}
		catch (Exception e)
		{
		}
	}

	protected void DoCancel()
	{
		try
		{
			if (m_Listener != null)
				m_Listener.onCompeted(true);
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		SherbetData.getInstance().addListener(listener);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		SherbetData.getInstance().removeListener(listener);
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = getMeasuredHeight();
		
		// When the height is not EXACTLY, the ListView's own height is replaced. For example, an
		// 80 px header, 3 rows of 50, a 10 px gutter, a 120 px footer and no padding give 360,
		// which an AT_MOST limit of 300 clamps to 300.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
		{
			// The header and footer are measured with this list's own specs, so their measured
			// heights are current for the sum.
			m_Header.measure(widthMeasureSpec, heightMeasureSpec);
			m_Footer.measure(widthMeasureSpec, heightMeasureSpec);
			height = m_Header.getMeasuredHeight() + m_Adapter.getCount() * m_ContentHeight + m_GutterX + m_Footer.getMeasuredHeight();
			height += getPaddingBottom() + getPaddingTop();
			
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST && height > MeasureSpec.getSize(heightMeasureSpec))
            	height = MeasureSpec.getSize(heightMeasureSpec);
		}
		
		setMeasuredDimension(getMeasuredWidth(), height);
	}
}
