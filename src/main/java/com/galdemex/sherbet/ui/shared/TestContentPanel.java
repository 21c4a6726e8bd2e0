/*
 * Builds a scrolling demonstration panel from hard-coded sample content. The constructor stacks
 * heading labels, a command bar, a description, a fixed-height list, a loading spinner, a source
 * icon and a name grid into one vertical layout, then wraps that layout in a scroll view. Every
 * command button shares one listener, which opens a drop-down popup of record choices anchored to
 * the clicked button. Every popup choice, cancel included, shares a listener that only closes the
 * popup. At most one popup is open at a time; it is held in m_CommandPopup, which is cleared both
 * by hideCommandPopup and by the popup's own dismiss listener.
 */
package com.galdemex.sherbet.ui.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.controls.CommandButtonControl;
import com.galdemex.sherbet.ui.controls.GridLayout;
import com.galdemex.sherbet.ui.controls.MultilineLinearLayout;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;

public class TestContentPanel extends ContentPanel {
	
	public static final int StandardFontSize = 14;
	public static final int StandardTextColor = 0xFFABABAB;
	
	public static final int HeadingFontSize = 12;
	public static final int HeadingTextColor = 0xFF6E6E6E;
	
	public static final int CommandFontSize = 14;
	public static final int CommandSubFontSize = 12;
	public static final int CommandTextColor = 0xFF8C8C8C;
	public static final int CommandTextSelColor = 0xFFFFFFFF;
	public static final int CommandSubTextColor = 0xFF6B6B6B;
	public static final int CommandSubTextSelColor = 0xFFFFFFFF;
	
	public static final int StandardIconWidth = 300;
	public static final int StandardIconHeight = 225;
	
	public static final int ButtonFontSize = 14;
	public static final int TitleFontSize = 18;
	public static final int HintFontSize = 12;
	
	public static final int TitleTextColor = 0xFFC3C3C3;
	
	protected ScrollView m_ContentScrollView = null;
	protected LinearLayout m_ContentLayoutView = null;
	
	public TestContentPanel(Context context) {
		super(context);
		
		// The content layout must exist before any create* call, because each of them adds its
		// views into it. Field initializers such as m_ListAdaptor and both listeners have already
		// run by this point, since they execute before the constructor body.
		m_ContentLayoutView = new LinearLayout(getContext());
		m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
		m_ContentLayoutView.setPadding(10, 5, 10, 5);
		
		//
		// Extra stuff
		//
		m_CommandCheckmarkIcon = BitmapFactory.decodeResource(getResources(), R.drawable.checkmark_icon_checked);
		
		//
		// Main Content to demonstrate panel
		//
		createDetailControls();
		
		// The call order sets the vertical order on screen: headings, command bar, description,
		// list, spinner, source icon, names.
		createCommandBar();
		
		createDescription();
		
		createListView();
		
		createIcon();
		
		createChannel();
		
		createCast();
		
		
		// The scroll view is created only after the content is filled, and it holds that one
		// vertical layout as its single child.
		m_ContentScrollView = new ScrollView(getContext());
		m_ContentScrollView.addView(m_ContentLayoutView);
		
		addView(m_ContentScrollView);
	}
	
	protected void createDetailControls() {
		TextView view = null;
		
		// Title and Year
		view = Utils.createLabel(m_ContentLayoutView, "", 22, 0xFF808080, Gravity.LEFT);
		{
			// Html.fromHtml renders the bold tag. Turning off single-line mode and ellipsizing
			// lets a long heading wrap instead of being cut off.
			view.setText(Html.fromHtml("<b>Harry Potter and the Deathly Hallows, Part 1</b> / 2010"));
			
			view.setSingleLine(false);
			view.setEllipsize(null);
			
			view.setPadding(0, 0, 0, 0);
		}
		
		// Time Slot and Duration
		view = Utils.createLabel(m_ContentLayoutView, "", CommandSubFontSize + 4, 0xFF808080, Gravity.LEFT);
		{
			view.setText(Html.fromHtml("<font color='#0000FF'>Started at 8:45pm on HBO</font> / 1hr 50 mins"));
			view.setPadding(0, 0, 0, 10);
		}
		
		// Top Copy Text
		view = Utils.createLabel(m_ContentLayoutView, "", CommandSubFontSize + 4, 0xFF808080, Gravity.LEFT);
		{
			view.setText("As Harry races against time and evil to destroy the Horcruxes, he uncovers the existence of three most powerful objects in the wizarding world: the Deathly Hallows.");
			view.setPadding(0, 0, 0, 10);
		}
		
	}
	
