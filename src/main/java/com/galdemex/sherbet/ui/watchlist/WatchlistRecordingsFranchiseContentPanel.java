/*
 * Lists the recordings of one franchise and lets the user change or stop the recording rule behind
 * them. buildContent filters the shared recordings by franchise guid and turns them into a details
 * row, "EPISODES"/"SCHEDULED" headings and one row per recording, which the adapter maps to three
 * row views. The Record button in the details row opens a popup of rule options. A chosen option
 * goes through processCommand, an optional confirm dialog, doCommand, a ContentRequest, onComplete
 * and reportCommand, which reloads the shared data. The data listener then rebuilds the list.
 * m_CommandRequest is the shared lock: while it is non-null, button clicks and new commands are
 * ignored, and it must be cleared before the next command can run.
 */
package com.galdemex.sherbet.ui.watchlist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.Recording;
import com.galdemex.sherbet.data.RecordingRule;
import com.galdemex.sherbet.data.Recordings;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.controls.CommandButtonControl;
import com.galdemex.sherbet.ui.controls.GridLayout;
import com.galdemex.sherbet.ui.controls.MultilineLinearLayout;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.ui.shared.ListItem;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;

/**
 * Besides its views, the panel keeps the state derived by buildContent, namely the matching
 * recordings and the first rule found for them, which the popup and the failure messages read
 * later.
 */
public class WatchlistRecordingsFranchiseContentPanel extends ContentPanel
{
	/**
	 * Set only by the two-argument constructor. While it is null, buildContent does nothing and
	 * the list stays empty.
	 */
	protected String									m_FranchiseGuid						= null;
	protected Recordings								m_Recordings						= null;
	/**
	 * The rule of the first matched recording whose rule id resolves. Null, with the type left at
	 * Unknown, when no matched recording has a known rule.
	 */
	protected RecordingRule								m_RecordingRule						= null;
	protected int										m_RecordingRuleType					= RecordingRule.Type.Unknown;
	
	/**
	 * Holds mixed items in display order: one DetailsListItemView.Data first, then String headings
	 * and Recording items. The adapter picks each row's view type from the item's class.
	 */
	protected ArrayList<Object>							m_ContentList						= null;
	protected ListView									m_ListView							= null;

	/**
	 * Non-null only while the popup is showing. Both hideCommandPopup and the dismiss listener
	 * reset it, so getCommandButton finds nothing once the popup is gone.
	 */
	protected PopupWindow								m_CommandPopup						= null;
	protected Bitmap									m_CommandCheckmarkIcon				= null;
	/**
	 * Non-null while a server request is in flight. The button listener and doCommand refuse new
	 * work until onComplete or clearCommandRequest clears it.
	 */
	protected ContentRequest							m_CommandRequest					= null;
	
	/**
	 * Style of the outer createCommandBarButton. The details row has its own copies of these
	 * values.
	 */
	public int											m_ButtonFontSize					= Screen.isTablet() ? 18 : 16;
	public int											m_ButtonFontStyle					= Font.Style.Black;
	public int											m_ButtonTextColor					= 0xFF808080;

	public int											m_OuterGutterY						= 10;
	
	/**
	 * Text styles for popup buttons. The Sel colors are used for the option that matches the
	 * current rule type.
	 */
	public int											m_CommandFontSize					= Screen.isTablet() ? 18 : 16;
	public int											m_CommandFontStyle					= Font.Style.Bold;
	public int											m_CommandTextColor					= 0xFF8C8C8C;
	public int											m_CommandTextSelColor				= 0xFFFFFFFF;
	public int											m_CommandSubFontSize				= Screen.isTablet() ? 16 : 14;
	public int											m_CommandSubFontStyle				= Font.Style.Regular;
	public int											m_CommandSubTextColor				= 0xFF6B6B6B;
	public int											m_CommandSubTextSelColor			= 0xFFFFFFFF;
	
	/**
	 * Rebuilds the list when either shared collection reloads, including the reloads that
	 * reportCommand starts after every command. It is registered only between activate and
	 * deactivate.
	 */
	protected SherbetData.Listener						m_SherbetDataListener				= new SherbetData.Listener()
																							{
																								@Override
																								public void onRecordingsUpdated()
																								{
																									buildContent();
																								}
																								
																								@Override
																								public void onRecordingRulesUpdated()
																								{
																									buildContent();
																								}
																							};
	protected BaseAdapter								m_ListAdaptor						= new BaseAdapter()
																							{
																								@Override
																								public int getCount()
																								{
																									return m_ContentList.size();
																								}
																								
																								@Override
																								public Object getItem(int position)
																								{
																									// An out-of-range position or a failed lookup yields
																									// null, and getItemViewType maps null to type 0.
																									Object Item = null;
																									
																									try
																									{
																										if (position >= 0 && position < m_ContentList.size())
																										Item = m_ContentList.get(position);
																									}
																									catch (Exception e) { Item = null; }
																									
																									return Item;
																								}
																								
																								@Override
																								public long getItemId(int position)
																								{
																									return position;
																								}
																								
																								@Override
																								public int getViewTypeCount()
																								{
																									// Types 0 (recording), 1 (heading) and 2 (details)
																									// match the range returned by
																									// getItemViewType(Object). ListView recycles views
																									// per type, so this count must cover every value
																									// that method can return.
																									return 3;
																								} 
																								
																								@Override
																								public boolean areAllItemsEnabled()
																								{
																									return false;
																								}

																								@Override
																								public boolean isEnabled(int position)
																								{
																									// No row is enabled for ListView selection.
																									// Recording rows respond through the click listener
																									// set on each view in getView, and the details row
																									// through its own buttons.
																									return false;
																								}																								

																								@Override
																								public int getItemViewType(int position)
																								{
																									return getItemViewType(getItem(position));
																								}

																								// A String is a heading (1) and a Data is the
																								// details row (2). Anything else, including a
																								// Recording or null, is type 0.
																								protected int getItemViewType(Object contentItem)
																								{
																									if (contentItem != null)
																									{
																										if (contentItem instanceof String)
																											return 1;
																										else if (contentItem instanceof DetailsListItemView.Data)
																											return 2;
																									}
																									
																									return 0;
																								}
																								
																								@Override
																								public View getView(int position, View convertView, ViewGroup parent)
																								{
																									Object contentItem = getItem(position);
																									int contentItemType = getItemViewType(contentItem);
																									
																									ListItem.View listItemView = null;
																									
																									// ListView only hands back a recycled view of the
																									// same type as this position, so the existing view
																									// is reused and only rebound below. New views are
																									// built per type.
																									if (convertView != null)
																									{
																										try { listItemView = (convertView instanceof ListItem.View) ? (ListItem.View)convertView : null; }
																										catch (Exception exception) { listItemView = null; }
																									}
																									else
																									{
																										if (contentItemType == 1)
																										{
																											listItemView = new ListItem.HeadingView(getContext());
																										}
																										else if (contentItemType == 2)
																										{
																											listItemView = new DetailsListItemView(getContext());
																										}
																										else
																										{
																											RecordingListItemView recordingListItemView = new RecordingListItemView(getContext()); 
																											
																											// Attached once, when the view is created. A
																											// recycled row keeps this listener, and
																											// onClickRecording reads whichever recording the row
																											// holds at click time.
																											recordingListItemView.setOnClickListener(new OnClickListener()
																											{
																												@Override
																												public void onClick(View v)
																												{
																													onClickRecording(v);
																												}
																											});
																											
																											listItemView = recordingListItemView;
																										}
																										
																										// create builds the child labels, and apply and
																										// update dereference them, so create must run before
																										// the first apply.
																										listItemView.create();
																									}
																									
																									if (listItemView != null)
																										listItemView.apply(contentItem);
																									
																									return listItemView;
																								}
																							};