	protected void createDescription() {
		String sInfo = "As Harry races against time and evil to destroy the Horcruxes, he uncovers the existence of three most powerful objects in the wizarding world: the Deathly Hallows.";	
		// This overload passes no gravity, unlike the heading labels above.
		TextView descriptionView = Utils.createLabel(m_ContentLayoutView, sInfo, TitleFontSize, 0xFF00FF00);
		
    	descriptionView.setSingleLine(false);
		descriptionView.setEllipsize(null);
    	descriptionView.setPadding(0, 0, 0, 10);
    }
	
	protected void createCommandBar() {
		MultilineLinearLayout bar = new MultilineLinearLayout(getContext());
		bar.setPadding(0, 0, 0, 10);
		bar.setGutter(10, 10);
		
		m_ContentLayoutView.addView(bar);

		// Only the first two buttons get gradient title colors. All five share
		// m_CommandButtonListener, so any of them opens the same record popup.
		createCommandButton(bar, "WATCH", Utils.scheduleGradientColors());
		createCommandButton(bar, "+RECORD", Utils.recordingGradientColors());
		createCommandButton(bar, "TRAILER");
		createCommandButton(bar, "LOVE");
		createCommandButton(bar, "...");
		
	}
	
	protected void createChannel() {
		Utils.createLabel(m_ContentLayoutView, "FROM", StandardFontSize, 0xFF808080);
		
		ImageView img = new ImageView(getContext());
		img.setImageBitmap(App.appMainIcon);
		
		LinearLayout l = new LinearLayout(getContext());
		l.addView(img);
		
		m_ContentLayoutView.addView(l);
	}
	
	protected void createCast() {
		Utils.createLabel(m_ContentLayoutView, "Cast", StandardFontSize, 0xFF808080, Gravity.RIGHT);
		
		String[] parts = { "Amy Allen", "Gin Clarke", "Timothy M. Rose", "Kenneth Colley", "Michael Sheard", "Tux Akindoyeni", "Hayden Christensen", "Jake Lloyd", "Hilton McRae", "Sebastian Shaw", "Matt Lanter", "Ashley Eckstein", "Daniel Logan", "Mimi Daraphet", "Hugh Quarshie", "Michael Culver", "Michael Carter", "Jeremy Bulloch", "Garrick Hagon", "Mark Austin", "Jack Thompson", "Nick Gillard", "Ian McDiarmid" };
         
        GridLayout gridLayout = new GridLayout(getContext());
        gridLayout.setColCount(3);
        gridLayout.setGutterX(10);
        gridLayout.setPadding(0, 0, 0, 30);
        
        // 23 names across 3 columns need 8 rows, with the last row holding 2.
        for(String s : parts) {
        	Utils.createLabel(gridLayout, s, CommandFontSize + 2, 0xFF808080);
        }
		
		m_ContentLayoutView.addView(gridLayout);
	}
	