	/**
	 * Clicks are ignored while a request is pending. Record opens the rule popup below the clicked
	 * button and Cancel closes it. Other ids go to processCommand. RecordNOP, given to the option
	 * already in effect, matches no case there, so clicking it does nothing.
	 */
	protected View.OnClickListener						m_CommandButtonListener				= new View.OnClickListener()
																							{
																								@Override
																								public void onClick(View v)
																								{
																									if (m_CommandRequest == null)
																									{
																										int commandId = v.getId();
																										
																										if (commandId == Command.Record)
																											showCommandPopup(v, popupRecordButtons());
																										else if (commandId == Command.Cancel)
																											hideCommandPopup();
																										else
																											processCommand(commandId);
																									}
																								}
																							};
	/**
	 * Clears the lock before anything else so the panel can take commands again. The command id
	 * comes back from the data set in doCommand. A failed cast yields 0, which matches no popup
	 * button and no case in reportCommand.
	 */
	protected ContentRequest.Listener					commandRequestListener				= new ContentRequest.Listener()
																							{
																								@Override
																								public void onComplete(ContentRequest request)
																								{
																									m_CommandRequest = null;
																									
																									int commandId = 0;
																									
																									try { commandId = (Integer)request.getData(); }
																									catch (Exception e) { commandId = 0; }
																									
																									CommandButtonControl commandButton = getCommandButton(commandId);
																									if (commandButton != null)
																										commandButton.setProgress(false);
																									
																									reportCommand(commandId, request);
																								}
																							};
	
	//-
	//--- Constructor(s) ---
	//-
	
	public WatchlistRecordingsFranchiseContentPanel(Context context)
	{
		super(context);
		
		// The views are built before the guid is known. Content appears only when activate calls
		// buildContent.
		create();
	}
	
	public WatchlistRecordingsFranchiseContentPanel(Context context, String franchideGuid)
	{
		super(context);
		
		create();
		
		m_FranchiseGuid = franchideGuid;
	}
	
	//-
	//--- Create ---
	//-
	
	protected void create()
	{
		// Must exist before the adapter is attached, because getCount reads it without a null
		// check.
		m_ContentList = new ArrayList<Object>();
		
		// Decoded once and shared by every popup button. Its width is reserved on each button so
		// that checked and unchecked titles line up.
		m_CommandCheckmarkIcon = BitmapFactory.decodeResource(getResources(), R.drawable.checkmark_icon_checked);
		
		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundColor(m_BackgroundColor);
		m_ListView.setAdapter(m_ListAdaptor);
		addView(m_ListView);
	}
	
	//-
	//--- Activate/Deactivate ---
	//-

	@Override
	public void activate()
	{
		super.activate();
		
		// Registering before building means a reload that finishes later also reaches this panel.
		SherbetData.getInstance().addListener(m_SherbetDataListener);
		
		buildContent();
	}
	
	@Override
	public void deactivate()
	{
		super.deactivate();
		
		// Stops listening, closes the popup and drops any pending request so that a stale
		// completion cannot run against an inactive panel.
		SherbetData.getInstance().removeListener(m_SherbetDataListener);
		hideCommandPopup();
		clearCommandRequest();
	}
	
	@Override
	public void onOrientationChanged()
	{
		super.onOrientationChanged();
	}
	
	//-
	//--- Layout ---
	//-
	
	@Override
	protected void doLayout(int contentWidth, int contentHeight)
	{
		// The list is measured with AT_MOST limits but then laid out to fill the whole content
		// box.
		m_ListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
		m_ListView.layout(0, 0, contentWidth, contentHeight);
	}
	
	//-
	//--- Content ---
	//-
	
	protected void buildContent()
	{
		// Rebuilds everything from the shared data on each call: it filters, picks the rule,
		// sorts, fills the details row, then inserts headings and recordings.
		if (m_FranchiseGuid != null)
		{
			m_Recordings = new Recordings();
			m_RecordingRule = null;
			m_RecordingRuleType = RecordingRule.Type.Unknown;
			
			for (Recording recording : SherbetData.getInstance().getRecordings())
			{
				String franchiseGuid = recording.franchise_guid();
				
				// Only an exact string match counts. Recordings without a franchise guid are
				// skipped.
				if (franchiseGuid != null && m_FranchiseGuid.compareTo(franchiseGuid) == 0)
				{
					m_Recordings.add(recording);
					
					// Only the first matched recording whose rule id resolves sets the rule. Rules
					// on later recordings are not looked at, even if they differ.
					if (m_RecordingRule == null)
					{
						int recordingRuleId = recording.recording_rule_id();
						RecordingRule rule = SherbetData.getInstance().getRecordingRules().ruleWithId(recordingRuleId);
						
						if (rule != null)
						{
							m_RecordingRule = rule;
							m_RecordingRuleType = rule.getType();
						}
					}
				}
			}
			
			// The heading logic below depends on this order. For example, statuses -1, -1, 1 give
			// [details, "EPISODES", r1, r2, "SCHEDULED", r3]. A recording with status 0 gets no
			// heading of its own.
			Collections.sort(m_Recordings, Recording.cmpByDateAsc);
			
			DetailsListItemView.Data detailData = new DetailsListItemView.Data();
			// The earliest recording after sorting supplies the title here and the channel name
			// below.
			Recording aRecording = m_Recordings.size() > 0 ? m_Recordings.get(0) : null;
			
			detailData.m_Title = aRecording != null ? aRecording.title() : null;
			
			String timer = null;
			
			if (m_RecordingRule != null)
			{
				// This, New and All get a caption. Any other type leaves the timer line empty.
				switch (m_RecordingRule.getType())
				{
					case RecordingRule.Type.This: 	timer = "RECORD THIS EPISODE ONLY"; break;
					case RecordingRule.Type.New: 	timer = "RECORD NEW EPISODES"; break;
					case RecordingRule.Type.All: 	timer = "RECORD ALL EPISODES"; break;
				}
			}
			
			detailData.m_Timer = timer;
			
			String info = null;
			int existingCount = m_Recordings.existingCount();
			
			if (existingCount > 0 && aRecording != null)
			{
				// The leading spaces separate this text from the timer caption when both share a
				// line. For example, a count of 3 on channel X gives "   / 3 episodes from X", and
				// a count of 1 gives "   / 1 episode".
				info = String.format("   / %d %s", new Object[] { existingCount, existingCount == 1 ? "episode" : "episodes" });
				
				String channel = aRecording.channel_name();
				
				if (channel != null)
					info += String.format(" from %s", channel);
			}
			
			detailData.m_Info = info;
			
			// The Record button appears only when a rule was found. Without one the command bar
			// stays empty.
			if (m_RecordingRule != null)
			{
				detailData.m_Buttons = new ArrayList<Integer>();
				detailData.m_Buttons.add(Command.Record);
				detailData.m_ButtonsListener = m_CommandButtonListener;
			}

			// The list is rebuilt from scratch each time, so stale rows and headings never survive
			// a reload.
			m_ContentList.clear();
			m_ContentList.add(detailData);
			
			boolean existingHeadingAdded = false;
			boolean upcomingHeadingAdded = false;
			
			// One timestamp for the whole pass, so a recording cannot change status midway and
			// split a heading.
			Date currentDateTime = new Date();
			
			for (Recording recording : m_Recordings)
			{
				int timeStatus = recording.getTimeStatus(currentDateTime);
				
				if (timeStatus == -1 && !existingHeadingAdded)
				{
					m_ContentList.add("EPISODES");
					
					existingHeadingAdded = true;
				}
				else if (timeStatus == 1 && !upcomingHeadingAdded)
				{
					m_ContentList.add("SCHEDULED");
					
					upcomingHeadingAdded = true;
				}
				
				m_ContentList.add(recording);
			}
			
			// A size of 1 means only the details row is present, with no recordings. This happens,
			// for example, after a reload leaves nothing for this franchise. The panel then pops
			// itself instead of showing an empty list.
			if (m_ContentList.size() > 1)
			{
				m_ListAdaptor.notifyDataSetChanged();
				
				doLayout();
			}
			else
			{
				popContentPanel();
			}
		}
	}
	
	//-
	//--- onClick ---
	//-
	
	public void onClickRecording(View v)
	{
		// v is the row view whose listener fired. Anything that is not a RecordingListItemView, or
		// a row with no bound recording, is ignored.
		RecordingListItemView recordingListItemView = null;
		
		try { recordingListItemView = (v != null) ? ((v instanceof RecordingListItemView) ? (RecordingListItemView)v : null) : null; }
		catch (Exception exception) { recordingListItemView = null; }
		
		Recording m_Recording = (recordingListItemView != null) ? recordingListItemView.m_Recording : null;
		
		if (m_Recording != null)
			pushContentPanel(new WatchlistRecordingDetailContentPanel(getContext(), m_Recording));
	}
	
	//-
	//--- Command Button ---
	//-
	
	protected TextButtonControl createCommandBarButton(int id, String title, int[] gradientTextColors)
	{
		// Wires the button to m_CommandButtonListener, so its id is dispatched like any other
		// command.
		TextButtonControl button = new TextButtonControl(getContext());
		
		button.initTitle(title, m_ButtonFontSize, m_ButtonTextColor, m_ButtonFontStyle);
		button.setBackgroundColor(0xFF303030);
		button.setTitleGradientColors(gradientTextColors);
		
		button.setId(id);
		button.setOnClickListener(m_CommandButtonListener);
		
		int paddingX = Screen.ddpX(15);
		int paddingY = Screen.ddpX(5);

		button.setPadding(paddingX, paddingY, paddingX, paddingY);
		button.setMinSize(42, 42);
		
		return button;
	}
	
	//-
	//--- Command Popup ---
	//-
	