	protected void createListView() {
		ListView list = new ListView(getContext());
		// The nested list gets a fixed 200-pixel height, so it scrolls inside its own area rather
		// than sizing to all of its rows within the outer scroll view.
		list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200));
		list.setAdapter(m_ListAdaptor);
		
		m_ContentLayoutView.addView(list);
	}
	
	/**
	 * Serves 10 plain text rows that have no data behind them.
	 */
	protected BaseAdapter m_ListAdaptor = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView control = null;
			
			// A recycled row is reused only when it is a TextView. Its red background and label
			// styling were set when it was created, so only the text is reset below.
			if (convertView != null) {
				try {
					if (convertView instanceof TextView) {
						control = (TextView) convertView;
					}
				} catch (Exception e) {
				}
			}
			
			if (control == null) {
				control = new TextView(getContext());
				control.setBackgroundColor(0xFFFF0000);
				Utils.initLabel(control, 14, 0xFFFFFFFF, Gravity.LEFT);
			}
			
			// Rows are shown 1-based: position 0 reads "Item 1" and position 9 reads "Item 10".
			control.setText(String.format("Item %d", position+1));
			
			return control;
		}

		@Override
		public int getCount() {
			return 10;
		}

		@Override
		public Object getItem(int position) {
			// There is no data object behind any row, so callers get null.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	};
	
	protected LinearLayout m_IconWrapper = null;
	
	protected void createIcon() {
		m_IconWrapper = new LinearLayout(getContext());
		m_IconWrapper.setPadding(0, 0, 0, Screen.ddpY(30));
		
		m_ContentLayoutView.addView(m_IconWrapper);
		
		String iconUrl = "http://images.media.example/dyn/rs/300/x/23/e1/23e1f829905eb79b966150c635e81535.jpg";
		
		// The URL is a constant, so this branch always runs and the spinner is always added.
		if (iconUrl != null) {
			// Spinner centered within the standard icon area
			ProgressBar spinner = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
			// Measuring with zero specs (UNSPECIFIED) makes the spinner report its natural size.
			spinner.measure(0, 0);
			
			// The padding centers the spinner in the 300x225 icon area. For example, a 32x32
			// spinner gets (300-32)/2 = 134 on each side and (225-32)/2 = 96 above and below,
			// using integer division. Math.max clamps the padding to 0 if the spinner is larger
			// than the area.
			int xPadding = Math.max((StandardIconWidth - spinner.getMeasuredWidth()) / 2, 0);
			int yPadding = Math.max((StandardIconHeight - spinner.getMeasuredHeight()) / 2, 0);
			
			spinner.setPadding(xPadding, yPadding, xPadding, yPadding);
			
			m_IconWrapper.addView(spinner);
		}
	}
	
	protected Bitmap m_CommandCheckmarkIcon = null;
	
	protected TextButtonControl createCommandButton(ViewGroup parent, String title) {
		TextButtonControl button = new TextButtonControl(parent, title, ButtonFontSize + 2, 0xFF808080, Gravity.RIGHT);
		
		button.setBackgroundColor(0xFF303030);
		button.setPadding(10, 5, 10, 5);
		// A 42x42 minimum keeps short titles such as "..." at a usable touch size.
		button.setMinimumWidth(42);
		button.setMinimumHeight(42);
		
		button.setOnClickListener(m_CommandButtonListener);
		
		return button;
	}
	
	protected TextButtonControl createCommandButton(ViewGroup parent, String title, int[] gradientTextColors) {
		TextButtonControl button = createCommandButton(parent, title);
		button.setTitleGradientColors(gradientTextColors);
		
		return button;
	}
	
	protected CommandButtonControl createCommandPopupButton(int id, String title, String subTitle, boolean isSel) {
		CommandButtonControl commandButton = new CommandButtonControl(getContext());
		commandButton.setBackgroundColor(0xFF303030);
		
		commandButton.setId(id);
		commandButton.setOnClickListener(m_PopupButtonListener);
		
		commandButton.initTitle(title, CommandFontSize, isSel ? CommandTextSelColor : CommandTextColor);
		// The checkmark width is set on every popup button, but the bitmap is attached only to the
		// selected one. This relies on m_CommandCheckmarkIcon having been decoded in the
		// constructor, or getWidth() would fail on null.
		commandButton.setRightIconWidth(m_CommandCheckmarkIcon.getWidth());
		
		// Selection swaps both colors: the title and subtitle turn white when selected, and are
		// gray otherwise.
		if (subTitle != null)
			commandButton.initSubTitle(subTitle, CommandSubFontSize, !isSel ? CommandSubTextColor : CommandSubTextSelColor);
		
		if (isSel)
			commandButton.setRightIcon(m_CommandCheckmarkIcon);
		
		commandButton.setPadding(Screen.ddpX(15), Screen.ddpX(5), Screen.ddpX(15), Screen.ddpX(5));
		commandButton.setMinSize(42, 42);
		
		return commandButton;
	}
	
	protected CommandButtonControl createCommandPopupButton(int id, String title) {
		return createCommandPopupButton(id, title, null, false);
	}
	
	protected CommandButtonControl createCancelPopupButton() {
		// The cancel entry is built as an unselected button, then its title color is overridden
		// with the dimmer subtitle gray.
		CommandButtonControl commandButton = createCommandPopupButton(80, "CANCEL", null, false);
		
		commandButton.setTitleColor(CommandSubTextColor);
		
		return commandButton;
	}
	
	protected PopupWindow m_CommandPopup = null;
	
	protected void hideCommandPopup() {
		if (m_CommandPopup != null) {
			m_CommandPopup.dismiss();
			m_CommandPopup = null;
		}
	}
	
	protected void showCommandPopup(View anchor, ArrayList<View> buttons) {
		// Any open popup is closed first, so repeated clicks never stack popups.
		hideCommandPopup();
		
		GridLayout contentList = new GridLayout(this.getContext());
		contentList.setColCount(1);
		contentList.setGutter(0, 0);
		contentList.setBackgroundColor(0xFF282828);
		
		for(View v : buttons)
			contentList.addView(v);
		
		// The grid is measured with UNSPECIFIED specs, and its natural size becomes the popup's
		// exact width and height.
		contentList.measure(0, 0);
		
		m_CommandPopup = new PopupWindow(getContext());
		m_CommandPopup.setWidth(contentList.getMeasuredWidth());
		m_CommandPopup.setHeight(contentList.getMeasuredHeight());
		m_CommandPopup.setTouchable(true);
		// A focusable popup receives key events. Touches outside it are not delivered to it,
		// because outside-touchable is false.
		m_CommandPopup.setFocusable(true);
		m_CommandPopup.setOutsideTouchable(false);
		m_CommandPopup.setBackgroundDrawable(new ColorDrawable(0xFF282828));
		m_CommandPopup.setContentView(contentList);
		
		m_CommandPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				// This clears the field when the popup closes by any route, such as the back key,
				// and not only through hideCommandPopup.
				m_CommandPopup = null;
			}
		});
		
		m_CommandPopup.showAsDropDown(anchor);
	}
	
	protected ArrayList<View> popupRecordButtons() {
		ArrayList<View> buttons = new ArrayList<View>();
		
		// All four record choices share id 12, so they cannot be told apart by id. The third is
		// passed as selected and is the only one that gets the checkmark.
		buttons.add(createCommandPopupButton(12, "RECORD SERIES", " / THIS ONLY", false));
		buttons.add(createCommandPopupButton(12, "RECORD SERIES", " / NEW EPISODES ONLY", false));
		buttons.add(createCommandPopupButton(12, "RECORD SERIES", " / ALL EPISODES", true));
		buttons.add(createCommandPopupButton(12, "RECORD SERIES", " / OFF", false));
		
		buttons.add(createCancelPopupButton());

		return buttons;
	}

	protected View.OnClickListener m_CommandButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// A fresh button list is built on each click, because a view that still belongs to an
			// earlier popup's grid cannot be added to a new parent.
			showCommandPopup(v, popupRecordButtons());
		}
	};
	
	private View.OnClickListener m_PopupButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Every popup button, whatever its id, only closes the popup.
			hideCommandPopup();
		}
	};
	
	
	@Override
	protected void doLayout(int width, int height) {
		if (m_ContentScrollView != null) {
			try {
				// The scroll view fills the panel.
				m_ContentScrollView.layout(0, 0, width, height);
				
				// The content is measured with at most the panel width and an UNSPECIFIED height.
				// It is then laid out at full width and its natural height, which may exceed the
				// panel height; that overflow is what the scroll view scrolls.
				m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
				
				m_ContentLayoutView.layout(0, 0, width, m_ContentLayoutView.getMeasuredHeight());
			} catch (Exception e) {
			}
		}
	}
}