	protected void showCommandPopup(View anchor, ArrayList<CommandButtonControl> buttons)
	{
		// Closing any open popup first keeps at most one popup alive and m_CommandPopup pointing
		// at it.
		hideCommandPopup();
		
		GridLayout contentList = new GridLayout(getContext());
		
		// A single column with no gutters stacks the buttons in the order popupRecordButtons
		// returns them.
		contentList.setColCount(1);
		contentList.setGutter(0, 0);
		contentList.setBackgroundColor(0xFF282828);
		
		for (CommandButtonControl button : buttons)
		{
			contentList.addView(button);
			
			button.setParentView(contentList);
		}
		
		// Measured without limits so that the popup can be sized exactly to its content before it
		// is shown.
		contentList.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		
		m_CommandPopup = new PopupWindow(getContext());
		m_CommandPopup.setWidth(contentList.getMeasuredWidth());
		m_CommandPopup.setHeight(contentList.getMeasuredHeight());
		m_CommandPopup.setTouchable(true);
		m_CommandPopup.setFocusable(true);
		m_CommandPopup.setOutsideTouchable(false);
		m_CommandPopup.setBackgroundDrawable(new ColorDrawable(0xFF282828));
		m_CommandPopup.setContentView(contentList);
		// Keeps m_CommandPopup in step when the popup is dismissed by anything other than
		// hideCommandPopup.
		m_CommandPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				m_CommandPopup = null;
			}
		});
		
		// Drops down below the anchor, which is the Record button that was clicked.
		m_CommandPopup.showAsDropDown(anchor);
	}
	
	protected void hideCommandPopup()
	{
		// Dismissing also fires the dismiss listener. Resetting the field here as well keeps it
		// null even before that callback runs.
		if (m_CommandPopup != null)
		{
			m_CommandPopup.dismiss();
			
			m_CommandPopup = null;
		}
	}
	
	/**
	 * The rule type decides the options and which one is checked. For type New the list is
	 * SERIES/NEW (checked, RecordNOP), SERIES/ALL, OFF and CANCEL, four buttons. For type This or
	 * Unknown there are five, including THIS EPISODE.
	 */
	protected ArrayList<CommandButtonControl> popupRecordButtons()
	{
		ArrayList<CommandButtonControl> buttons = new ArrayList<CommandButtonControl>();
		
		// The "This Episode" option is not available with "New Episodes" or "All Episodes" recordings rules
		boolean commandSelected;
		
		if (m_RecordingRuleType != RecordingRule.Type.New && m_RecordingRuleType != RecordingRule.Type.All)
		{
			// For type This, that option is checked and maps to RecordNOP, so choosing it again
			// sends nothing.
			commandSelected = m_RecordingRuleType == RecordingRule.Type.This;
			int commandId = commandSelected ? Command.RecordNOP : Command.RecordUpdateTimerThis;
			
			buttons.add(createRecordPopupButton(commandId, "RECORD THIS EPISODE", " / THIS ONLY", commandSelected));
		}
		
		commandSelected = m_RecordingRuleType == RecordingRule.Type.New;
		buttons.add(createRecordPopupButton(commandSelected ? Command.RecordNOP : Command.RecordUpdateTimerNew, "RECORD SERIES", " / NEW EPISODES ONLY", commandSelected));

		commandSelected = m_RecordingRuleType == RecordingRule.Type.All;
		buttons.add(createRecordPopupButton(commandSelected ? Command.RecordNOP : Command.RecordUpdateTimerAll, "RECORD SERIES", " / ALL EPISODES", commandSelected));
		
		// OFF is checked when no rule is known, but it still carries RecordStopTimer in every
		// case.
		commandSelected = m_RecordingRuleType == RecordingRule.Type.Unknown;
		buttons.add(createRecordPopupButton(Command.RecordStopTimer, "RECORD", " / OFF", commandSelected));
		
		buttons.add(createCancelPopupButton());
		
		return buttons;
	}
	
	protected CommandButtonControl createRecordPopupButton(int id, String title, String subTitle, boolean selected)
	{
		CommandButtonControl commandButton = createCommandPopupButton(id, title, subTitle, selected);
		
		// Overrides the gradient so that record options share one look, while Cancel gets a
		// neutral one.
		commandButton.setTitleGradientColors(Utils.recordingGradientColors());
		
		return commandButton;
	}
	
	protected CommandButtonControl createCancelPopupButton()
	{
		// Cancel has no subtitle and is never shown as checked.
		CommandButtonControl commandButton = createCommandPopupButton(Command.Cancel, "CANCEL", null, false);
		
		commandButton.setTitleGradientColors(Utils.neutralGradientColors());
		
		return commandButton;
	}
	
	/**
	 * Builds a popup button whose view id is the command id, which is how the click listener and
	 * getCommandButton identify it. A selected button gets the selected colors and the checkmark
	 * icon.
	 */
	protected CommandButtonControl createCommandPopupButton(int id, String title, String subTitle, boolean selected)
	{
		CommandButtonControl button = new CommandButtonControl(getContext());
		
		button.setBackgroundColor(0xFF303030);
		button.setId(id);
		button.setOnClickListener(m_CommandButtonListener);
		button.initTitle(title, m_CommandFontSize, selected ? m_CommandTextSelColor : m_CommandTextColor, m_CommandFontStyle);
		// The icon width is reserved even when no icon is set, so unselected titles keep the same
		// offset.
		button.setRightIconWidth(m_CommandCheckmarkIcon.getWidth());
		
		if (subTitle != null)
			button.initSubTitle(subTitle, m_CommandSubFontSize, selected ? m_CommandSubTextSelColor : m_CommandSubTextColor, m_CommandSubFontStyle);
	
		if (selected)
			button.setRightIcon(m_CommandCheckmarkIcon);
		
		int paddingX = Screen.ddpX(15);
		int paddingY = Screen.ddpX(5);
		
		button.setPadding(paddingX, paddingY, paddingX, paddingY);
		button.setMinSize(42, 42);

		return button;
	}
	
	/**
	 * Looks the button up by command id inside the popup's content. It returns null when the popup
	 * is closed, the id has no button, or the view is not a CommandButtonControl; callers use it
	 * only to toggle progress.
	 */
	protected CommandButtonControl getCommandButton(int buttonId)
	{
		CommandButtonControl buttonControl = null;
		
		try { buttonControl = (m_CommandPopup != null) ? (CommandButtonControl)m_CommandPopup.getContentView().findViewById(buttonId) : null; }
		catch (Exception exception) { buttonControl = null; }
		
		return buttonControl;
	}
	
	//-
	//--- Command Processing ---
	//-
	
	protected void processCommand(int commandId)
	{
		// confirmCommand returns true once it has shown a dialog, and that dialog's OK calls
		// doCommand later. Otherwise the command runs at once.
		if (!confirmCommand(commandId))
			doCommand(commandId);
	}
	
	protected boolean confirmCommand(int commandId)
	{
		String message = null;
		
		// Only RecordStopTimer asks for confirmation. The three update commands, and any other id,
		// run without a dialog.
		switch (commandId)
		{
			case Command.RecordUpdateTimerThis:
			case Command.RecordUpdateTimerNew:
			case Command.RecordUpdateTimerAll:
			{
				message = null;
				break;
			}
			
			case Command.RecordStopTimer:
			{
				message = "Are you sure you want to stop this recording?";
				break;
			}
		}
		
		if (message != null)
		{
			AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
			
			messageAlert.setTitle(App.appTitle);
			messageAlert.setMessage(message);
			
			// A local class carries the command id into the dialog callback. Both buttons share
			// it, but only the positive button acts; Cancel just closes the dialog.
			class AlertListener implements DialogInterface.OnClickListener
			{
				public int m_CommandId = 0;
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
						doCommand(m_CommandId);
				}
			};
			
			AlertListener listener = new AlertListener();
			listener.m_CommandId = commandId;
			
			messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", listener);
			messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", listener);
			messageAlert.show();
			
			return true;
		}
		
		return false;
	}
	
	protected void doCommand(int commandId)
	{
		// A command that arrives while a request is pending is dropped, not queued.
		if (m_CommandRequest == null)
		{
			String requestUrl 				= null;
			String requestMethod			= null;
			ContentRequest.PostData	requestPostData = null;
		
			// 0 when no rule is known. Both cases then build no URL, so nothing is sent and no
			// progress is shown.
			int recording_rule_id 			= m_RecordingRule != null ? m_RecordingRule.recording_rule_id() : 0;
			
			switch (commandId)
			{
				case Command.RecordUpdateTimerThis:
				case Command.RecordUpdateTimerNew:
				case Command.RecordUpdateTimerAll:
				{
					String recording_type = null;
					
					switch (commandId)
					{
						case Command.RecordUpdateTimerThis:	recording_type = "this"; break;
						case Command.RecordUpdateTimerNew: 	recording_type = "new"; break;
						case Command.RecordUpdateTimerAll:	recording_type = "all"; break;
					}
					
					// For example, rule id 42 gives the path "/v2/user/recording_rules/42.json",
					// which makeServerUrl turns into the full address. The update is a PUT with
					// the new recording type as form fields.
					requestUrl = recording_rule_id != 0 ? SherbetData.getInstance().makeServerUrl(String.format("/v2/user/recording_rules/%d.json", recording_rule_id)) : null;
					requestMethod = "PUT";
					
					requestPostData = new ContentRequest.PostData();
					requestPostData.add(new BasicNameValuePair("recording_rule_id", String.format("%d", recording_rule_id)));
					requestPostData.add(new BasicNameValuePair("recording_type", recording_type));
					requestPostData.add(new BasicNameValuePair("recordings_deletable", "true"));
					
					break;
				}
					
				case Command.RecordStopTimer:
				{
					// Stopping deletes the same rule resource and sends no form data.
					requestUrl = recording_rule_id != 0 ? SherbetData.getInstance().makeServerUrl(String.format("/v2/user/recording_rules/%d.json", recording_rule_id)) : null;
					requestMethod = "DELETE";
					
					break;
				}
			}
			
			if (requestUrl != null)
			{
				m_CommandRequest = new ContentRequest();
				m_CommandRequest.setUrl(requestUrl);
				m_CommandRequest.setMethod(requestMethod);
				m_CommandRequest.setPostData(requestPostData);
				// Stores the command id so that onComplete can find the popup button again and
				// choose the failure message.
				m_CommandRequest.setData(commandId);
				m_CommandRequest.setListener(commandRequestListener);
				
				// Shows progress on the popup button that started the request. onComplete turns it
				// off again.
				CommandButtonControl commandButton = getCommandButton(commandId);
				if (commandButton != null)
					commandButton.setProgress(true);
				
				m_CommandRequest.execute();
			}
		}
	}
	
	protected void reportCommand(int commandId, ContentRequest commandRequest)
	{
		String message = null;
		
		// Success means only that a response object exists. The response body is not inspected
		// here.
		boolean commandSucceeded = commandRequest.getResponse() != null;
		
		if (!commandSucceeded)
		{
			switch (commandId)
			{
				case Command.RecordUpdateTimerThis:
				case Command.RecordUpdateTimerNew:
				case Command.RecordUpdateTimerAll:
				{
					message = "Failed to update your recording";
					break;
				}
				
				// The stop failure text depends on the rule type. For type Unknown no message is
				// set, so the failure passes silently.
				case Command.RecordStopTimer:
				{
					if (m_RecordingRuleType == RecordingRule.Type.This)
					{
						message = "Failed to stop your episode recording";
					}
					else if (m_RecordingRuleType == RecordingRule.Type.New || m_RecordingRuleType == RecordingRule.Type.All)
					{
						message = "Failed to stop your series recording";
					}
					
					break;
				}
			}
		}
		
		// Both collections are reloaded whatever the outcome, and their listener callbacks rebuild
		// the list through buildContent.
		SherbetData.getInstance().reloadRecordings();
		SherbetData.getInstance().reloadRecordingRules();
		
		if (message != null)
		{
			AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
			
			messageAlert.setTitle(App.appTitle);
			messageAlert.setMessage(message);
			// The dialog's OK finishes the report with the same outcome that the silent path
			// passes directly.
			messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				
				commandSucceeded ?
				(
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							didReportCommand(true);
						}
					}
				)
				:
				(
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							didReportCommand(false);
						}
					}					
				)
			);
			messageAlert.show();
		}
		else
		{
			didReportCommand(commandSucceeded);
		}
	}
	
	/**
	 * The popup closes only after success. After a failure it stays open so the user can pick
	 * again.
	 */
	protected void didReportCommand(boolean commandSucceeded)
	{
		if (commandSucceeded)
		{
			hideCommandPopup();
		}
	}
	
	//-
	//--- Clear Command Data ---
	// * stop any requests
	//-
	
	public void clearCommandRequest()
	{
		if (m_CommandRequest != null)
		{
			// After this the lock is free, and onComplete for a cancelled request is no longer
			// expected to find it set.
			m_CommandRequest.cancel(false);
			m_CommandRequest = null;
		}
	}
	
	//-
	//--- Types ---
	//-
	
	public static final class Command
	{
		public static final int 	Unknown 					= 0;
		
		public static final int		Cancel						= 20;
		public static final int		Record						= 10;
		
		public static final int 	RecordUpdateTimerThis		= 11;
		public static final int 	RecordUpdateTimerNew		= 12;																			// Modifies existing series recording rule
		public static final int 	RecordUpdateTimerAll		= 13;																			// Modifies existing series recording rule
		public static final int 	RecordStopTimer				= 15;
		public static final int 	RecordNOP					= 21;
	}
	
	/**
	 * The first row of the list: the title, the rule caption and the info text sharing a line when
	 * they fit, then a wrapping bar of command buttons.
	 */
	protected static class DetailsListItemView extends ListItem.View
	{
		/**
		 * A plain holder filled by buildContent. m_Buttons holds Command ids, and
		 * m_ButtonsListener receives their clicks.
		 */
		public static class Data
		{
			public String 									m_Title 							= null;
			public String 									m_Timer 							= null;
			public String 									m_Info 								= null;
			public ArrayList<Integer>						m_Buttons 							= null;
			public OnClickListener							m_ButtonsListener					= null;
		}
		
		protected Data 												m_Data								= null;
		protected TextView 											m_TitleLabel						= null;
		protected TextView 											m_TimerLabel						= null;
		protected TextView 											m_InfoLabel							= null;
		protected MultilineLinearLayout 							m_CommandBar						= null;
		
		public int 													m_TextGutterY						= 10;
		
		public int													m_OuterGutterY						= 10;
		/**
		 * Vertical padding above and below the command bar, in units scaled by Screen.ddpY.
		 */
		public int 													m_InnerSectionGutterY				= Screen.isTablet() ? 30 : 20;
		
		public int 													m_ButtonFontSize					= Screen.isTablet() ? 18 : 16;
		public int 													m_ButtonFontStyle					= Font.Style.Black;
		public int 													m_ButtonTextColor					= 0xFF808080;
		
		//-
		//--- Constructor(s) ---
		//-
		
		public DetailsListItemView(Context context)
		{
			super(context);
		}
		
		//-
		//--- Create ---
		//-
		
		@Override
		public void create()
		{
			m_TitleLabel = Utils.createLabel(this, "", Screen.isTablet() ? 24 : 20, 0xFFBABABA, Font.Style.Bold);
			// The caption is colored with the time-status color for -1.
			m_TimerLabel = Utils.createLabel(this, "", Screen.isTablet() ? 16 : 14, Utils.recordingTimeStatusColor(-1), Font.Style.Medium);
			m_InfoLabel = Utils.createLabel(this, "", Screen.isTablet() ? 16 : 14, 0xFF696969, Font.Style.Medium);
			
			m_CommandBar = new MultilineLinearLayout(getContext());
			// Padding on the bar spaces it from the text above and from the row's bottom edge.
			m_CommandBar.setPadding(0, Screen.ddpY(m_InnerSectionGutterY), 0, Screen.ddpY(m_InnerSectionGutterY));
			m_CommandBar.setGutter(10, 10);
			addView(m_CommandBar);
		}
		
		//-
		//--- Layout ---
		//-
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// The width comes from the spec, minus one outer gutter on each side. For example, a
			// width of 400 with a gutter of 20 gives contentW 360.
			int contentWidth = MeasureSpec.getSize(widthMeasureSpec), contentHeight = 0;
			
			int contentY = Screen.ddpY(m_TextGutterY), contentX = getOuterGutterX();
			int contentW = Math.max(contentWidth - contentX * 2, 0);
			
			// With no usable width the spec is 0, which leaves the labels and the bar
			// unconstrained.
			int contentSpecW = (contentW > 0) ? MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST) : 0;
			
			m_TitleLabel.measure(contentSpecW, MeasureSpec.UNSPECIFIED);
			int titleW = m_TitleLabel.getMeasuredWidth();
			int titleH = m_TitleLabel.getMeasuredHeight();
			
			contentY += titleH;
			
			m_TimerLabel.measure(contentSpecW, MeasureSpec.UNSPECIFIED);
			int timerW = m_TimerLabel.getMeasuredWidth();
			int timerH = m_TimerLabel.getMeasuredHeight();
			
			m_InfoLabel.measure(contentSpecW, MeasureSpec.UNSPECIFIED);
			int infoW = m_InfoLabel.getMeasuredWidth();
			int infoH = m_InfoLabel.getMeasuredHeight();

			int timerX = contentX, timerY = 0; 
			int infoX = timerX, infoY = 0, lineH = 0;
			
			// The timer and info are stacked when their widths exceed contentW. For example, 200 +
			// 180 > 360 stacks them, and lineH becomes the sum of their heights.
			if (contentW > 0 && contentW < timerW + infoW)
			{
				timerY = contentY;									
				infoX = contentX;
				
				infoY = timerY + timerH;
				
				lineH = timerH + infoH;
			}
			else
			{
				infoX = timerX + timerW;
				
				// When side by side they are centered on the taller one. For example, timerH 20
				// and infoH 24 give lineH 24 and timerY = contentY + 2.
				lineH = Math.max(timerH, infoH);
				timerY = contentY + (lineH - timerH) / 2;
				infoY = contentY + (lineH - infoH) / 2;
			}
			
			m_TimerLabel.layout(timerX, timerY, timerX + timerW, timerY + timerH);
			m_InfoLabel.layout(infoX, infoY, infoX + infoW, infoY + infoH);
			
			contentY += lineH;
			
			m_CommandBar.measure(contentSpecW, MeasureSpec.UNSPECIFIED);
			int commandW = m_CommandBar.getMeasuredWidth();
			int commandH = m_CommandBar.getMeasuredHeight();
			m_CommandBar.layout(contentX, contentY, contentX + commandW, contentY + commandH);
			
			contentY += commandH;
			
			contentHeight = contentY;
			
			// With no usable width, the row's width becomes its widest part plus one outer gutter.
			if (contentW == 0)
			{
				contentWidth = Math.max(titleW, contentWidth);
				contentWidth = Math.max(timerW + infoW, contentWidth);
				contentWidth = Math.max(commandW, contentWidth);
				contentWidth += getOuterGutterX();
			}
				
			setMeasuredDimension(contentWidth, contentHeight);
		}

		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			// Places the children again from their measured sizes, this time including the title,
			// which onMeasure does not place.
			int contentY = Screen.ddpY(m_OuterGutterY), contentX = getOuterGutterX();
			int contentW = Math.max(contentWidth - getOuterGutterX() * 2, 0);
			
			int titleW = m_TitleLabel.getMeasuredWidth();
			int titleH = m_TitleLabel.getMeasuredHeight();
			m_TitleLabel.layout(contentX, contentY, contentX + titleW, contentY + titleH);
			
			contentY += titleH;
			
			int timerW = m_TimerLabel.getMeasuredWidth();
			int timerH = m_TimerLabel.getMeasuredHeight();
			
			int infoW = m_InfoLabel.getMeasuredWidth();
			int infoH = m_InfoLabel.getMeasuredHeight();

			int timerX = contentX, timerY = 0;
			int infoX = timerX, infoY = 0, lineH = 0;
			
			// The same side-by-side or stacked choice as in onMeasure, with the two labels laid
			// out the same way.
			if (timerW + infoW < contentW)
			{
				infoX = timerX + timerW;

				lineH = Math.max(timerH, infoH);
				timerY = contentY + (lineH - timerH) / 2;
				infoY = contentY + (lineH - infoH) / 2;
			}
			else
			{
				timerY = contentY;									
				infoY = timerY + timerH;
					
				lineH = timerH + infoH;
			}
			
			m_TimerLabel.layout(timerX, timerY, timerX + timerW, timerY + timerH);
			m_InfoLabel.layout(infoX, infoY, infoX + infoW, infoY + infoH);
			
			contentY += lineH;
			
			int commandW = m_CommandBar.getMeasuredWidth();
			int commandH = m_CommandBar.getMeasuredHeight();
			m_CommandBar.layout(contentX, contentY, contentX + commandW, contentY + commandH);
			
			contentY += commandH;
		}
		
		//-
		//--- Update ---
		//-
		
		@Override
		public void apply(Object contentItem)
		{
			super.apply(contentItem); 
			
			Data data = null;
            
			try 
			{
				// m_ContentItem is the item stored by super.apply. Anything that is not a Data
				// counts as null.
				data = (m_ContentItem != null && m_ContentItem instanceof Data) ? (Data)m_ContentItem : null; 
			}
			catch (Exception e)
			{ 
				data = null;
			}
            
            // buildContent creates a new Data on each rebuild, so a rebuild refreshes this row
            // even when its values are unchanged.
            if (m_Data != data)
            {
            	m_Data = data;
            	
            	update();
            }
		}
		
		@Override
		public void update()
		{
			m_TitleLabel.setText((m_Data != null && m_Data.m_Title != null) ? m_Data.m_Title : ""); 
			m_TimerLabel.setText((m_Data != null && m_Data.m_Timer != null) ? m_Data.m_Timer : "");
			m_InfoLabel.setText((m_Data != null && m_Data.m_Info != null) ? m_Data.m_Info : "");
			
			// The bar is emptied and rebuilt from the ids. Only Record has a title and colors
			// here, and other ids get null for both.
			m_CommandBar.removeAllViews();
			
			if (m_Data.m_Buttons != null)
			{
				for (int buttonId : m_Data.m_Buttons)
				{
					String buttonTitle = null;
					int[] buttonIdGradientTextColors =null;
					
					switch (buttonId)
					{
						case Command.Record:
						{
							buttonTitle = "RECORD";
							buttonIdGradientTextColors = Utils.recordingGradientColors();
							break;
						}
					}
					
					// The listener comes from Data, which is the panel's m_CommandButtonListener.
					// Through it, clicks in this static row class reach the panel.
					TextButtonControl button = createCommandBarButton(buttonId, buttonTitle, buttonIdGradientTextColors, m_Data.m_ButtonsListener);
					
					m_CommandBar.addView(button);
				}
			}
			
			// Remeasures at the current width so that the new text and buttons are sized before
			// layout.
			measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
			doLayout();
		}
		
		//-
		//--- Create Controls ---
		//-

		protected TextButtonControl createCommandBarButton(int id, String title, int[] gradientTextColors, OnClickListener listner)
		{
			TextButtonControl button = new TextButtonControl(getContext());
			
			button.initTitle(title, m_ButtonFontSize, m_ButtonTextColor, m_ButtonFontStyle);
			button.setBackgroundColor(0xFF303030);
			button.setTitleGradientColors(gradientTextColors);
			button.setId(id);
			
			if (listner != null)
				button.setOnClickListener(listner);
			
			int paddingX = Screen.ddpX(15);
			int paddingY = Screen.ddpX(5);

			button.setPadding(paddingX, paddingY, paddingX, paddingY);
			button.setMinSize(42, 42);
			
			return button;
		}
	}

	/**
	 * A fixed-height row showing the title and info on the first line and a status-dependent
	 * detail line under them. It keeps the bound recording for the click handler.
	 */
	protected static class RecordingListItemView extends ListItem.View
	{
		public TextView 							m_TitleView 						= null;
		public TextView 							m_InfoView 							= null;
		public TextView 							m_DataView 							= null;
		
		/**
		 * Read by onClickRecording to open that recording's detail panel.
		 */
		public Recording							m_Recording 						= null;
		
		/**
		 * Row height before Screen.ddpY scaling.
		 */
		public int 									m_ContentHeight 					= Screen.isTablet() ? 65 : 50;
		
		//-
		//--- Constructor(s) ---
		//-
		
		public RecordingListItemView(Context context)
		{
			super(context);
		}
		
		//-
		//--- Create ---
		//-

		@Override
		public void create()
		{
			super.create();
			
			m_TitleView = Utils.createLabel(this, "", Screen.isTablet() ? 20 : 18, Utils.recordingTimeStatusColor(-1), Font.Style.Bold);
			m_InfoView = Utils.createLabel(this, "", Screen.isTablet() ? 20 : 18, 0xFFBABABA, Font.Style.Regular);
			m_DataView = Utils.createLabel(this, "", Screen.isTablet() ? 16 : 14, 0xFF707070, Font.Style.Medium);
		}
		
		//-
		//--- Layout ---
		//-
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// The labels are measured at their natural size and the row height is fixed. doLayout
			// shrinks the title if the line overflows.
			m_TitleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			m_InfoView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			m_DataView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Screen.ddpY(m_ContentHeight));
		}
		
		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			int contentX = getOuterGutterX();
			int contentW = contentWidth - getOuterGutterX() * 2;
			int contentH = contentHeight;
			
			int titleW = m_TitleView.getMeasuredWidth();
			int titleH = m_TitleView.getMeasuredHeight();
			
			int infoW = m_InfoView.getMeasuredWidth();
			int infoH = m_InfoView.getMeasuredHeight();
			
			int channelW = m_DataView.getMeasuredWidth();
			int channelH = m_DataView.getMeasuredHeight();

			// A negative gap pulls the second line up under the first.
			int innerGutterY = -Screen.ddpY(3);
			
			int line1H = Math.max(titleH, infoH);
			int line2H = channelH;

			// For example, line1H 22, line2H 17 and a gap of -3 give textH 36, and with contentH
			// 50, textY = 7, which centers the block.
			int textH = line1H + (line2H > 0 ? (innerGutterY + line2H) : 0);
			
			int textY = (contentH - textH) / 2;

			int titleY = textY + (line1H - titleH) / 2;
			int infoY = textY + (line1H - infoH) / 2;
			
			int titleX = contentX, infoX = contentX;
			
			// For example, with contentW 300, title 250 and info 80, the text does not fit. info
			// moves to contentX + 220 and the title is cut to 220.
			if (titleW + infoW < contentW)
			{
				infoX = titleX + titleW;
			}
			else
			{
				// Right-align the info text and shrink the title to fit beside it
				infoX = contentX + contentW - infoW;
				titleW = Math.max(contentW - infoW, 0);
			}

			// The title is measured again at its possibly narrowed width so that its layout box
			// matches the space it gets.
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(titleH, MeasureSpec.AT_MOST));
			m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);
			m_InfoView.layout(infoX, infoY, infoX + infoW, infoY + infoH);
			
			textY += line1H + (line2H > 0 ? innerGutterY : 0);
			
			// line2H equals channelH, so this centering term is 0.
			int channelY = textY + (line2H - channelH) / 2;
			int channelX = contentX;
			
			m_DataView.layout(channelX, channelY, channelX + channelW, channelY + channelH);
		}
		
		//-
		//--- Update ---
		//-
		
		@Override
		public void apply(Object contentItem)
		{
			super.apply(contentItem); 
			
			Recording recording = null;
			
	        // Anything that is not a Recording unbinds the row. update then leaves the old text in
	        // place, because it only acts on a non-null recording.
	        try { recording = (contentItem != null && contentItem instanceof Recording) ? (Recording)contentItem : null; }
	        catch (Exception e) { recording = null; } 
	            
	        if (m_Recording != recording)
	        {
	        	m_Recording = recording;
	            	
	        	update();
	        }
		}

		@Override
		public void update()
		{
			if (m_Recording != null)
			{
				String titleText = null;
				String infoText = null;
				String dataText = null;
				int infoColor = 0xFFBABABA;

				// The status is -1 (shown as past, under "EPISODES"), 1 (scheduled) or another
				// value. It sets the title color, the year color and which detail line is built.
				int timeStatus = m_Recording.getTimeStatus(new Date());
				int timeStatusColor = Utils.recordingTimeStatusColor(timeStatus);
				
				if (m_Recording != null)
				{
					titleText = m_Recording.title();
					
					// A new episode shows " / NEW" in the fixed color. Otherwise the original air
					// year is shown, colored by status, and it is omitted when there is no air
					// date.
					if (m_Recording.new_episode())
					{
						infoText = " / NEW";
						infoColor = 0xFFBABABA;
					}
					else if (m_Recording.orig_air_date() != null)
					{
						infoText = String.format(" / %s", Utils.formatDate(m_Recording.orig_air_date(), "yyyy"));
						infoColor = timeStatusColor;
					}
				
					dataText = null;
					
					// Past recordings show a formatted episode title. Scheduled ones show "date on
					// channel", falling back to whichever part exists. Any other status leaves the
					// line empty.
					if (timeStatus == -1)
					{
						dataText = Utils.formatEpisodeTitle(m_Recording.episode_title(), m_Recording.episode_season(), m_Recording.episode_number(), m_Recording.orig_air_date(), m_Recording.start_date_time());
					}
					else if (timeStatus == 1)
					{
						Date date = m_Recording.start_date_time();
						String strDate = date != null ? Utils.formatRecordingDisplayTime2(date) : null;
						String strChannel = m_Recording.channel_name();
						
						if (strDate != null && strChannel != null)
							dataText = String.format("%s on %s", strDate, strChannel);
						else if (strChannel != null)
							dataText = strChannel;
						else if (strDate != null)
							dataText = strDate;
					}
				}
				
				m_TitleView.setText(titleText != null ? titleText : "");
				m_TitleView.setTextColor(timeStatusColor);
				m_InfoView.setText(infoText != null ? infoText : "");
				m_InfoView.setTextColor(infoColor);
				m_DataView.setText(dataText != null ? dataText : "");
				
				// Remeasures and lays out again so that the new text widths take effect in the
				// title and info split.
				measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
				doLayout();
			}
		}
	}
}
