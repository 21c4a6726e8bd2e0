/*
 * Renders a scrollable detail screen for one schedule item, recording or on-demand asset, and runs
 * the watch, record, delete, watchlist and purchase commands for it. Subclasses fill it in by
 * overriding the getter hooks, which default to null, false or 0. buildContent clears the view
 * tree and rebuilds every section in a fixed order, and doLayout positions the back button, scroll
 * view, spinner and any open popup. Clicks reach performCommand through each button's view id, and
 * it opens option popups, starts playback, shows purchase panels or sends server requests through
 * doCommand. Only one request may be in flight, tracked in m_CommandRequest, which both doCommand
 * and purchaseTVOD check and their listeners clear.
 */
package com.galdemex.sherbet.ui.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.Channel;
import com.galdemex.sherbet.data.ContentItem;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.ImageCache;
import com.galdemex.sherbet.data.Recording;
import com.galdemex.sherbet.data.RecordingRule;
import com.galdemex.sherbet.data.ScheduleItem;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.Thumbnail;
import com.galdemex.sherbet.data.WatchItem;
import com.galdemex.sherbet.data.WatchList;
import com.galdemex.sherbet.data.folder.Entitlement;
import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.data.search.SearchGroup;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.MainFrame;
import com.galdemex.sherbet.ui.controls.CommandButtonControl;
import com.galdemex.sherbet.ui.controls.GridLayout;
import com.galdemex.sherbet.ui.controls.ImageButtonControl;
import com.galdemex.sherbet.ui.controls.MultilineLinearLayout;
import com.galdemex.sherbet.ui.controls.StarRatingControl;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.ui.guide.ChannelsContentPanel;
import com.galdemex.sherbet.ui.on_demand.OnDemandFolderContentPanel;
import com.galdemex.sherbet.ui.search.SearchGroupContentPanel;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;

/**
 * Base detail panel. It holds the view tree, cached bitmaps, the derived recording state and the
 * single popup slot. The rules for what appears on screen come entirely from the overridable hooks
 * below.
 */
public class DetailContentPanel extends ContentPanel {
	/**
	 * Copied onto the content item or asset before playback, in processWatchCommand and the
	 * trailer command. WATCHLIST also switches the on-demand buttons to the recording gradient.
	 */
	protected ContentItem.PlayType m_PlayType		= ContentItem.PlayType.ONDEMAND;
	/**
	 * Null unless setProgress(true) has created it; doLayout centres it over the content while it
	 * exists.
	 */
	protected ProgressBar m_ProgressBar				= null;
	/**
	 * The scroll view holds m_ContentWrapperView, which holds m_ContentLayoutView. Banners go into
	 * the wrapper at index 0, above the padded layout, so they span the full width.
	 */
	protected ScrollView m_ContentScrollView		= null;
	/**
	 * Rebuilt on every buildContent. The only child that survives is m_ContentLayoutView, which is
	 * re-added.
	 */
	protected LinearLayout m_ContentWrapperView		= null;
	protected LinearLayout m_ContentLayoutView		= null;
	/**
	 * Icon wrapper, view and cached bitmap. updateIcon keeps m_IconImage between layouts and
	 * fetches again only when it is null or no longer suitable for the size.
	 */
	protected LinearLayout m_IconWrapper			= null;
	protected ImageView m_IconView					= null;
	protected Bitmap m_IconImage					= null;
	/**
	 * Holds the restricted-channel notice. buildContent resets it to null so buildHeading creates
	 * a fresh one.
	 */
	protected LinearLayout m_RestrictedChannelWrapper = null;
	/**
	 * Promo wrapper, view and bitmap. They work like the icon fields, but the image spans the full
	 * content width at the top of the wrapper.
	 */
	protected LinearLayout m_PromoIconWrapper = null;
	protected ImageView m_PromoIconView = null;
	protected Bitmap m_PromoImage = null;
	/**
	 * Both grid layouts are kept only so onOrientationChanged can reset their column counts.
	 * buildSectionList leaves them null when a list is empty.
	 */
	protected GridLayout m_DirectorsLayout			= null;
	protected GridLayout m_CastLayout				= null;
	/**
	 * When true, displayPurchase asks MainActivity to verify a password before purchasing. Nothing
	 * in this class sets it.
	 */
	protected boolean m_VerifySamsungPassword		= false;
	/**
	 * Read by purchaseTVOD. Non-null text picks the verified transaction URL and adds a password
	 * field. hidePanel clears it.
	 */
	protected TextView m_Password					= null;
	/**
	 * The single popup slot, shared by command popups and the tablet panels from showPanel. Every
	 * dismiss listener nulls it, so a non-null value means a popup is showing.
	 */
	protected PopupWindow m_CommandPopup			= null;
	/**
	 * Decoded once in the constructor. Its width is reserved on every popup button, checked or
	 * not, so the rows line up.
	 */
	protected Bitmap m_CommandCheckmarkIcon			= null;
	/**
	 * The alert type last passed to showEntitlementPopup (2 from VODRent, 1 from VODPurchase). The
	 * payment-method callbacks reuse it to reopen the same popup.
	 */
	protected int m_CommandPopupType				= -1;
	/**
	 * A value above 0 means a resume point exists and is passed to play for Resume. The default of
	 * -1 means none, and nothing in this class assigns it.
	 */
	protected long m_ResumePosition					= -1;
	/**
	 * Recording, rule and rule type for the content. updateContentData recomputes all three on
	 * every buildContent, and the command builders and recordCommand read them.
	 */
	protected Recording m_ContentRecording			= null;
	protected RecordingRule m_ContentRecordingRule	= null;
	protected int m_ContentRecordingRuleType = RecordingRule.Type.Unknown;
	/**
	 * Cached from isMovie() in updateContentData. It switches popup and alert wording between
	 * movie and episode.
	 */
	protected boolean m_ContentMovie				= false;
	protected ImageButtonControl m_BackButton		= null;
	/**
	 * Set in activate when this panel is at index 0 of the content stack. doLayout then shows the
	 * back button and shifts the scroll view down.
	 */
	protected boolean hasBackButton					= false;
	
	//	command types
	//
	public static final class Command {
		/**
		 * Each value doubles as the Android view id of its button, so clicks carry it through
		 * getId and performCommand can find the anchor with findViewById. Values must stay unique.
		 * Unknown (0) is also what commandRequestListener falls back to when a request carries no
		 * readable id.
		 */
		public static final int Unknown									= 0;
		public static final int Watch									= 10;
		public static final int WatchLive								= 11;
		public static final int WatchFromBeginning						= 12;
		public static final int WatchFromResumedPosition				= 13;
		public static final int Record									= 20;
		public static final int RecordCreateTimerThis					= 21;
		public static final int RecordCreateTimerNew					= 22;
		public static final int RecordCreateTimerAll					= 23;
		public static final int RecordUpdateTimerThis					= 24;
		public static final int RecordUpdateTimerNew					= 25;
		public static final int RecordUpdateTimerAll					= 26;
		public static final int RecordStopTimer							= 27;
		public static final int RecordSkipTimer							= 28;
		public static final int RecordSkipRecording						= 29;
		public static final int RecordDeleteRecording					= 30;
		public static final int RecordRestoreTimer						= 31;
		public static final int RecordNOP								= 32;
		public static final int Delete									= 40;
		public static final int DeleteRecording							= 41;
		public static final int DeleteRecordingUpdateDeletableOn		= 42;
		public static final int DeleteRecordingUpdateDeletableOff		= 43;
		public static final int DeleteNOP								= 44;	
		public static final int VOD										= 50;
		public static final int VODSave									= 51;
		public static final int VODDelete								= 52;
		public static final int VODRent									= 53;
		public static final int VODPurchase								= 54;
		public static final int VODTrailer								= 55;
		public static final int VODLove									= 56;
		public static final int VODRentHD								= 60;
		public static final int VODRentSD								= 61;
		public static final int VODBUYHD								= 62;
		public static final int VODBUYSD								= 63;
		public static final int VODConfirmed							= 64;
		public static final int Cancel									= 80;
		public static final int ChooseMOP								= 90;
	}

	//	Derived classes will override only the content interfaces they wish to fill in. The non-overriden interfaces will return null or 0.
	//
	protected ContentItem getContentItem() { return null; };
	/**
	 * Also supplies the clock: getCurrentDateTime uses this channel's time when it is non-null,
	 * else device time. buildChannel shows its logo.
	 */
	protected Channel getContentChannel() { return null; };
	/**
	 * When true, buildHeading adds the unavailable notice and strips the status colour, and
	 * neither watch path is offered for airing content.
	 */
	protected boolean isChannelRestricted() { return false; };
	/**
	 * Picks the airing branch in buildStandardCommands and popupWatchButtons. That branch
	 * dereferences getScheduleItem(), so a subclass returning true here must also return a
	 * schedule item.
	 */
	protected boolean isAiring() { return false; };
	protected boolean isRecording() { return false; };
	/**
	 * Switches the heading to entitlement wording and the command bar to buildVODCommands.
	 */
	protected boolean isVOD() { return false; }
	protected boolean isMovie() { return false; }
	protected ScheduleItem getScheduleItem() { return null; };
	protected Recording getRecording() { return null; };
	protected FolderAsset getAsset() { return null; };
	protected Entitlement getEntitlement() { return null; };
	protected WatchItem getWatchItem() { return null; };
	
	/**
	 * Fallback key for finding a recording rule when the recording carries no matching rule id.
	 */
	protected String getFranchiseGuid() { return null; }
	/**
	 * Sent as the guid when creating a rule; doCommand sends nothing for create commands while
	 * this is null.
	 */
	protected String getScheduleGuid() { return null; }
	protected String getTitle() { return null; };
	
	/**
	 * The -1 default is still passed to Utils.formatHtmlColor for schedule lines. VOD lines
	 * replace it.
	 */
	protected int getTimeStatusColor() { return -1; };
	/**
	 * Title gradient for the watch buttons in buildStandardCommands; the null default reaches
	 * setTitleGradientColors unchanged.
	 */
	protected int[] getGradientColors() { return null; };
	
	protected Date getStartTime() { return null; };
	/**
	 * Read as seconds: getEndTime adds it to the calendar's SECOND field after casting it to int.
	 */
	protected long getDuration() { return 0; };
	protected boolean isNewEpisode() { return false; };
	protected boolean isLive() { return false; };
	
	protected String getReleaseYear() { return null; };
	protected String getInfoTitle() { return null; };
	protected String getInfoChannel() { return null; };
	protected String getRating() { return null; };
	protected boolean hasCC() { return false; };
	protected String getSurround() { return null; };

	protected String getRTScore() { return null; };
	protected String getRTFreshness() { return null; };

	protected String getEpisodeTitleEx() { return null; };
	protected String getShortDescripion() { return null; };
	
	/**
	 * Stars are drawn only when the value is above 0. The count sets how many icons the control
	 * shows.
	 */
	protected int getStarRatingCount() { return 0; };
	protected float getStarRatingValue() { return 0; };
	/**
	 * Shown under ABOUT only when it is non-empty and differs from the short description.
	 */
	protected String getLongDescripion() { return null; };
	protected String getStudio() { return null; };

	protected Thumbnail getThumbnail() { return null; };
	protected Thumbnail getPromoThumbnail() { return null; };
	
	protected ArrayList<String> getGenresList() { return null; };
	protected ArrayList<String> getCastList() { return null; };
	/**
	 * Shown under DIRECTED BY, with labels clickable exactly like cast names.
	 */
	protected ArrayList<String> getDirecotorsList() { return null; };
	
	/**
	 * Each entry becomes a clickable row at the end of the content.
	 */
	protected ArrayList<FolderAsset> getRecommendationsList() { return null; };
	
	//	style parameters
	//
	public int m_TitleFontSize			= Screen.isTablet() ? 27 : 20; //extra-large
	/**
	 * Style values are public fields read while sections are built, so changes show only after the
	 * next buildContent.
	 */
	public int m_TitleFontStyle			= Font.Style.Bold;
	public int m_TitleTextColor			= 0xFFB6B6B6;		//medium gray
	
	public int m_EpisodeTitleFontSize			= Screen.isTablet() ? 27 : 20; //extra-large
	public int m_EpisodeTitleFontStyle			= Font.Style.Italic;
	public int m_EpisodeTitleTextColor			= 0xFFB6B6B6;

	public int m_SubTitleFontSize		= Screen.isTablet() ? 17 : 14; //large
	public int m_SubTitleFontStyle		= Font.Style.Medium;
	public int m_SubTitleTextColor		= 0xFF6E6E6E;		//dark gray
	
	public int m_StandardFontSize		= Screen.isTablet() ? 20 : 16; //extra-large
	public int m_StandardFontStyle		= Font.Style.Regular;
	public int m_StandardTextColor		= 0xFFABABAB;		//light gray

	public int m_HeadingFontSize		= Screen.isTablet() ? 15 : 12; //medium
	public int m_HeadingFontStyle		= Font.Style.Bold;
	public int m_HeadingTextColor		= 0xFF6E6E6E;		//dark gray
	
	public int m_InfoFontSize			= Screen.isTablet() ? 16 : 13; //large
	public int m_InfoFontStyle			= Font.Style.Bold;
	public int m_InfoTextColor			= 0xFF6E6E6E;	//dark gray

	public int m_HintFontSize			= Screen.isTablet() ? 15 : 12; //large
	public int m_HintFontStyle			= Font.Style.Black;
	
	public int m_ButtonFontSize			= Screen.isTablet() ? 20 : 16; //extra-large
	public int m_ButtonFontStyle		= Font.Style.Black;

	public int m_CommandFontSize		= Screen.isTablet() ? 20 : 16; //extra-large
	public int m_CommandFontStyle		= Font.Style.Bold;
	public int m_CommandTextColor		= 0xFF8C8C8C;		//gray
	public int m_CommandTextSelColor	= 0xFFFFFFFF;
	
	public int m_CommandSubFontSize		= Screen.isTablet() ? 18 : 14; //large
	public int m_CommandSubFontStyle	= Font.Style.Regular;
	public int m_CommandSubTextColor	= 0xFF6B6B6B;		//dark gray
	public int m_CommandSubTextSelColor	= 0xFFFFFFFF;

	public int m_StandardIconWidth		= 300;
	public int m_StandardIconHeight		= 225;
	/**
	 * Bottom gap after each section, passed through Screen.ddpY wherever it is applied.
	 */
	public int m_InnerSectionGutterY	= Screen.isTablet() ? 30 : 20;
	/**
	 * doLayout scales this through Screen.ddpY, while getNestedContentOffsetY returns it unscaled.
	 */
	public int m_StandardBackButtonHeight	= 50;
	
	/**
	 * Feature text used in the purchase options lists and in the purchase confirmation subtitle.
	 */
	private final String m_HDScreen		= "High Definition Widescreen";
	private final String m_SDScreen		= "Standard Definition Widescreen";
	
	/**
	 * Builds the fixed view skeleton once; buildContent refills it later. The back button starts
	 * hidden until doLayout sees hasBackButton.
	 */
	public DetailContentPanel(Context context) {
		super(context);
		
		m_CommandCheckmarkIcon = BitmapFactory.decodeResource(getResources(), R.drawable.checkmark_icon_checked);
		
		m_ContentScrollView = new ScrollView(getContext());
		
		m_ContentWrapperView = new LinearLayout(getContext());
		m_ContentWrapperView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		m_ContentWrapperView.setOrientation(LinearLayout.VERTICAL);
		
		m_ContentLayoutView = new LinearLayout(getContext());
		m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
		// The rental banner copies the left and right padding so its text lines up with the
		// sections below.
		m_ContentLayoutView.setPadding(Screen.ddpX(20), Screen.ddpY(20), Screen.ddpX(20), Screen.ddpY(10));

		m_ContentWrapperView.addView(m_ContentLayoutView);
		
		m_ContentScrollView.addView(m_ContentWrapperView);
		// Added before the back button, so the button is drawn above the scroll view.
		addView(m_ContentScrollView);
		
		//	add back button - must have a higher z-index than the scroll view
		m_BackButton = new ImageButtonControl(this, R.drawable.btn_back_arrow_gray);
		// Hidden until doLayout has placed it, so it never flashes at an unmeasured position.
		m_BackButton.setVisibility(GONE);
		m_BackButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popLastContentPanel();
			}
		});
		
	}
    
    @Override
	public void activate() {
		super.activate();
		SherbetData.getInstance().addListener(sherbetDataListener);
		
		hasBackButton = isFirstContentPanelInStack();
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		
		SherbetData.getInstance().removeListener(sherbetDataListener);
		hideCommandPopup();
		clearCommandRequest();
	}
	
	@Override
	public void onOrientationChanged() {
		super.onOrientationChanged();

		updateSectionListCols(m_DirectorsLayout);
		updateSectionListCols(m_CastLayout);

		if (m_IconWrapper != null) {
			m_IconWrapper.removeAllViews();
			m_IconView = null;
			m_IconImage = null;
			updateIcon(getWidth());
		}
		
		if (m_PromoIconWrapper != null) {
			m_PromoIconWrapper.removeAllViews();
			m_PromoIconView = null;
			m_PromoImage = null;
			updatePromoIcon(getWidth());
		}
	}
	
	@Override
	public int getNestedContentOffsetY() {
		return hasBackButton ? m_StandardBackButtonHeight : super.getNestedContentOffsetY();
	}
	
	@Override
	protected void doLayout(int contentW, int contentH) {
		
	    int wrapTop = 0;
	    
		if (m_BackButton != null && hasBackButton) {

	   	    // Spec 0 means UNSPECIFIED with no size limit, so this yields the button's natural
	   	    // size, which can only enlarge the minimum 42 by 50 box.
	   	    m_BackButton.measure(0, 0);

	   	    int backButtonHeight = Screen.ddpY(m_StandardBackButtonHeight);
			int backButtonWidth = Screen.ddpX(42);

	    	backButtonWidth = Math.max(m_BackButton.getMeasuredWidth(),backButtonWidth);
			backButtonHeight = Math.max(m_BackButton.getMeasuredHeight(),backButtonHeight);
			
			int backButtonTop = (Screen.ddpY(m_StandardBackButtonHeight) - backButtonHeight)/2;
			int backButtonLeft = contentW - backButtonWidth;

		    m_BackButton.layout(backButtonLeft, backButtonTop, backButtonLeft + backButtonWidth, backButtonTop + backButtonHeight);
			m_BackButton.setVisibility(VISIBLE);

			wrapTop = Screen.ddpY(m_StandardBackButtonHeight);
		} else {
			// Hides the button again when the panel is no longer the first one in the stack.
			m_BackButton.setVisibility(GONE);
		}
		
		// The scroll view keeps the full contentH height even when shifted down by wrapTop.
		m_ContentScrollView.layout(0, wrapTop, contentW, wrapTop + contentH);
		
		// Icon sizes depend on contentW, which is 0 before the first layout. Fetching is therefore
		// deferred to here, and cached bitmaps are reused while they still fit.
		updateIcon(contentW);
		
		updatePromoIcon(contentW);
		
		int iconH = 0;

		// The width is forced to contentW and the height is left unconstrained, so the wrapper
		// takes its full natural height and the scroll view scrolls it.
		m_ContentWrapperView.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.EXACTLY), 0);
		m_ContentWrapperView.layout(0, iconH, contentW, iconH + m_ContentWrapperView.getMeasuredHeight());

		if (m_ProgressBar != null) {
			m_ProgressBar.measure(0, 0);

			// The spinner box is 1.5 times the measured size, centred. A 32 px spinner on a 480 px
			// width gives a 48 px box at x = (480-48)/2 = 216.
			int paddingX = m_ProgressBar.getMeasuredWidth() * 3/2;
			int paddingY = m_ProgressBar.getMeasuredHeight() * 3/2;
			int baseX = (contentW - paddingX)/2;
			int baseY = (contentH - paddingY)/2;

			m_ProgressBar.layout(baseX, baseY, baseX + paddingX, baseY + paddingY);
		}

		// Keeps an open popup in place when the layout changes, for example on rotation; -1 keeps
		// its current size.
		if (m_CommandPopup != null) {
			Point pos = getPopupLocation();
			
			m_CommandPopup.update(pos.x, pos.y, -1, -1);
		}
	}
	
	/**
	 * Every history, current and future test in this class compares against this value, so a
	 * channel with its own clock decides timing for its programmes.
	 */
	protected Date getCurrentDateTime() {
		Date date_time = null;
		Channel channel = getContentChannel();

		if (channel != null) {
			date_time = channel.getCurrentDateTime();
		} else {
			date_time = new Date();
		}

		return date_time;
	}

	/**
	 * Start plus duration seconds, or null without a start. A start of 20:00 and a duration of
	 * 1800 give 20:30.
	 */
	protected Date getEndTime() {
		Date end_date_time = null;

		if (getStartTime() != null) {
			GregorianCalendar calendar = new GregorianCalendar();
			
			calendar.setTime(getStartTime());
			
			calendar.add(GregorianCalendar.SECOND, (int)getDuration());
			
			end_date_time = calendar.getTime();
		}

		return end_date_time;
	}
	
	/**
	 * Recording, rule and resume updates rebuild the sections. Entitlement updates go through
	 * reLoadContent so subclasses can refetch. Image results are handed to the UI thread before
	 * views are touched.
	 */
	private SherbetData.Listener sherbetDataListener = new SherbetData.Listener() {
		public void onRecordingsUpdated() 		{ buildContent(); }
		public void onRecordingRulesUpdated()	{ buildContent(); }
		public void onEntitlementsUpdated()		{ reLoadContent(); }
		public void onResumesLoaded()			{ buildContent(); }
		public void onWatchListUpdated()		{ checkWatchList(); }
		public void onImageLoaded(final ImageCache.Request request) { final ImageCache.Request imageRequest = request; Utils.runOnUiThread(DetailContentPanel.this, new Runnable() { public void run() { imageLoaded(imageRequest); }}); }
	};

	/**
	 * Hook for subclasses that must fetch data again; the default only rebuilds from the current
	 * hooks.
	 */
	protected void reLoadContent() {
		buildContent();
	}
	
	/**
	 * Order matters. updateContentData must run before the command builders, which read the
	 * recording state. Sections appear in call order, and each banner inserted at index 0 goes
	 * above the earlier ones, so the final order from the top is rental bar, restricted notice,
	 * promo image, content.
	 */
	protected void buildContent() {
		// Removing and re-adding the layout discards banners left in the wrapper by the previous
		// build.
		m_ContentLayoutView.removeAllViews();
		m_ContentWrapperView.removeAllViews();
		m_ContentWrapperView.addView(m_ContentLayoutView);

		// Nulling these makes the builders create fresh wrappers. Until they do, updateIcon and
		// updatePromoIcon do nothing.
		m_CastLayout = null;
		m_DirectorsLayout = null;
		m_PromoIconWrapper = null;
		m_IconWrapper = null;
		m_RestrictedChannelWrapper = null;
		
		updateContentData();

		buildPromoIcon();
		
		buildHeading();
		buildCommands();
		buildDetailInfo();
		buildAboutInfo();
		buildCritics();
		
		m_DirectorsLayout	= buildSectionList("DIRECTED BY", getDirecotorsList());
		m_CastLayout		= buildSectionList("CAST", getCastList());
		
		buildChannel();
		buildIcon();
		
		buildCopyrightStudio();
		
		buildRecommendations();
		
		buildVODHeadingStatusBar();

		doLayout();
	}

	/**
	 * The rule is looked up by the recording's rule id first, then by franchise guid. The type
	 * comes from the rule when one exists. A recording with no rule counts as This, and nothing
	 * found gives Unknown, which recordCommand treats as not recording.
	 */
	protected void updateContentData() {
		m_ContentRecording = getRecording();

		m_ContentRecordingRule = null;
		
		if (m_ContentRecordingRule == null && m_ContentRecording != null) {
			m_ContentRecordingRule = SherbetData.getInstance().getRecordingRules().ruleWithId(m_ContentRecording.recording_rule_id());
		}
		
		if (m_ContentRecordingRule == null) {
			m_ContentRecordingRule = SherbetData.getInstance().getRecordingRules().ruleWithFranchiseGuid(getFranchiseGuid());
		}
		
		m_ContentRecordingRuleType = RecordingRule.Type.Unknown;
		if (m_ContentRecordingRule != null) {
			m_ContentRecordingRuleType = m_ContentRecordingRule.getType();
		} else if (m_ContentRecording != null){
			m_ContentRecordingRuleType = RecordingRule.Type.This;
		}
		
		m_ContentMovie = isMovie();
	}
	
	/**
	 * Shows a full-width banner at the top only for an entitlement with an expiry. It compares
	 * against device time, not the channel clock, to choose between "will expire" and "expired".
	 */
	protected void buildVODHeadingStatusBar() {
		Entitlement entitlement = getEntitlement();
		
		if (entitlement != null)  {
			Date expireTime = entitlement.expires();
			
			if (expireTime != null) {
				String title = "";
				
				if (expireTime.after(new Date())) {
					title = "RENTED This rental will expire %s.";
				} else{
					title = "RENTED This rental expired %s.";					
				}
				title = String.format(title,Utils.formatVODExpireDate(expireTime));

				LinearLayout layout = new LinearLayout(getContext());
				layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(m_ContentLayoutView.getPaddingLeft(), Screen.ddpY(10), m_ContentLayoutView.getPaddingRight(), Screen.ddpY(10));
				
				layout.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
						new int[] { 0xFFE7D702, 0xFFDE9A02 }));
				
				m_ContentWrapperView.addView(layout,0);
				
				Utils.createLabel(layout, title, Screen.isTablet() ? 18 : 16, 0xFF07081A, Font.Style.Bold);
			}
			
		}
		
		
	}
	
	/**
	 * Builds the optional restricted notice, the title line and the status line. The title suffix
	 * prefers LIVE, then NEW, then the release year. The status line is entitlement or rental
	 * wording for VOD, or a start time otherwise, wrapped in a coloured font tag.
	 */
	protected void buildHeading() {
	    //	indicate the restricted channel if there is one
	    //
	    if (isChannelRestricted()) {
	    	//	add a custom linear layout for the parental icon and text
	    	//
	    	if (m_RestrictedChannelWrapper != null) {
	    		// buildContent has already nulled the wrapper, so this reset only matters when
	    		// buildHeading is called on its own.
	    		m_RestrictedChannelWrapper.removeAllViews();
	    	}
	    	
	    	if (m_RestrictedChannelWrapper == null) {
	    		m_RestrictedChannelWrapper = new LinearLayout(getContext());
	    	    m_RestrictedChannelWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    	    m_RestrictedChannelWrapper.setPadding(0, Screen.ddpX(10), 0, 0);
	    	    m_RestrictedChannelWrapper.setOrientation(LinearLayout.HORIZONTAL);

	    	    // Index 0 of the wrapper puts the notice above the promo image, which was inserted
	    	    // earlier in buildContent.
	    	    m_ContentWrapperView.addView(m_RestrictedChannelWrapper,0);
	    	}
	    	
	    	ImageView iconView = new ImageView(getContext());
	    	iconView.setImageResource(R.drawable.indicator_channel_parental);
	    	iconView.setVisibility(VISIBLE);
	    	iconView.setPadding(Screen.ddpX(8),Screen.ddpY(9),Screen.ddpX(6), 0);
	    	m_RestrictedChannelWrapper.addView(iconView);
	    	
			Utils.createLabel(m_RestrictedChannelWrapper, "Sorry, unavailable for mobile viewing", m_HintFontSize, Utils.restrictedChannelColor(), m_HintFontStyle,false);
	    }
		
		String title = getTitle();
		
		//	build the title
		//
		String yearTitle = "";
		if (isLive()) {
			yearTitle = "LIVE";
		} else if (isNewEpisode()) {
			yearTitle = "NEW";
		} else {
			yearTitle = getReleaseYear();
		}
		
		String headingTitle = "";
		
		// A null title leaves the heading empty, but an empty label is still added so the layout
		// stays the same. "Dune" with year "2021" becomes "<b>Dune</b> / 2021".
		if (title != null) {
			headingTitle += String.format("<b>%s</b>", title);
			
			if (yearTitle != null) { headingTitle += String.format(" / %s", yearTitle); }
		} 
		
		Utils.createLabel(m_ContentLayoutView, Html.fromHtml(headingTitle), m_TitleFontSize, m_TitleTextColor,
				Font.Style.Regular,false);
			
		
		//	build the scheduling information
		//
		Date startTime = getStartTime();
		int timeColor = getTimeStatusColor();
		boolean isRecording = isRecording();
		boolean isVOD = isVOD();
		String timeTitle = "";
		Entitlement entitlement = getEntitlement();
		
		// VOD status: purchase, rental or other entitlement, then a watchlist entry, then plain
		// "Rental". The channel name is appended when present, for example "Rented from X".
		if (isVOD) {
			String channel = getInfoChannel();
			
			if (entitlement != null) {
				// A purchase reads as purchased and a rental as rented; any other type reads as
				// saved.
				if (entitlement.type() == Entitlement.Type.purchase) {
					timeTitle = "Purchased";
				} else if (entitlement.type() == Entitlement.Type.rental) {
					timeTitle = "Rented";
				} else {
					timeTitle = "Saved to Watchlist";
				}	
				timeColor = Utils.recordingTextColor();
				
			} else if (getWatchItem() != null) {
				timeTitle = "Saved to Watchlist";
				timeColor = Utils.recordingTextColor();
			} else {
				timeTitle = "Rental";
				timeColor = m_SubTitleTextColor;
			}
			
			if (channel != null && channel.length() > 0) { timeTitle += String.format(" from %s", channel); }
			
			timeTitle = String.format("<font color='%s'>%s</font>", Utils.formatHtmlColor(timeColor), timeTitle);
		} else if (startTime != null) {
			timeTitle = String.format("%s at %s", Utils.formatScheduleStartDisplayDate(startTime), Utils.formatScheduleDisplayTime(startTime));
			
			if (isRecording) {
				timeTitle  = (getCurrentDateTime().before(startTime) ? "Recording " : "Recorded ") + timeTitle;
			} else { 
				timeTitle  = (getCurrentDateTime().before(startTime) ? "Starting " : "Started ") + timeTitle;
			}
			
			timeTitle = String.format("<font color='%s'>%s</font>", Utils.formatHtmlColor(timeColor), timeTitle);
		}		
		
		// Purchases and rentals get resolution and audio appended. For example, HD with surround
		// "5.1" adds " / HD 5.1 Surround", and without surround data it adds " Stereo".
		if (entitlement != null && (entitlement.type() == Entitlement.Type.purchase || entitlement.type() == Entitlement.Type.rental)) {
			String format = entitlement.resolution();
			
			timeTitle += String.format(" / %s",format);
			
			String surround = getSurround();
			
			//	add the surround data
			//
			if (surround != null && surround.length() > 0) {
				timeTitle += String.format(" %s Surround", surround);
	    	} else {
	    		timeTitle += " Stereo";	
	    	}
		}
			
		// On restricted channels the HTML is flattened to plain text, which drops the font colour.
		TextView timeView = Utils.createLabel(m_ContentLayoutView, isChannelRestricted() ? Html.fromHtml(timeTitle).toString() : Html.fromHtml(timeTitle), m_SubTitleFontSize, m_SubTitleTextColor,
				m_SubTitleFontStyle,false);

		timeView.setPadding(0, Screen.ddpY(2), 0, Screen.ddpY(m_InnerSectionGutterY));
	}
	
	protected void buildCommands() {
		
		if (isVOD()) {
			buildVODCommands();
		} else {
			buildStandardCommands();
		}

	}
	
	/**
	 * History means the start has passed and future means it has not come yet. Current is history
	 * that has not reached its end, so a programme on air is both current and history. Watch
	 * buttons depend on these states and the resume point. A Record button, plus Delete, Skip or
	 * Restore, appears whenever the account has recordings.
	 */
	protected void buildStandardCommands() {
	    Date currentTime = getCurrentDateTime();
		Date startTime = getStartTime();
	    Date endTime = getEndTime();
	    boolean isHistoryItem = startTime != null && startTime.before(currentTime);
	    boolean isCurrentItem = isHistoryItem && endTime != null && currentTime.before(endTime);
	    boolean isFutureItem = startTime != null && currentTime.before(startTime);
	    boolean hasResumePoint = 0 < m_ResumePosition;
		
		ViewGroup buttonsBar = createCommandBar(m_ContentLayoutView);
		buttonsBar.setPadding(0, 0, 0, Screen.ddpY(m_InnerSectionGutterY));
		
	    //	create buttons depending on the current-, history- and future- item status and presence of a resume point
	    //
		if (isAiring() && !isChannelRestricted()) {
			ScheduleItem scheduleItem = getScheduleItem();
		    // A rewind play type above 0 is what allows Start Over on live content and any
		    // watching after it has aired.
		    boolean canWatchFromBeginning = scheduleItem.getRewindPlayType(getContentChannel()) > 0;
	    	    	
	    	//	currently airing and watch-live && watch-from-beginning available...
			//
		    if (isCurrentItem) {
		    	// For example, on air with rewind and a resume point gives Watch Live, Start Over
		    	// and Resume. Without rewind there is only a single Watch button for live.
		    	if (canWatchFromBeginning) {
		    		createCommandButton(buttonsBar, Command.WatchLive, "Watch Live", getGradientColors());
		    		createCommandButton(buttonsBar, Command.WatchFromBeginning, "Start Over", getGradientColors());
		    		
			    	if (hasResumePoint) {
			    		createCommandButton(buttonsBar, Command.WatchFromResumedPosition, "Resume", getGradientColors());
			    	}
		    	} else {
		    		createCommandButton(buttonsBar, Command.WatchLive, "Watch", getGradientColors());
		    	}
		    } else if (isHistoryItem && canWatchFromBeginning) {
		    	if (hasResumePoint) {
		    		createCommandButton(buttonsBar, Command.WatchFromBeginning, "Start Over", getGradientColors());
		    		createCommandButton(buttonsBar, Command.WatchFromResumedPosition, "Resume", getGradientColors());
		    	} else {
		        	createCommandButton(buttonsBar, Command.WatchFromBeginning, "Watch", getGradientColors());
		    	}
		    }
		} else if (isRecording() && isHistoryItem) {
	    	if (hasResumePoint) {
	    		createCommandButton(buttonsBar, Command.WatchFromBeginning, "Start Over", getGradientColors());
	    		createCommandButton(buttonsBar, Command.WatchFromResumedPosition, "Resume", getGradientColors());
	    	} else {
	    		createCommandButton(buttonsBar, Command.WatchFromBeginning, "Watch", getGradientColors());
	    	}
	    }
		
		//	all content can have a record/save command
		//
		if (SherbetData.getInstance().hasRecordings()) {
			createCommandButton(buttonsBar, Command.Record, "Record", Utils.recordingGradientColors());
	    	
	    	//	delete/skip currently recording, recording in history, or currently instantiated recording item
			//
		    if (m_ContentRecording != null) {
		    	// These three buttons all carry Command.Delete with different labels.
		    	// popupDeleteButtons works out the real options from the same state.
		    	if (isHistoryItem) {
		    		createCommandButton(buttonsBar, Command.Delete, "Delete", Utils.neutralGradientColors());
			    } else if (isFutureItem) {
		    		createCommandButton(buttonsBar, Command.Delete, "Skip", Utils.neutralGradientColors());
		    	}
		    } else if (m_ContentRecordingRule != null) {
		    	createCommandButton(buttonsBar, Command.Delete, "Restore", Utils.neutralGradientColors());
		    }
	    }
	}
	
	//	Build commands for On Demand
	//
	protected void buildVODCommands() {
		boolean canRent = false;
		boolean canWatch = false;
		boolean havePrice = false;
		boolean canTrailer = false;
		boolean canSaveDelete = false;

		ViewGroup buttonsBar = createCommandBar(m_ContentLayoutView);
		buttonsBar.setPadding(0, 0, 0, Screen.ddpY(m_InnerSectionGutterY));
		
		FolderAsset asset = getAsset();
		String rentLabel = null;
		double price = -1;
		Entitlement entitlement = getEntitlement();

		if (asset != null) {
			if (entitlement != null && entitlement.playable()) {
				asset.setEntitlement(entitlement);
				canWatch = true;
			} else {
				
				canSaveDelete = true;
				if (asset.entitlements() != null) {
					for (Entitlement item : asset.entitlements()) {
						if (item.type() == Entitlement.Type.rental) {
							// -1 marks "no rental seen". Rentals at 3.99 then 2.99 end as "Rent
							// from $2.99" with symbol "$", and a later 0.0 rental turns the label
							// into "Rent for free".
							if ((price == -1) || (price >  item.price())) {
								price = item.price();
								havePrice = 0.0 < price;
								rentLabel =  havePrice ? String
										.format("Rent from %s%2.2f",
												item.currencySymbol(), price)
										: "Rent for free";
							}
						} else if (item.type() == Entitlement.Type.purchase) {
							// canRent is set by a purchase entitlement and only controls the Own
							// It button.
							canRent = true;
						} else if (item.type() == Entitlement.Type.free) {
							// The free entitlement is stored on the asset so playback uses it.
							asset.setEntitlement(item);
							canWatch = true;
						}
					}
				}
			}

			if (asset.trailer_qvt_url() != null) {
				canTrailer = true;
			}

			int[] gradientColor = m_PlayType == ContentItem.PlayType.WATCHLIST ? Utils.recordingGradientColors(): Utils.vodGradientColors();
			
			if (canWatch) {
				// Unlike the standard commands, Resume comes before Start Over here.
				if (m_ResumePosition > 0) {
					createCommandButton(buttonsBar, Command.WatchFromResumedPosition,
							"Resume", gradientColor);
					createCommandButton(buttonsBar, Command.WatchFromBeginning,
							"Start Over", gradientColor);
				} else {
					createCommandButton(buttonsBar, Command.WatchFromBeginning, "Watch",
							gradientColor);
				}
			}

			if (rentLabel != null) {
				createCommandButton(buttonsBar, Command.VODRent, rentLabel,
						gradientColor);
			}

			if (canRent) {
				createCommandButton(buttonsBar, Command.VODPurchase, "Own It",
						gradientColor);
			}

			if (canSaveDelete) {
				// Watchlist membership, looked up by asset guid, decides between Remove and Save
				// to Watchlist.
				boolean canDelete = SherbetData.getInstance().getWatchList()
						.find(asset.guid()) != null;
				createCommandButton(buttonsBar, canDelete ? Command.VODDelete
						: Command.VODSave, canDelete ? "Remove"
						: "Save to Watchlist",
						canDelete ? Utils.neutralGradientColors() : Utils
								.recordingGradientColors());
			}

			if (canTrailer) {
				createCommandButton(buttonsBar, Command.VODTrailer, "Watch Trailer",
						Utils.neutralGradientColors());
			}
		}

	}
    
	/**
	 * Adds, in order: episode title, short description with a CC note, an air-info line, then a
	 * wrapping bar with rating, stars, genres and duration. The bottom gutter goes on whichever of
	 * the info line and the bar was added last.
	 */
	protected void buildDetailInfo() {
		TextView textView = null;
		
		//	title the episode, if exists
	    String title = getTitle();
		String episodeTitle = getEpisodeTitleEx();
		
		// Skipped when it matches the title ignoring case, so "Pilot" and "pilot" show only once.
		if (episodeTitle != null && (title == null || title.compareToIgnoreCase(episodeTitle) != 0)) {
	    	textView =Utils.createLabel(m_ContentLayoutView, episodeTitle, m_EpisodeTitleFontSize, m_EpisodeTitleTextColor, m_EpisodeTitleFontStyle);
	    }
		
		//	short description
		//
	    String shortDescription = getShortDescripion();

	    if (hasCC()) {
	    	if (shortDescription != null) {
	    		// "A heist." becomes "A heist. (CC).", and with no description the text is just
	    		// "(CC).".
	    		shortDescription += " (CC).";
	    	} else {
	    		shortDescription = "(CC).";
	    	}
	    }
	    
	    if (shortDescription != null) {
	    	textView = Utils.createLabel(m_ContentLayoutView, shortDescription, m_StandardFontSize, m_StandardTextColor, m_StandardFontStyle, false);
		}

	    // textView is whichever of the episode title and short description was created last, and
	    // gets a 10 dp bottom gap.
	    if(textView != null)
	    {
	    	Utils.updatePadding(textView,0, 0, 0, Screen.ddpY(10));
	    }

	    View lastView = null;
	    
	    //	air date and channel
	    String info = getInfoTitle();
	    // The channel is only fetched when there is info text to attach it to, giving "<info> on
	    // <channel>".
	    String channel = info != null ? getInfoChannel() : null;
	    
	    if (channel != null) { info = String.format("%s on %s", info, channel); }
	    if (info != null) {
	    	lastView = textView = Utils.createLabel(m_ContentLayoutView, info, m_InfoFontSize, m_InfoTextColor, m_InfoFontStyle);
		}
	    
	    //	info line: stars, rating, genre list, duration, etc
	    //
	    MultilineLinearLayout infoBar = new MultilineLinearLayout(getContext());
		infoBar.setGutter(5, 0);
		
	    String rating = getRating();
		if (rating != null) {
			Utils.createLabel(infoBar, String.format("RATED %s ", rating), m_InfoFontSize, m_InfoTextColor, m_InfoFontStyle);
		}
		
		int starCount = getStarRatingCount();
		float starValue = getStarRatingValue();
		
		if (0 < starValue) {
			StarRatingControl ratingView = new StarRatingControl(getContext());
			ratingView.setIconCount(starCount);
			ratingView.setValue(starValue);
			infoBar.addView(ratingView);
		}

		// A spacer label separates the rating and stars from the genres.
		if (rating != null || 0 < starValue) {
			Utils.createLabel(infoBar, "  ", m_InfoFontSize, m_InfoTextColor, m_InfoFontStyle);
		}
		
		//	genre list
		//
		ArrayList<String> list = getGenresList();
		
		if (list != null) {
			int listCount = list.size();
			if (listCount > 0) {
				for (int listIndex = 0; listIndex < listCount; ++listIndex) {
					String item = list.get(listIndex).toUpperCase();
				
					// Every genre but the last gets a trailing comma, so [Drama, Crime] reads
					// "DRAMA, CRIME".
					if (listIndex + 1 < listCount) { item += ", "; }
					Utils.createLabel(infoBar, item, m_InfoFontSize, m_InfoTextColor, m_InfoFontStyle);
				}
				Utils.createLabel(infoBar, "  ", m_InfoFontSize, m_InfoTextColor, m_InfoFontStyle);
			}
		}

		//	show the duration
		//
		long duration = getDuration();
		if (0 < duration) {
			String durationName = String.format("%s", Utils.formatScheduleDuration(duration));
			Utils.createLabel(infoBar, durationName, m_InfoFontSize, m_InfoTextColor, m_InfoFontStyle);
		}
		
		
		// An empty bar is never attached, so lastView stays the info line, if any.
		if (infoBar.getChildCount() > 0) {
			m_ContentLayoutView.addView(infoBar);
			lastView = infoBar;
		}
		
		if (lastView != null) {
			Utils.updatePadding(lastView, 0, 0, 0, Screen.ddpY(m_InnerSectionGutterY));
		}

	}
	
	/**
	 * Shown when either the score or the freshness is non-empty. "85" and "fresh" become "85%
	 * Fresh", and the icon is picked by whether the lowercased text contains "rotten".
	 */
	protected void buildCritics() {
		String rtCScore = getRTScore();
		String rtFreshness = getRTFreshness();
		

		//	Rotten Tomatoes text
	    //
	    if ((rtCScore != null && rtCScore.length() > 0)
	      ||(rtFreshness != null && rtFreshness.length() > 0)) {
			Utils.createLabel(m_ContentLayoutView, "CRITICS", m_HeadingFontSize, m_HeadingTextColor, m_HeadingFontStyle);
			
			LinearLayout wraperView = new LinearLayout(getContext());
			wraperView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			wraperView.setOrientation(LinearLayout.HORIZONTAL);
			
			wraperView.setPadding(0, 0, 0, Screen.ddpY(m_InnerSectionGutterY));

	    	m_ContentLayoutView.addView(wraperView);
			
	    	String rtText = "";

	    	if (rtCScore != null && rtCScore.length() > 0) {
	    		// The doubled percent sign is a literal %, so "85" formats as "85%".
	    		rtText += String.format("%s%%", rtCScore);
	    	}
	    	
	    	if (rtFreshness != null && rtFreshness.length() > 0) {
	    		if (rtText.length() > 0) {
	    			rtText += " ";
	    		}
	    		
	    		rtFreshness = Utils.capitalizeString(rtFreshness);
	    		rtText += rtFreshness;
	    	}
			
			Utils.createImageView(wraperView, rtText.toLowerCase().contains("rotten") ? R.drawable.freshness_icon : R.drawable.rotten_tomato_icon);
	    	TextView textView = Utils.createLabel(wraperView, rtText, m_StandardFontSize, m_StandardTextColor, m_StandardFontStyle);
	    	
			// Centres the text vertically next to the icon, 8 units to its right.
			LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			params.setMargins(Screen.ddpX(8),0,0, 0);
			
			textView.setLayoutParams(params);
	     }
	}
    
	/**
	 * Skipped when the long text equals the short one. This compare is case-sensitive, unlike the
	 * episode title check.
	 */
	protected void buildAboutInfo() {
	    String shortDescription = getShortDescripion();
	    String description = getLongDescripion();
	    
	    if (description != null && description.length() != 0 && (shortDescription == null || shortDescription.compareTo(description) != 0)) {
			Utils.createLabel(m_ContentLayoutView, "ABOUT THIS SHOW", m_HeadingFontSize, m_HeadingTextColor, m_HeadingFontStyle);

	    	TextView textView = Utils.createLabel(m_ContentLayoutView, description, m_StandardFontSize, m_StandardTextColor, m_StandardFontStyle,false);
	    	textView.setPadding(0, 0, 0, Screen.ddpY(m_InnerSectionGutterY));
	    }
	}
	
	/**
	 * Returns null and adds nothing for a null or empty list, which updateSectionListCols then
	 * ignores. Every name label opens a search for that name through m_CastListener.
	 */
	protected GridLayout buildSectionList(String title, ArrayList<String> list) {
		GridLayout gridView = null;
		
		if (list != null && !list.isEmpty()) {
			Utils.createLabel(m_ContentLayoutView, title, m_HeadingFontSize, m_HeadingTextColor, m_HeadingFontStyle);

			gridView = new GridLayout(getContext());
			gridView.setColCount(getSectionColCount());
			gridView.setGutterX(10);
			
			for (String item: list)
	    	{
				Utils.createLabel(gridView, item, m_StandardFontSize, m_StandardTextColor, m_StandardFontStyle).setOnClickListener(m_CastListener);
	    	}
	    	
			gridView.setPadding(0, 0, 0, Screen.ddpY(m_InnerSectionGutterY));
	    	m_ContentLayoutView.addView(gridView);
		}
    
		return gridView;
	}
	
	protected void updateSectionListCols(GridLayout gridView) {
		if (gridView != null) {
			gridView.setColCount(getSectionColCount());
		}
		
	}
	
	/**
	 * Prefers the cropped channel icon and falls back to the full one; without either bitmap the
	 * FROM section is skipped.
	 */
	protected void buildChannel() {
		Bitmap icon = null;
		Channel channel = getContentChannel();
		
		if (channel != null) {
			icon = channel.icon_cropped();
			
			if (icon == null) {
				icon = channel.icon();
			}
		}
		
		if (icon != null) {
			Utils.createLabel(m_ContentLayoutView, "FROM", m_HeadingFontSize, m_HeadingTextColor, m_HeadingFontStyle);
			 ImageView iconView = new ImageView(getContext());
	    	 iconView.setImageBitmap(icon);
	    	
	    	  LinearLayout wrapticker = new LinearLayout(getContext());
	    	  wrapticker.addView(iconView);
	    	  wrapticker.setPadding(0, Screen.ddpY(5), 0, Screen.ddpY(m_InnerSectionGutterY));
	    	  
	    	  m_ContentLayoutView.addView(wrapticker);
		}
	}
    
	/**
	 * Appends the icon wrapper after the sections built so far, here after the channel logo.
	 * updateIcon reads getWidth(), which is 0 before the first layout, so the first fetch usually
	 * happens from doLayout.
	 */
	protected void buildIcon() {
		
		if (m_IconWrapper != null) {
			m_IconWrapper.removeAllViews();
		}
		
		m_IconView = null;
		m_IconImage = null;
		
		Thumbnail thumbnail = getThumbnail();
		
		if (thumbnail != null) {
			m_IconWrapper = new LinearLayout(getContext());
			m_IconWrapper.setPadding(0, 0, 0, Screen.ddpY(m_InnerSectionGutterY));

			m_ContentLayoutView.addView(m_IconWrapper);

			updateIcon();
		}
	}


	/**
	 * Inserted at the top of the wrapper only when a promo thumbnail exists, and otherwise left
	 * null for updatePromoIcon to skip.
	 */
	protected void buildPromoIcon() {

		Thumbnail promoThumb = getPromoThumbnail();

		if(promoThumb != null)
		{
			if (m_PromoIconWrapper != null) {
				m_PromoIconWrapper.removeAllViews();
			}

			m_PromoIconView = null;
			m_PromoImage = null;

			if (m_PromoIconWrapper == null) {
				m_PromoIconWrapper = new LinearLayout(getContext());
				m_PromoIconWrapper.setPadding(0, 0, 0, 0);
				m_ContentWrapperView.addView(m_PromoIconWrapper,0);
			}

			updatePromoIcon();
		}
	}
	
	protected void buildCopyrightStudio() {
	    String studio = getStudio();
	    
	    if (studio != null && studio.length() > 0) {
	    	studio = String.format("\u00a9 %s", studio);
	    	
	    	Utils.createLabel(m_ContentLayoutView, "COPYRIGHT", m_HeadingFontSize, m_HeadingTextColor, m_HeadingFontStyle);
			
	    	TextView textView = Utils.createLabel(m_ContentLayoutView, studio, m_StandardFontSize, m_StandardTextColor, m_StandardFontStyle,false);
	    	textView.setPadding(0, 0, 0, Screen.ddpY(m_InnerSectionGutterY));
	    }
	}
	
	protected void buildRecommendations() {

		ArrayList<FolderAsset> recommendationsList = getRecommendationsList();

		if(recommendationsList != null && recommendationsList.size() > 0)
		{
			TextView textView = Utils.createLabel(m_ContentLayoutView, "RECOMMENDATIONS", m_HeadingFontSize, m_HeadingTextColor, m_HeadingFontStyle);
			textView.setPadding(0, 0, 0, Screen.ddpY(10));

			for (FolderAsset folderAsset: recommendationsList)
			{
				
				// A click casts the clicked view back to an asset row and passes its asset to
				// doRecommendation. Any exception, such as a failed cast, is swallowed so the
				// click does nothing.
				OnDemandFolderContentPanel.RegularAssetListItemView  recommendationView = new OnDemandFolderContentPanel.RegularAssetListItemView(getContext(), new android.view.View.OnClickListener() {
			          @Override
			          public void onClick( View v) {
			            try {
							OnDemandFolderContentPanel.AssetListItemView assetView = (OnDemandFolderContentPanel.AssetListItemView)v;
							
							FolderAsset selAsset = assetView.getAsset();
							
							doRecommendation(selAsset);
							
			            } catch (Exception ignored) { }
			          }
			        });
				
				recommendationView.setOuterGutterX(0);
				// create() runs before apply(), which fills the row from the asset.
				recommendationView.create();
				recommendationView.apply(folderAsset);
				
				m_ContentLayoutView.addView(recommendationView);
			}
		}
	}
	
	/**
	 * Does nothing here; subclasses override it to open the chosen asset.
	 */
	protected void doRecommendation(FolderAsset folderAsset) {

	}
	protected void updateIcon()
	{
		updateIcon(getWidth());
	}
	
	/**
	 * The icon is half the inner width, and its height keeps the thumbnail's aspect. For example,
	 * 720 wide with 20 padding each side gives (720-40)/2 = 340, and a 400 by 300 thumbnail gives
	 * 255. A cached bitmap is dropped only when the thumbnail can resize and rejects it. A miss
	 * shows a sized spinner until imageLoaded swaps in the image.
	 */
	protected void updateIcon(int contentW) {

		Thumbnail thumbnail = getThumbnail();
		if (thumbnail != null && m_IconWrapper != null) {
			
			int iconW =  (contentW - m_ContentLayoutView.getPaddingLeft() - m_ContentLayoutView.getPaddingRight())/2;
			int iconH = 0;
			
			if(iconW > 0)
			{
				//	keep the thumbnail aspect ratio
				//
				if (thumbnail.width() > 0)
				{
					// A thumbnail width of 0 leaves the height at 0 instead of dividing by zero.
					iconH =  Math.round((Float.valueOf(thumbnail.height()).floatValue() * Float.valueOf(iconW).floatValue()) / Float.valueOf(thumbnail.width()).floatValue());
				}
				
				if (m_IconImage != null) {
					if (thumbnail.canResize() && !thumbnail.isThumbSuitable(m_IconImage, iconW, iconH)) {
						m_IconImage = null;
					}
				}
				
				if (m_IconImage == null) {
					String url = null;
					
					if (thumbnail.canResize()) {
						url = thumbnail.thumbUrl(iconW, iconH);
					} else {
						url = thumbnail.url();
					}
					
					if (url != null) {
						// Old content is cleared only when a URL exists, so a thumbnail without a
						// URL keeps whatever is already shown.
						m_IconWrapper.removeAllViews();
						m_IconView = null;
						
						Bitmap imageToUse = ImageCache.getInstance().loadImage(url, thumbnail);

						if (imageToUse != null) {
							m_IconImage = imageToUse;
							m_IconView = new ImageView(getContext());
							m_IconView.setImageBitmap(imageToUse);
							m_IconWrapper.addView(m_IconView);
						} else {
							m_IconWrapper.addView(Utils.createCenteredProgress(getContext(), iconW, iconH));
						}
					}
				}
			}
		}
	}

	/**
	 * Matches the loaded request to the icon or promo by identity (==) with the current hooks, so
	 * it works only when a hook returns the same Thumbnail instance that was passed to loadImage.
	 * A null image leaves the wrapper empty, removing the spinner.
	 */
	protected void imageLoaded(final ImageCache.Request request) {
		Thumbnail thumbnail = null;
		
		try
		{
			// Data that is not a Thumbnail leaves it null, and the result is ignored without a
			// relayout.
			thumbnail = (Thumbnail)request.getData();
		}
		catch (Exception ignored) { }
		
		if (thumbnail != null) {
			if (thumbnail == getThumbnail()) {
			
				if (m_IconWrapper != null) {
					m_IconWrapper.removeAllViews();
					
					m_IconImage = request.getImage();
					
					if (m_IconImage != null) {
						m_IconView = new ImageView(getContext());
						m_IconView.setImageBitmap(m_IconImage);
						m_IconWrapper.addView(m_IconView);
					}
				}
			} else {
				if (thumbnail == getPromoThumbnail()) {
					if (m_PromoIconWrapper != null) {
						m_PromoIconWrapper.removeAllViews();

						m_PromoImage = request.getImage();

						if (m_PromoImage != null) {
							m_PromoIconView = new ImageView(getContext());
							m_PromoIconView.setImageBitmap(m_PromoImage);
							m_PromoIconWrapper.removeAllViews();
							m_PromoIconWrapper.addView(m_PromoIconView);
						}
					}
				}
			}
			
			// Runs for any Thumbnail result, even one that matched neither image.
			doLayout();
		}
	}
	
	protected void updatePromoIcon()
	{
		updatePromoIcon(getWidth());
	}

	/**
	 * Like updateIcon, but it uses the full contentW without padding and checks suitability
	 * whether or not the thumbnail can resize. For example, 1080 wide with a 1280 by 720 promo
	 * gives round(607.5) = 608.
	 */
	protected void updatePromoIcon(int contentW) {

		Thumbnail promoThumb = getPromoThumbnail();
		if (promoThumb != null && m_PromoIconWrapper != null ) {

			int promoW =   contentW;
			int promoH = 0;

			if(promoW > 0)
			{
				//	keep the thumbnail aspect ratio
				//
				if (promoThumb.width() > 0)
				{
					promoH =  Math.round((Float.valueOf(promoThumb.height()).floatValue() * Float.valueOf(promoW).floatValue()) / Float.valueOf(promoThumb.width()).floatValue());
				}

				if (m_PromoImage != null) {
					if (!promoThumb.isThumbSuitable(m_PromoImage, promoW, promoH)) {
						m_PromoImage = null;
					}
				}

				if (m_PromoImage == null) {
					String url = null;

					if (promoThumb.canResize()) {
						url = promoThumb.thumbUrl(promoW, promoH);
					} else {
						url = promoThumb.url();
					}

					if (url != null) {
						m_PromoIconWrapper.removeAllViews();
						m_PromoIconView = null;

						Bitmap imageToUse = ImageCache.getInstance().loadImage(url, promoThumb);

						if (imageToUse != null) {
							m_PromoImage = imageToUse;
							m_PromoIconView = new ImageView(getContext());
							m_PromoIconView.setImageBitmap(imageToUse);
							m_PromoIconWrapper.addView(m_PromoIconView);
						} else {
							m_PromoIconWrapper.addView(Utils.createCenteredProgress(getContext(), promoW, promoH));
						}
					}
				}
			}
		}
	}

	/**
	 * A wrapping row with 10 and 10 gutters, already attached to the parent when returned.
	 */
	protected ViewGroup createCommandBar(ViewGroup parentView) {
		MultilineLinearLayout buttonsBar = new MultilineLinearLayout(getContext());
	    buttonsBar.setGutter(10, 10);
	    parentView.addView(buttonsBar);

		return buttonsBar;
	}

	protected TextButtonControl createCommandButton(ViewGroup parentView,int id, String text) {
		return createCommandButton(parentView,id, text, 0xFF808080, 0xFF303030);
	}
	
	/**
	 * Every command button routes its clicks through m_CommandButtonListener using the id set
	 * here, so the id must be a Command constant.
	 */
	protected TextButtonControl createCommandButton(ViewGroup parentView,int id, String text, int titleColor, int backColor) {
		TextButtonControl button = new TextButtonControl(parentView,text,m_ButtonFontSize, titleColor, m_ButtonFontStyle);
		button.setBackgroundColor(backColor);
		button.setId(id);
		button.setOnClickListener(m_CommandButtonListener);
		
		int paddingX = Screen.ddpX(Screen.isTablet() ? 25 : 15);
		int paddingY = Screen.ddpX(5);
		
		button.setPadding(paddingX, paddingY, paddingX, paddingY);
		button.setMinSize(Screen.ddpX(42),Screen.ddpY(Screen.isTablet() ? 50 : 42));
		
		return button;
	}
	
	/**
	 * The gradient title overrides the flat grey title colour from the base overload.
	 */
	protected TextButtonControl createCommandButton(ViewGroup parentView,int id, String title, int[] textColor) {
		TextButtonControl button = createCommandButton(parentView,id, title);
		button.setTitleGradientColors(textColor);
		
		return button;
	}
	
	protected TextButtonControl createCommandButton(ViewGroup parentView,int id, String title, int[] textColor, int backColor) {
		TextButtonControl button = createCommandButton(parentView,id, title);
		button.setTitleGradientColors(textColor);
		button.setBackgroundColor(backColor);
		
		return button;
	}
	
	protected CommandButtonControl createCommandPopupButton(int id, String title) {
		return createCommandPopupButton(id, title, null);
	}
	
	protected CommandButtonControl createCommandPopupButton(int id, String title, String rightTitle) {
		return createCommandPopupButton(id, title, rightTitle, false);
	}
	
	/**
	 * A checked row shows the selected colours and the checkmark. The checked rows built by the
	 * popup builders carry no-op commands, so tapping one changes nothing. The minimum size here
	 * is 42 unscaled, unlike createCommandButton.
	 */
	protected CommandButtonControl createCommandPopupButton(int id, String title, String rightTitle, boolean showCheckmark) {
		CommandButtonControl button = new CommandButtonControl(getContext());
		button.setBackgroundColor(0xFF303030);
		button.setId(id);
		button.setOnClickListener(m_CommandButtonListener);
		button.initTitle(title, m_CommandFontSize, showCheckmark ? m_CommandTextSelColor : m_CommandTextColor, m_CommandFontStyle);
		button.setRightIconWidth(m_CommandCheckmarkIcon.getWidth());
		
		if (rightTitle != null) {
			button.initSubTitle(rightTitle, m_CommandSubFontSize, showCheckmark ? m_CommandSubTextSelColor : m_CommandSubTextColor, m_CommandSubFontStyle);
		}
		
		if (showCheckmark) {
			button.setRightIcon(m_CommandCheckmarkIcon);
		}
		
		int paddingX = Screen.ddpX(15); 
		int paddingY = Screen.ddpX(5);
		button.setPadding(paddingX, paddingY, paddingX, paddingY);
		button.setMinSize(42, 42);
		
		return button;
	}
	
	protected CommandButtonControl createWatchPopupButton(int id, String title, String rightTItle, boolean showCheckmark) {
		CommandButtonControl button = createCommandPopupButton(id, title, rightTItle, showCheckmark);
		button.setTitleGradientColors(Utils.scheduleGradientColors());

		return button;
	}
	
	protected CommandButtonControl createRecordPopupButton(int id, String title, String rightTItle, boolean showCheckmark) {
		CommandButtonControl button = createCommandPopupButton(id, title, rightTItle, showCheckmark);
		button.setTitleGradientColors(Utils.recordingGradientColors());

		return button;
	}
	
	protected CommandButtonControl createDeletePopupButton(int id, String title, String rightTItle, boolean showCheckmark) {
		CommandButtonControl button = createCommandPopupButton(id, title, rightTItle, showCheckmark);
		button.setTitleGradientColors(Utils.neutralGradientColors());

		return button;
	}
	
	/**
	 * Every popup list ends with this row; performCommand handles Cancel by closing panels and
	 * reloading.
	 */
	protected CommandButtonControl createCancelPopupButton() {
		CommandButtonControl button = createCommandPopupButton(Command.Cancel, "CANCEL", null, false);
		button.setTitleGradientColors(Utils.neutralGradientColors());

		return button;
	}
	
	/**
	 * Phones get 2 columns in portrait and 3 in landscape, tablets get 3, and any other device
	 * gets 0.
	 */
	protected int getSectionColCount() {
	   	return Screen.isPhone() ? (m_Orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3) : (Screen.isTablet() ? 3 : 0);
	}
	
	/**
	 * Safe to call repeatedly: it only creates a spinner when none exists and only removes one
	 * that does.
	 */
	protected void setProgress(boolean active) {
		if (active && m_ProgressBar == null) {
			m_ProgressBar = new ProgressBar(getContext(),null,android.R.attr.progressBarStyleSmall);
			addView(m_ProgressBar);
			doLayout();
		} else if (!active && m_ProgressBar != null) {
			removeView(m_ProgressBar);
			m_ProgressBar = null;
		}

	}	

    /**
     * New and All share a title; recordingRuleTypeSubTitle tells them apart.
     */
    protected String recordingRuleTypeTitle(int rule_type) {
        String type_title;
        
        // Unknown and any other value give plain "RECORD", which popupRecordButtons uses for the
        // off row.
        switch (rule_type) {
            case RecordingRule.Type.This:
                type_title = "RECORD THIS EPISODE";
                break;
            case RecordingRule.Type.New:
            case RecordingRule.Type.All:
                type_title = "RECORD SERIES";
                break;
            default:
                type_title = "RECORD";
        }
        
        return type_title;
    }
    
    protected String recordingRuleTypeSubTitle(int rule_type) {
        String sub_type;
        
        switch (rule_type) {
            case RecordingRule.Type.This:
                sub_type = "THIS ONLY";
                break;
            case RecordingRule.Type.New:
                sub_type = "NEW EPISODES ONLY";
                break;
            case RecordingRule.Type.All:
                sub_type = "ALL EPISODES";
                break;
            default:
                sub_type = "OFF";
        }
        
        // Returned with a " / " prefix so it can follow the title, for example " / NEW EPISODES
        // ONLY"; Unknown gives " / OFF".
        return String.format(" / %s", sub_type);
    }
    
    /**
     * Maps a chosen rule type to a command against the current type. The same type gives
     * RecordNOP, nothing to something gives a create, and one type to another gives an update.
     * Choosing Unknown (off) stops the rule when one exists, else deletes the one-off recording.
     * For example, a recording without a rule (type This) with Unknown chosen gives
     * RecordDeleteRecording.
     */
    protected int recordCommand(int rule_type) {
        int command = Command.RecordNOP;
                    
        if (m_ContentRecordingRuleType != rule_type) {
            if (m_ContentRecordingRuleType == RecordingRule.Type.Unknown) {
                switch(rule_type) {
                    case RecordingRule.Type.This:
                        command = Command.RecordCreateTimerThis;
                        break;
                    case RecordingRule.Type.New:
                        command = Command.RecordCreateTimerNew;
                        break;
                    case RecordingRule.Type.All:
                        command = Command.RecordCreateTimerAll;
                        break;
                }
            } else {
                switch(rule_type) {
                    case RecordingRule.Type.This:
                        command = Command.RecordUpdateTimerThis;
                        break;
                    case RecordingRule.Type.New:
                        command = Command.RecordUpdateTimerNew;
                        break;
                    case RecordingRule.Type.All:
                        command = Command.RecordUpdateTimerAll;
                        break;
                    case RecordingRule.Type.Unknown:
                        command = m_ContentRecordingRule != null ? Command.RecordStopTimer : Command.RecordDeleteRecording;
                }
            }
        }
        
        return command;
    }
    
    /**
     * The single in-flight request guard. performCommand, doCommand and purchaseTVOD all refuse to
     * start while it is set, and their listeners clear it on completion.
     */
    public ContentRequest m_CommandRequest = null;
    
    public void clearCommandRequest() {
        if (m_CommandRequest != null) {
            // Cancelled with false as the argument and dropped, so a new command can start.
            m_CommandRequest.cancel(false);
            m_CommandRequest = null;
        }
    }
    
    /**
     * Looks only inside the open popup. A missing popup, or an id belonging to a view of another
     * type, returns null through the caught exception.
     */
    protected CommandButtonControl getCommandButton(int command_id) {
		CommandButtonControl buttonControl = null;
		try
		{
			buttonControl = m_CommandPopup != null ?
					(CommandButtonControl)m_CommandPopup.getContentView().findViewById(command_id) : null;
		}
		catch (Exception ignored) { buttonControl = null; }
		
		return buttonControl;
    }
    
    protected void hideCommandPopup() {
        if (m_CommandPopup != null) {
            m_CommandPopup.dismiss();
            m_CommandPopup = null;
        }
    }
    
    @SuppressWarnings("deprecation")
	protected void showCommandPopup(View anchorView, final ArrayList<CommandButtonControl> buttons, final int commandId) {
        if (SherbetData.getInstance().isLurkerUser()) {
            showLurkerLogin(commandId);
        } else {
            // m_CommandPopup holds a single popup, so the old one is dismissed before it is
            // replaced.
            hideCommandPopup();

			GridLayout contentList = new GridLayout(getContext());

			contentList.setColCount(1);
			contentList.setGutter(0, 0);
			contentList.setBackgroundColor(0xFF282828);

			for (CommandButtonControl control : buttons) {
				contentList.addView(control);
				control.setParentView(contentList);
			}

			// Passing UNSPECIFIED as both specs lets the grid report its natural size, which
			// becomes the popup size.
			contentList.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

			m_CommandPopup = new PopupWindow(getContext());
			m_CommandPopup.setWidth(contentList.getMeasuredWidth());
			m_CommandPopup.setHeight(contentList.getMeasuredHeight());

			m_CommandPopup.setTouchable(true);
			m_CommandPopup.setFocusable(true);
			m_CommandPopup.setOutsideTouchable(false);
			m_CommandPopup.setBackgroundDrawable(new ColorDrawable(0xFF282828));
			m_CommandPopup.setContentView(contentList);
			m_CommandPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
								public void onDismiss() {
									// Keeps the field accurate when the popup closes by any path,
									// such as an outside touch or Cancel.
									m_CommandPopup = null;
								}
							});
				if (anchorView != null) {
					m_CommandPopup.showAsDropDown(anchorView);
			} else {
				Point pos = getPopupLocation();
				m_CommandPopup.showAtLocation(this, Gravity.NO_GRAVITY, pos.x, pos.y);
			}

		}
    }
    
    /**
     * Same state rules as buildStandardCommands, with popup labels. Recordings offer WATCH here
     * whether or not their start has passed, and CANCEL is always last.
     */
    protected ArrayList<CommandButtonControl> popupWatchButtons() {
		ArrayList<CommandButtonControl> buttons = new ArrayList<CommandButtonControl>();
    	
        Date currentTime = getCurrentDateTime();
        Date startTime = getStartTime();
        Date endTime = getEndTime();
        boolean schedule_history = startTime != null && startTime.before(currentTime);
        boolean schedule_current = schedule_history && endTime != null && currentTime.before(endTime);
        boolean has_resume_point = 0 < m_ResumePosition;
        
        if (isAiring() && !isChannelRestricted()) {
        	ScheduleItem scheduleItem = getScheduleItem();
            boolean can_rewind_play = scheduleItem.getRewindPlayType(getContentChannel()) > 0;
        
            if (schedule_current) {
            	if (can_rewind_play) {
            		buttons.add(createWatchPopupButton(Command.WatchLive, "WATCH Live", null, false));
            		buttons.add(createWatchPopupButton(Command.WatchFromBeginning, "WATCH From Beginng", null, false));
            		if (has_resume_point) {
            			buttons.add(createWatchPopupButton(Command.WatchFromResumedPosition, "RESUME", null, false));
            		}
            	} else {
            		buttons.add(createWatchPopupButton(Command.WatchLive, "WATCH Live", null, false));
            	}
            } else if (schedule_history && can_rewind_play) {
            	buttons.add(createWatchPopupButton(Command.WatchFromBeginning, "WATCH From Beginng", null, false));
            	if (has_resume_point) {
            		buttons.add(createWatchPopupButton(Command.WatchFromResumedPosition, "RESUME", null, false));
            	}
            }
        } else if (isRecording()) {
        	buttons.add(createWatchPopupButton(Command.WatchFromBeginning, "WATCH", null, false));
        	if (has_resume_point) {
        		buttons.add(createWatchPopupButton(Command.WatchFromResumedPosition, "RESUME", null, false));
        	}
        }
        
        buttons.add(createCancelPopupButton());
        
        return buttons;
    }
    
    /**
     * Movies get one save or record option only while no rule exists, worded SAVE once the start
     * has passed. Episodes get This (hidden while a series rule is active), New, All and Off, with
     * the current type checked. Each row's id comes from recordCommand, so the checked row is a
     * no-op. For example, with New current, All maps to RecordUpdateTimerAll.
     */
    protected ArrayList<CommandButtonControl> popupRecordButtons() {
		ArrayList<CommandButtonControl> buttons = new ArrayList<CommandButtonControl>();
		
	    Date currentTime = getCurrentDateTime();
	    Date startTime = getStartTime();
	    boolean schedule_history = startTime != null && startTime.before(currentTime);

        //  Schedule types
        
        if (m_ContentMovie) {
			if (m_ContentRecordingRuleType == RecordingRule.Type.Unknown) {
                buttons.add(createRecordPopupButton(Command.RecordCreateTimerThis, schedule_history ? "SAVE MOVIE" : "RECORD MOVIE", null, false));
            }
		} else {
            if (!(m_ContentRecordingRuleType == RecordingRule.Type.New || m_ContentRecordingRuleType == RecordingRule.Type.All)) {
                buttons.add(createRecordPopupButton(recordCommand(RecordingRule.Type.This), !m_ContentMovie ? recordingRuleTypeTitle(RecordingRule.Type.This) : "RECORD MOVIE", !m_ContentMovie ? recordingRuleTypeSubTitle(RecordingRule.Type.This) : null, m_ContentRecordingRuleType == RecordingRule.Type.This));
            }
            buttons.add(createRecordPopupButton(recordCommand(RecordingRule.Type.New), recordingRuleTypeTitle(RecordingRule.Type.New), recordingRuleTypeSubTitle(RecordingRule.Type.New), m_ContentRecordingRuleType == RecordingRule.Type.New));
            buttons.add(createRecordPopupButton(recordCommand(RecordingRule.Type.All), recordingRuleTypeTitle(RecordingRule.Type.All), recordingRuleTypeSubTitle(RecordingRule.Type.All), m_ContentRecordingRuleType == RecordingRule.Type.All));
            buttons.add(createRecordPopupButton(recordCommand(RecordingRule.Type.Unknown), recordingRuleTypeTitle(RecordingRule.Type.Unknown), recordingRuleTypeSubTitle(RecordingRule.Type.Unknown), m_ContentRecordingRuleType == RecordingRule.Type.Unknown));
        }
        
        buttons.add(createCancelPopupButton());

        return buttons;
    }
    
    /**
     * Past recordings offer delete now, plus a pair of deletability rows: never, and when space is
     * needed. Future recordings offer skip. A rule with no recording offers restore, and CANCEL is
     * always last.
     */
    protected ArrayList<CommandButtonControl> popupDeleteButtons() {
		ArrayList<CommandButtonControl> buttons = new ArrayList<CommandButtonControl>();
        
        Date currentTime = getCurrentDateTime();
        Date startTime = getStartTime();
	    boolean schedule_history = startTime != null && startTime.before(currentTime);
        boolean schedule_future = startTime != null && currentTime.before(startTime);

        if (m_ContentRecording != null) {
            //	delete currently recording or previous recording, or skip future recording
        	
        	if (schedule_history) {
                //  Immediate deletion
        		String buttonTitle = "DELETE";
        		String rowSubtitle = String.format(" / %s", "NOW");
        		
        		buttons.add(createDeletePopupButton(Command.DeleteRecording, buttonTitle, rowSubtitle, false));
                
        		rowSubtitle = String.format(" / %s", "NEVER");
        		
                //	recording deletability: never delete, or when space is needed
                //
        		boolean deletable = m_ContentRecording.deletable();
        		// The checked row is the current setting and does nothing. With deletable true,
        		// NEVER is unchecked and sends DeletableOff, while WHEN SPACE IS NEEDED is checked
        		// and sends DeleteNOP.
        		boolean checked = !deletable;
        		int command = !checked ? Command.DeleteRecordingUpdateDeletableOff : Command.DeleteNOP;
        		
        		buttons.add(createDeletePopupButton(command, buttonTitle, rowSubtitle, checked));
                
        		rowSubtitle = String.format(" / %s", "WHEN SPACE IS NEEDED");
        		checked = m_ContentRecording.deletable();
        		command = !checked ? Command.DeleteRecordingUpdateDeletableOn : Command.DeleteNOP;
        		
        		buttons.add(createDeletePopupButton(command, buttonTitle, rowSubtitle, checked));
                
        	} else if (schedule_future) {
        		// A one-off This rule is skipped by deleting the rule; otherwise only this
        		// recording is deleted.
        		int command = m_ContentRecordingRuleType == RecordingRule.Type.This ? Command.RecordSkipTimer : Command.RecordSkipRecording;
            	buttons.add(createDeletePopupButton(command, m_ContentMovie ? "SKIP THIS MOVIE" : "SKIP THIS EPISODE", null, false));
            }
        } else if (m_ContentRecordingRule != null) {   
            //  restore from unrecording state
        	buttons.add(createDeletePopupButton(Command.RecordRestoreTimer , "EPISODE SKIPPED", String.format(" / %s", "RESTORE RECORDING"), false));

        }
        
        buttons.add(createCancelPopupButton());
        
        return buttons;
    }
    
    /**
     * Ignored entirely while a command request is in flight. Popup-opening, watch, VOD and
     * purchase ids are handled here, and every other id, mostly the record and delete choices from
     * popups, goes to processCommand.
     */
    protected void performCommand(final int commandId) {
		if (m_CommandRequest == null) {
			// Searches this panel first. Popup buttons live in a separate window, hence the second
			// lookup in the popup's content view.
			View anchorView = findViewById(commandId); // get the anchor
			
			if (anchorView == null && m_CommandPopup != null && m_CommandPopup.getContentView() != null) {
				anchorView = m_CommandPopup.getContentView().findViewById(commandId);
			}

			MainFrame mainFrame = MainActivity.getInstanceMainFrame(getContext());
			
			Utils.flashBackground(anchorView, 0xFF909090);

			switch (commandId) {
			case Command.Watch:
				showCommandPopup(anchorView, popupWatchButtons(),
						Command.Watch);
				break;

			// Lurker users get the login panel; otherwise the popup closes before playback starts.
			case Command.WatchLive:
				if (SherbetData.getInstance().isLurkerUser()) {
					showLurkerLogin(commandId);
				} else {
					hideCommandPopup();
					processWatchCommand(commandId, getContentItem());
				}
				break;

			case Command.WatchFromBeginning:
				if (SherbetData.getInstance().isLurkerUser()) {
					showLurkerLogin(commandId);
				} else {
					hideCommandPopup();
					processWatchCommand(commandId, getContentItem());
				}
				break;

			case Command.WatchFromResumedPosition:
				if (SherbetData.getInstance().isLurkerUser()) {
					showLurkerLogin(commandId);
				} else {
					hideCommandPopup();
					processWatchCommand(commandId, getContentItem());
				}
				break;

			case Command.Record:
				showCommandPopup(anchorView, popupRecordButtons(),
						Command.Record);
				break;

			case Command.Delete:
				showCommandPopup(anchorView, popupDeleteButtons(),
						Command.Delete);
				break;

			case Command.VODSave:
				updateSavedOnDemand(Command.VODSave);
				break;

			case Command.VODDelete:
				updateSavedOnDemand(Command.VODDelete);
				break;

			case Command.VODRent:
				showPopup(Command.VODRent);
				break;
			case Command.VODPurchase:
				showPopup(Command.VODPurchase);
				break;

			// Plays the asset's trailer URL, after stamping the panel's play type on the asset;
			// nothing happens without a main frame or a trailer.
			case Command.VODTrailer:
				if (mainFrame != null) {
					FolderAsset folderAsset = getAsset();
					String ytvideo = folderAsset != null ? folderAsset
							.trailer_qvt_url() : null;
					if (ytvideo != null) {
						folderAsset.setPlayType(m_PlayType);
						mainFrame.play(folderAsset, ytvideo);
					}
				}
				break;

			case Command.VODRentHD:
				// The first argument matches showPopup's mapping: 2 for rent, 1 for buy.
				displayPurchase(2, true);
				break;
			case Command.VODRentSD:
				displayPurchase(2, false);
				break;
			case Command.VODBUYHD:
				displayPurchase(1, true);
				break;
			case Command.VODBUYSD:
				displayPurchase(1, false);
				break;
			case Command.VODConfirmed:
				purchaseTVOD();
				break;

			// Closes any popup and shown panel, then reloads so the screen reflects changes such
			// as a finished purchase.
			case Command.Cancel:
				hideCommandPopup();
				hidePanel();

				reLoadContent();
				break;

			case Command.ChooseMOP:					
				chooseMOP();
				break;
				
			default:
				processCommand(commandId);
				break;
			}
		}
	}
    
    /**
     * Live plays from position -1, from-beginning from 0, and resume from m_ResumePosition.
     * Nothing happens without a main frame or an item.
     */
    protected void processWatchCommand(int commandId, ContentItem contentItem) {

    	MainFrame mainFrame = MainActivity.getInstanceMainFrame(getContext());
    	
        if (mainFrame != null && contentItem != null) {
        	contentItem.setPlayType(m_PlayType);
        	
			switch (commandId) {
			case Command.WatchLive:
				mainFrame.play(contentItem, -1);
				break;
				
			case Command.WatchFromBeginning:
				mainFrame.play(contentItem, 0);
				break;
				
			case Command.WatchFromResumedPosition:
				contentItem.setPlayType(m_PlayType);				
				mainFrame.play(contentItem, m_ResumePosition);
				break;
			}
        }
    }
    	
    /**
     * A schedule item with its own channel plays directly. Without one, it plays the app's current
     * channel. With no current channel either, it pops back to the nearest channel list above in
     * the stack and returns. Non-schedule items do nothing.
     */
    protected void prepareProcessWatchCommand(final int commandId) {
        ContentItem contentItem = getContentItem();
        
        if (contentItem instanceof ScheduleItem) {
	        ScheduleItem schedule = ((ScheduleItem)contentItem);
            Channel scheduleChannel = schedule.getChannel();

            
            if (scheduleChannel != null) {
                processWatchCommand(commandId, contentItem);
            } else {
                Channel currentChannel = SherbetData.getInstance().getCurrentChannel();

                if (currentChannel == null) {
                	// Scans from the top of the stack down and stops at the first channel list
                	// found.
                	int cmdIndex = m_ContentStack.getPanelCount()-1;
                	
					for (; cmdIndex >= 0; --cmdIndex ) {
						ContentPanel panel = m_ContentStack.getPanel(cmdIndex);
						
						if (panel instanceof ChannelsContentPanel) {
							m_ContentStack.popTo(panel);
							break;
    						
    					}
    				}

                	return; 
                }
                // The channel itself is passed as the content item to play.
                processWatchCommand(commandId, currentChannel);
            }
            
        }
	}
    
    protected void processCommand(int commandId) {
    	// Runs now when no confirmation is needed; otherwise the dialog's OK button runs doCommand
    	// later.
    	if (!confirmCommand(commandId)) {
            doCommand(commandId);
        }
    }
    
    /**
     * Returns true when a dialog was shown. Stopping, deleting, skipping and turning off a
     * recording ask first. The listed setup and update ids, and any id not listed, need no
     * confirmation.
     */
    protected boolean confirmCommand(int commandId) {
        String confirmation = null;
        
        switch (commandId) {
            case Command.RecordCreateTimerThis:
            case Command.RecordCreateTimerNew:
            case Command.RecordCreateTimerAll:
            case Command.RecordRestoreTimer:
            	
            case Command.RecordUpdateTimerThis:
            case Command.RecordUpdateTimerNew:
            case Command.RecordUpdateTimerAll:
            case Command.RecordNOP:
            case Command.DeleteRecordingUpdateDeletableOn:
            case Command.DeleteRecordingUpdateDeletableOff:
            case Command.DeleteNOP:
            	confirmation = null;
            	break;
            	
            case Command.RecordStopTimer:
            	confirmation = "Are you sure you want to stop this recording?";
                break;
                
            case Command.DeleteRecording:
            	confirmation = m_ContentMovie ? "Are you sure you want to delete this movie?" : "Are you sure you want to delete this episode?";
                break;
                
            case Command.RecordSkipTimer:
            case Command.RecordSkipRecording:
            	confirmation = m_ContentMovie ? "Are you sure you want to skip this movie?" : "Are you sure you want to skip this episode?";
            	
                break;
                
            case Command.RecordDeleteRecording:
            	confirmation = m_ContentMovie ? "Are you sure you want to turn this movie recording off?" : "Are you sure you want to turn this episode recording off?";
            	
                break;
        }
        
        // Carries the command id into the dialog. Both buttons share this listener, but only the
        // positive button acts.
        class AlertListener implements DialogInterface.OnClickListener {
        	public int m_CommandId = 0;
        	
        	 public void onClick(DialogInterface dialog, int which) {
        		  if (which == DialogInterface.BUTTON_POSITIVE) {
        			  doCommand(m_CommandId);  
        		  }
        	 }
         }

        boolean can_command = confirmation == null;
        
        if (!can_command) {
        	AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
    	    messageAlert.setTitle(App.appTitle);
    	    messageAlert.setMessage(confirmation);
    	    
    	    AlertListener listener = new AlertListener();
    	    
    	    listener.m_CommandId = commandId;
    	    
    	   
    	    messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", listener);
    	    messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", listener);
    	    
    	    
    	    messageAlert.show();
        }

        return can_command == false;
    }
    
    /**
     * Builds the URL, method and body for the chosen command family, then sends them as the single
     * tracked request. The URL stays null when a needed guid or id is missing, and then nothing is
     * sent. The rule id comes from the rule, or else from the recording.
     */
    protected void doCommand(int commandId) {
        if (m_CommandRequest == null) {
            String post_url = null;
            String post_method = null;
            ContentRequest.PostData post_data = null;
            String schedule_guid = getScheduleGuid();
            int recording_id = m_ContentRecording != null ? m_ContentRecording.recording_id() : 0;
            int recording_rule_id = 0;
            
            if (m_ContentRecordingRule != null) {
                recording_rule_id = m_ContentRecordingRule.recording_rule_id();
            } else if (m_ContentRecording != null) {
                recording_rule_id = m_ContentRecording.recording_rule_id();
            }
            
            // Create and restore POST to a rule URL naming the type, with the schedule guid.
            // Restore uses "this".
            if (commandId == Command.RecordCreateTimerThis || commandId == Command.RecordCreateTimerNew
            		|| commandId == Command.RecordCreateTimerAll || commandId == Command.RecordRestoreTimer) {
				String recording_type = null;

				switch (commandId) {
				case Command.RecordCreateTimerThis:
				case Command.RecordRestoreTimer:
					recording_type = "this";
					break;
				case Command.RecordCreateTimerNew:
					recording_type = "new";
					break;
				case Command.RecordCreateTimerAll:
					recording_type = "all";
					break;
				}

				post_url = schedule_guid != null ? SherbetData.getInstance().makeServerUrl(String.format("/v2/user/recording_rules/%s.json", recording_type)) : null;
				post_method = "POST";

				post_data = new ContentRequest.PostData();

				post_data.add(new BasicNameValuePair("guid", schedule_guid));
			} else if (commandId == Command.RecordUpdateTimerThis
					|| commandId == Command.RecordUpdateTimerNew
					|| commandId == Command.RecordUpdateTimerAll) {
				String recording_type = null;

				switch (commandId) {
				case Command.RecordUpdateTimerThis:
					recording_type = "this";
					break;
				case Command.RecordUpdateTimerNew:
					recording_type = "new";
					break;
				case Command.RecordUpdateTimerAll:
					recording_type = "all";
					break;
				}

				post_url = recording_rule_id != 0 ? SherbetData.getInstance()
						.makeServerUrl(
								String.format("/v2/user/recording_rules/%d.json",
										recording_rule_id)) : null;
				post_method = "PUT";

				post_data = new ContentRequest.PostData();

				post_data.add(new BasicNameValuePair("recording_rule_id",
						String.format("%d", recording_rule_id)));
				post_data.add(new BasicNameValuePair("recording_type",
						recording_type));
				post_data.add(new BasicNameValuePair("recordings_deletable",
						"true"));

			} else if (commandId == Command.RecordStopTimer
					|| commandId == Command.RecordSkipTimer) {
				post_url = recording_rule_id != 0 ? SherbetData.getInstance()
						.makeServerUrl(
								String.format("/v2/user/recording_rules/%d.json",
										recording_rule_id)) : null;

				post_method = "DELETE";
			} else if (commandId == Command.DeleteRecording
					|| commandId == Command.RecordSkipRecording
					|| commandId == Command.RecordDeleteRecording) {
				post_url = recording_id != 0 ? SherbetData.getInstance()
						.makeServerUrl(
								String.format("/v3/user/recordings/%d.json",
										recording_id)) : null;

				post_method = "DELETE";
			} else if (commandId == Command.DeleteRecordingUpdateDeletableOn
					|| commandId == Command.DeleteRecordingUpdateDeletableOff) {
				post_url = recording_id != 0 ? SherbetData.getInstance()
						.makeServerUrl(
								String.format("/v3/user/recordings/%d.json",
										recording_id)) : null;

				post_method = "PUT";
				String deletableString = commandId == Command.DeleteRecordingUpdateDeletableOn ? "true"
						: "false";

				post_data = new ContentRequest.PostData();

				post_data.add(new BasicNameValuePair("deletable", deletableString));
			}
            
            if (post_url != null) {
                m_CommandRequest = new ContentRequest();
                m_CommandRequest.setUrl(post_url);
                m_CommandRequest.setMethod(post_method);
                m_CommandRequest.setPostData(post_data);
                // Storing the id lets the listener find the popup button again and pick the right
                // failure message.
                m_CommandRequest.setData(Integer.valueOf(commandId));
                m_CommandRequest.setListener(commandRequestListener);
                
                CommandButtonControl commandButton = getCommandButton(commandId);
            	if (commandButton != null) {
            		commandButton.setProgress(true);
            	}

                m_CommandRequest.execute();
            }
        }
    }
    
    /**
     * Clears the guard first so new commands are accepted, stops the button spinner, then reports
     * the result.
     */
    protected ContentRequest.Listener commandRequestListener = new ContentRequest.Listener() {
        public void onComplete(final ContentRequest request) {
            m_CommandRequest = null;

            int commandId = 0;
            try {
            	// A missing or non-Integer payload leaves the id at 0, which matches no case in
            	// reportCommand.
            	commandId = (Integer)request.getData();
            } 
            catch (Exception ignored) { }
            
            final CommandButtonControl commandbutton = getCommandButton(commandId);
            if (commandbutton != null) {
            	commandbutton.setProgress(false);
            }

            reportCommand(commandId, request);
        }
    };
    
    /**
     * A non-null response counts as success. Only failures set alert text, chosen per command.
     * Recordings and rules are reloaded either way. A failure alert's OK calls
     * didReportCommand(false), which leaves the popup open; without an alert the result goes
     * straight to didReportCommand.
     */
    protected void reportCommand(int commandId, ContentRequest request) {
	    boolean done = request.getResponse() != null;

	    String alertText = null;
	    Date currentTime = getCurrentDateTime();
	    Date startTime = getStartTime();
	    boolean schedule_history = startTime != null && startTime.before(currentTime);
	    boolean schedule_future = startTime != null && currentTime.before(startTime);
	    
	    if (!done) {
	    	switch (commandId) {
		        case Command.RecordCreateTimerThis:
		            // When the start time is null, neither branch sets text, so a failed create
		            // shows no alert.
		            if (schedule_history) {
		                alertText = m_ContentMovie ? "Failed to save this movie" : "Failed to save this episode";
		            } else if (schedule_future) {
		                alertText = m_ContentMovie ? "Failed to set up recording for this movie" : "Failed to set up recording for this episode";
		            }
		            break;
		        case Command.RecordCreateTimerNew:
		        case  Command.RecordCreateTimerAll:
		            alertText = "Failed to set up series recording";
		            break;
		        case  Command.RecordUpdateTimerThis:
		        case  Command.RecordUpdateTimerNew:
		        case Command.RecordUpdateTimerAll:
		            alertText = "Failed to update your recording";
		            break;
		        case  Command.RecordRestoreTimer:
	            	alertText = "Failed to restore your recording";
		            break;
		        case  Command.RecordStopTimer:
	            	if (m_ContentRecordingRuleType == RecordingRule.Type.This) {
	                    alertText = m_ContentMovie ? "Failed to stop your movie recording" : "Failed to stop your episode recording";
		            } else if (m_ContentRecordingRuleType == RecordingRule.Type.New || m_ContentRecordingRuleType == RecordingRule.Type.All) {
		                alertText = "Failed to stop your series recording";
		            }
		            break;
		        case  Command.RecordSkipTimer:
		        case  Command.RecordSkipRecording:
		            alertText = m_ContentMovie ? "Failed to skip your movie recording" : "Failed to skip your episode recording";
		            break;
		        case  Command.RecordDeleteRecording:
		            alertText = m_ContentMovie ? "Failed to delete your movie recording" : "Failed to delete your episode recording";
		            break;
		        case  Command.DeleteRecording:
		            alertText = m_ContentMovie ? "Failed to delete your movie" : "Failed to delete your recording";
		            break;
		        case  Command.DeleteRecordingUpdateDeletableOn:
		        case  Command.DeleteRecordingUpdateDeletableOff:
		        	alertText = "Failed to update your recording";
		            break;
		        default:
		            break;
	        }
	    	
	    }
	    
	    // Reloads on both success and failure so the screen matches the server.
	    SherbetData.getInstance().reloadRecordings();
	    SherbetData.getInstance().reloadRecordingRules();
	    
	    
	    if(alertText != null)
	    {
		    AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
		    messageAlert.setTitle(App.appTitle);
		    messageAlert.setMessage(alertText);
		    
		    DialogInterface.OnClickListener listener = null;

		    if(done)
		    {
		    	listener = new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			didReportCommand(true);
		    		}
		    	};
		    }
		    else
		    {
		    	listener = new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			didReportCommand(false);
		    		}
		    	};
		    }

		    
		    messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", listener);
		    messageAlert.show();
	
		}
		else
		{
	    	didReportCommand(done);
	    }
	}
    //	check on saved items
    //
    protected void checkWatchList() {
        WatchItem watchItem = getWatchItem();

    	if  (watchItem != null && SherbetData.getInstance().getWatchList().find(watchItem.externalId()) == null) {
    		popContentPanel();
    	} else {
    		buildContent();
    	}
    }
    
	/**
	 * Lurker users are sent to login. Otherwise the asset is saved or removed by guid and the
	 * content reloaded. Without an asset nothing happens.
	 */
	protected void updateSavedOnDemand(int command) {
	    if (SherbetData.getInstance().isLurkerUser()) {
	        showLurkerLogin(command);
	    } else {
		    WatchList watchlist = SherbetData.getInstance().getWatchList();

		    if (getAsset() != null) {
		    	if (command == Command.VODSave) {
		    		watchlist.save(getAsset());
		    	} else if(command == Command.VODDelete) {
		    		watchlist.delete(getAsset().guid());
		    	}

		    	reLoadContent();
	        }
	    }
	}
    
    /**
     * Only success closes the popup and reloads; a failure leaves the popup open so the choice can
     * be retried.
     */
    protected void didReportCommand(boolean done) {
		if(done)
		{
			hideCommandPopup();
			reLoadContent();
		}
    }
    
    /**
     * Maps VODRent to alert type 2 and VODPurchase to 1; any other command gives 0.
     */
    protected void showPopup(int command) {
    	if (SherbetData.getInstance().isLurkerUser()) {
    		showLurkerLogin(command);
    	} else {
    		int type = 0;

    		switch (command) {
    		case Command.VODRent:
    			type = 2;
    			break;
    		case Command.VODPurchase:
    			type = 1;
    			break;
    		}

    		showEntitlementPopup(type);
    	}
    }
    
    /**
     * Remembers the type. With a payment method on file it shows the options panel. Without one it
     * shows a notice, and finishing that notice without cancelling reopens this same popup,
     * repeating until a method exists or the user cancels.
     */
    protected void showEntitlementPopup(int alertType) {
    	SherbetData sherbetData = SherbetData.getInstance();
    	boolean hasVaildPayType = sherbetData.getHasMOP();
    	
    	m_CommandPopupType = alertType;
    	
    	ViewGroup  attachView = null;
		if(hasVaildPayType)
		{
	    	attachView = createEntitlementPopup(alertType);
		}
		else
		{
			String title = alertType == 2 ? "To Rent this Movie we need your payment method"
					: "To Buy this Movie we need your payment method";
			String contentText = "Please visit <font color=\"#EDEDED\">" +
								  sherbetData.getAccountDisplayUrl()+
								  "</font>"+
								  " to supply us with your information";
			attachView = new WhoopsPanel(getContext(), title,  Html.fromHtml(contentText),new WhoopsPanel.Listener() {
    	    	public void onCompeted(boolean canceled) {
    				hidePanel();
    	    			
	    			if (!canceled) {
	    				showEntitlementPopup( m_CommandPopupType);
	    			}
	    		}});
		}
        
       showPanel(attachView, false,true);
    }

    
    
    /**
     * Collects prices and feature lists for entitlements of the alert type, split into HD and
     * other resolutions; the last match of each wins. A price left at -1 omits that button. It
     * then adds the title, the option buttons, the feature text, the rental or purchase note, and
     * the payment line, laid out differently on tablets and phones.
     */
    protected ViewGroup createEntitlementPopup(int alertType)
    {
        String entitlement_title = getTitle();
	    FolderAsset folderAsset = getAsset();
	    Entitlement entitlement = null;	  
	    LinearLayout contentPanelLayout = new LinearLayout(getContext());
	    List<String> cap = null;
	    List<String> 	hd_cap = null;
        String currencyHDCode = "";
        String currencySDCode = "";
        double priceHD = -1;
        double priceSD = -1;
        SherbetData sherbetData = SherbetData.getInstance();
	    
	    contentPanelLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    contentPanelLayout.setOrientation(LinearLayout.VERTICAL);
	    
	    if (folderAsset != null && folderAsset.entitlements() != null) {
	    	for (Entitlement item: folderAsset.entitlements()) {
	    		if (item.type() == alertType) {
	    			entitlement = item;
	    			
	    			if (item.resolution().equals("HD")) {
	    				priceHD = item.price();
	    				currencyHDCode = item.currencySymbol();
	    				
	    				hd_cap = new ArrayList<String>();
	    				// The blank and heading rows count toward capCount, so the first two rows
	    				// of each list use font style 5 and the rest style 3.
	    				hd_cap.add("");
	    				hd_cap.add("HD FEATURES");
	    				hd_cap.add(m_HDScreen);
	    				
	    				String surround = getSurround();
	    				
	    				hd_cap.add(surround != null && surround.length() > 0 ? "5.1 Surround" : "Stereo");
	    				
	    				if (item.closedCaptions()) {
	    					hd_cap.add("Closed Captions");
	    				}
	    				
	    				if (alertType == 2) {
	    					// Seconds are shown as whole hours: 172800 gives "48hr Rental".
	    					hd_cap.add(String.format("%dhr Rental", item.availableDuration()/3600));
	    				}
	    			} else {
	    				priceSD = item.price();
	    				currencySDCode = item.currencySymbol();

	    				cap = new ArrayList<String>();
	    				cap.add("");
	    				cap.add(Screen.isTablet() ? "FEATURES" : "SD FEATURES");
	    				cap.add(m_SDScreen);
	    				
	    				String surround = getSurround();
	    				cap.add(surround != null && surround.length() > 0 ? "5.1 Surround" : "Stereo");
	    				
	    				if (item.closedCaptions()) {
	    					cap.add("Closed Captions");
	    				}
	    				
	    				if (alertType == 2) {
	    					cap.add(String.format("%dhr Rental", item.availableDuration()/3600));
	    				}
	    			}
	    		}
	    	}
	    }

        if (entitlement_title != null) {
            String year = getReleaseYear();

            if (year != null) {
            	entitlement_title += String.format(" / %s", year);
            }
            
			TextView headingView =  Utils.createLabel(contentPanelLayout, entitlement_title, m_TitleFontSize, m_TitleTextColor, m_TitleFontStyle);
			headingView.setPadding(0, 0, 0, Screen.ddpY(10));
        }
        
        Utils.createLabel(contentPanelLayout, alertType == 2 ? "Rental options." : "Purchase options.", 
        		m_CommandFontSize, m_CommandTextColor, Font.Style.Regular).setPadding(0, 0, 0, 15);
        
        GridLayout grid = new GridLayout(getContext());
        grid.setGutterX(5);
        grid.setGutterY(5);
		
		if (Screen.isTablet()) {
			grid.matchColumnWidth(false);	
		}
		
		contentPanelLayout.addView(grid);
		
		final String strPurchase = alertType == 2 ? "RENT" : "BUY";
       
		if(priceSD >= 0)
		{
			int id = alertType == 2 ? Command.VODRentSD : Command.VODBUYSD;

	       // The SD button comes before HD. A price of 3.99 with symbol "$" reads "RENT SD $3.99",
	       // and 0 reads "RENT SD FREE".
	       createCommandButton(grid,id, 0 < priceSD ? String.format("%s SD %s%2.2f", strPurchase, currencySDCode, priceSD) : String.format("%s SD FREE", strPurchase), Utils.vodGradientColors(),0xFF5E5E5E);
		}
		if(priceHD >= 0)
		{
			int id = alertType == 2 ? Command.VODRentHD : Command.VODBUYHD;
	       createCommandButton(grid, id, 0 < priceHD ? String.format("%s HD %s%2.2f", strPurchase, currencyHDCode, priceHD) : String.format("%s HD FREE", strPurchase), Utils.vodGradientColors(),0xFF5E5E5E);
		}
		
        // The rental note appends rentalData() from the last matched entitlement, or nothing when
        // none matched.
        String rentalData = alertType == 2 ? "If HD is rented, the SD format will be played if " +
        															"you watch this rental on a PC/Mac, Tablet or phone. " +
        															(entitlement != null ? entitlement.rentalData() : "") : 
        															"If HD is purchased, the SD format will be played if " +
        															"you watch this purchase on a PC/Mac, Tablet or phone. " +
        															"Once purchased, you can enjoy this movie anytime, " +
        															"on all you " + App.appTitle + " devices.";
       
       String payment = null;

       // The payment line appears only when some option costs money.
       if (priceSD > 0 || priceHD > 0) {
    	   SherbetData data = SherbetData.getInstance();
    	   String paymentDetail = data.getPaymentType() != null ? data.getPaymentType().displayText() : "";
    	   
    	   payment = alertType == 2 ? "Upon clicking Rent, your " :
    		     														"Upon clicking Buy, your ";
    	   payment += paymentDetail;
    	   payment += " will be charged.";
       }
       
       if (Screen.isTablet()) {
    	   // Both lists sit side by side, SD left and HD right, padded with blanks to the longer
    	   // length. With only one list, it goes in a single column.
    	   if (hd_cap != null && cap != null) {
    		   int hdCount = Math.max(hd_cap.size(), cap.size());
    		   int capCount = 2;
    		   int fontSize = 16;
    		   
    		   grid.setColCount(2);
    		   
               for (int index = 0; index < hdCount; ++index) {
            	   Utils.createLabel(grid, index < cap.size() ? cap.get(index) : "", fontSize, this.m_StandardTextColor,capCount>0 ? 5 : 3);
            	   Utils.createLabel(grid, index < hd_cap.size() ? hd_cap.get(index) : "", fontSize, this.m_StandardTextColor,capCount>0 ? 5 : 3);
            	   capCount--;
               }
    	   } else {
    		   List<String> capDescrption = cap != null ? cap : hd_cap;
    		   int capCount = 2;
    		   int fontSize = 16;
    		   
    		   
    		   grid.setColCount(1);
               for (String caption: capDescrption)
               {
            	   Utils.createLabel(grid, caption, fontSize, this.m_StandardTextColor,capCount>0 ? 5 : 3);
            	   capCount--;
               }
    	   }   
    	   
    	   TextView rentalDataText = Utils.createLabel(contentPanelLayout, rentalData, m_CommandFontSize, m_CommandTextColor, Font.Style.Regular,false);
    	   
    	   rentalDataText.setPadding(0, Screen.ddpY(16), 0, Screen.ddpY(32));

    	   if(payment != null)
    	   {
    		   TextView paymentView = Utils.createLabel(contentPanelLayout, payment, m_CommandFontSize, m_CommandTextColor, Font.Style.Regular,false);
    		   paymentView.setPadding(0, 0, 0, Screen.ddpY(32));
    		   
    		   paymentView.measure(0, 0);
        	   // The gradient shader spans the text's measured width, so the colours run across
        	   // the whole sentence.
        	   Shader shader = new LinearGradient(0,0,paymentView.getMeasuredWidth(),0, Utils.vodGradientColors(), new float[] { 0.0F, 1.0F }, Shader.TileMode.CLAMP);

        	   paymentView.getPaint().setShader(shader);
    	   }
    	   
    	   ViewGroup commandBar = createCommandBar(contentPanelLayout);
    	   
    	   if (sherbetData.getHasMultipleMOP()) {
    		   createCommandButton(commandBar, Command.ChooseMOP, "Change Payment Method", m_TitleTextColor,0xFF5E5E5E);
    	   }

    	   //CANCEL BUTTON
    	   createCommandButton(commandBar, Command.Cancel, "CANCEL", m_TitleTextColor,0xFF5E5E5E);
           
       } else {
    	      // On phones the feature lists go straight into the panel below the buttons grid, SD
    	      // first, each with its own two-row heading count.
    	      grid.setColCount(2);
    	      
    	      int capCount = 2;
    	      if (cap != null) {
		           for (String caption: cap)
		           {
		        	   int fontSize = 16;
		        	   Utils.createLabel(contentPanelLayout, caption, fontSize, this.m_StandardTextColor, capCount>0 ? 5 : 3);
		        	   capCount--;
		           }
    	      }
	           
    	      int hdCapCount = 2;
    	      if (hd_cap != null) {
		           for (String caption: hd_cap)
		           {
		        	   int fontSize = 16;
		        	   
		        	   Utils.createLabel(contentPanelLayout, caption, fontSize, this.m_StandardTextColor, hdCapCount>0 ? 5 : 3);
		        	   hdCapCount--;
		           }
    	      }
	
	           TextView rentalDataText = Utils.createLabel(contentPanelLayout, rentalData, m_CommandFontSize, m_CommandTextColor, Font.Style.Regular,false);
	           rentalDataText.setPadding(0, Screen.ddpY(16), 0, 0);

	           TextView paymentText =  Utils.createLabel(contentPanelLayout, payment, m_CommandFontSize, m_CommandTextColor, Font.Style.Regular,false);
	           paymentText.setPadding(0, Screen.ddpY(32), 0, Screen.ddpY(32));
	        	   
	           paymentText.measure(0, 0);
	           Shader shader = new LinearGradient(0,0,paymentText.getMeasuredWidth(),0, Utils.vodGradientColors(), new float[] { 0.0F, 1.0F }, Shader.TileMode.CLAMP);
	        	       
	           paymentText.getPaint().setShader(shader);
	           
	           if (sherbetData.getHasMultipleMOP()) {
	        	   createCommandButton(contentPanelLayout, Command.ChooseMOP, "Change Payment Method", m_TitleTextColor,0xFF5E5E5E);
	           }
	           
	           
		}    
		
		return contentPanelLayout;
    }
        
    /**
     * Shows the payment method chooser. Whether it is cancelled or not, it then reopens the
     * entitlement popup with the remembered type.
     */
    protected void chooseMOP() {
    	SelectMethodOfPayment selectMethodOfPayment = new SelectMethodOfPayment(getContext(), new SelectMethodOfPayment.Listener() {
    		public void onCompeted(boolean canceled) {
    			// showPanel puts the popup in place of this list; popping it first would block the push
    			showEntitlementPopup(m_CommandPopupType);
    		}
    	});
    	
    	
    	showPanel(selectMethodOfPayment, false,false);
    }
    
    /**
     * Closes the options panel, then purchases the first entitlement matching the type and
     * resolution. For example, VODRentHD gives type 2 with HD true.
     */
    protected void displayPurchase(int type, boolean hd) {
		FolderAsset asset = getAsset();

		hidePanel();

		if (asset != null && asset.entitlements() != null) {
			for (Entitlement item : asset.entitlements()) {
				if ((item.type() == type)
						&& hd == item.resolution().equals("HD")) {
					displayPurchase(item);
					break;
				}
			}
		}
	}
    
    /**
     * Marks the chosen entitlement on the asset by external id, which purchaseTVOD then reads.
     * With the verification flag set, the result returns through MainActivity and is handed to the
     * UI thread before it continues or logs the failure.
     */
    protected void displayPurchase(Entitlement entitlement) {
        FolderAsset asset = getAsset();
        asset.setEntitlement(entitlement.externalId());
    
        if (m_VerifySamsungPassword) {
        	MainActivity.getInstance().verifySamsungPassword(new MainActivity.Listener() {
        		public void onActivityResult(int resultCode) {
        			if (resultCode == Activity.RESULT_OK) {
        				
        				
        				Utils.runOnUiThread(DetailContentPanel.this, new Runnable() {
        					public void run() {
        						purchaseTVOD();
        					}
        				});
        				
        			} else {
        				Utils.runOnUiThread(DetailContentPanel.this, new Runnable() {
        					public void run() {
        						passwordFailure();
        					}
        				});
        			}
        		}  
        	});
        } else {
        	purchaseTVOD();
        }
    }
    
    private void passwordFailure() {
    	//	for now just log the failure
    	//
    	Log.d("Sherbet","Password failure");

    }
    
    /**
     * Logs any response body, then shows a notice. Choosing to continue rather than cancel runs
     * purchaseTVOD again.
     */
    protected void purchaseFailed(String responseText) {
    	SherbetData data = SherbetData.getInstance();
    	final String str = "There was a problem charging your account due to an expired or invalid credit card.";
    	final CharSequence message = Html.fromHtml("Please visit <font color=\"#EDEDED\">"+data.getAccountDisplayUrl()+"</font> to update your payment");
        
        if (responseText != null) {
        	Log.d("Sherbet","Purchase failed: " + responseText);
        }
            
        WhoopsPanel whoopsPanel = new WhoopsPanel(getContext(), str,message,new WhoopsPanel.Listener() {
        	public void onCompeted(boolean canceled) {
        		hidePanel();
        		
        		if (!canceled) {
        			purchaseTVOD();
        		}
        	}
        });
        
        showPanel(whoopsPanel, false,false);
    }
    
    /**
     * Adds the new entitlement to the shared list, then shows a confirmation with title and year,
     * rented or purchased with resolution, a watchlist note, and for rentals the deadline. Watch
     * Now sends WatchFromBeginning, and Watch Later sends Cancel, which hides the panel and
     * reloads.
     */
    protected void purchaseDone(Entitlement entitlement) {
    	LinearLayout contentPanelLayout = new LinearLayout(getContext());
        String entitlement_title = getTitle();
        boolean hd = entitlement.resolution().equals("HD");
    
        SherbetData.getInstance().getEntitlements().addAndSort(entitlement);
        
        if (entitlement_title != null) {
        	String year = getReleaseYear();
        	
        	if (year != null) { entitlement_title += String.format(" / %s", year); }
        	
        	TextView alert_title = Utils.createLabel(contentPanelLayout, entitlement_title, m_TitleFontSize, m_CommandSubTextSelColor, m_TitleFontStyle);
        	
        	alert_title.setPadding(0, 0, 0, Screen.ddpY(2));
        }
        
        CharSequence subtitle = Html.fromHtml(String.format("<font color=\"#e7f403\">%s</font> / %s", entitlement.type() == Entitlement.Type.rental ? "Rented" : "Purchased", hd ? m_HDScreen : m_SDScreen));
        
        TextView subtitle_text = Utils.createLabel(contentPanelLayout, subtitle, m_StandardFontSize, m_StandardTextColor, m_StandardFontStyle);
        
        subtitle_text.setPadding(0, 0, 0, Screen.ddpY(20));

        Utils.createLabel(contentPanelLayout, Html.fromHtml("This movie has been added to your <font color=\"#e7f403\">Watchlist.</font>"), m_StandardFontSize, m_StandardTextColor, m_StandardFontStyle);
        
        if (entitlement.type() == Entitlement.Type.rental) {
            // For example, a playableUntil date formats as "Mar 4", and 172800 seconds reads "48
            // hour rental".
            String downloadRental = String.format("You have until %s to watch this %d hour rental.",
            		Utils.formatDate(entitlement.playableUntil() , "MMM d"),entitlement.availableDuration()/3600);
            
            Utils.createLabel(contentPanelLayout, Html.fromHtml(downloadRental), m_StandardFontSize, m_StandardTextColor, m_StandardFontStyle);
        }
		contentPanelLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		contentPanelLayout.setOrientation(LinearLayout.VERTICAL);

       ViewGroup commandBar = null;
       if (Screen.isTablet()) {
    	   commandBar = new MultilineLinearLayout(contentPanelLayout, Screen.ddpX(10), Screen.ddpY(10));
    	} else {
			GridLayout gridView = new GridLayout(contentPanelLayout, 2, Screen.ddpX(10), Screen.ddpY(10));
			commandBar = gridView;
		}
        
       commandBar.setPadding(0, Screen.ddpY(22), 0, 0);
       
       createCommandButton(commandBar, Command.WatchFromBeginning, "Watch Now", Utils.recordingGradientColors(),0xFF5E5E5E);
       
       createCommandButton(commandBar, Command.Cancel, "Watch Later", m_TitleTextColor,0xFF5E5E5E);

       showPanel(contentPanelLayout, false,true);
    }
    
    /**
     * Requires an asset with a chosen entitlement and no request in flight. The response is parsed
     * into an Entitlement in onPostExecute. onComplete then clears the guard, stops the spinner,
     * and shows either the confirmation or the failure notice.
     */
    protected void purchaseTVOD() {
    	FolderAsset folderAsset = getAsset();
    	String password = m_Password == null ? null : m_Password.getText().toString();
    	
		// The options panel closes before the request starts, so the spinner shows over the detail
		// content.
		hidePanel();
    	
    	if (folderAsset != null && folderAsset.entitlement() != null && m_CommandRequest == null) {
        	setProgress(true);
        	m_CommandRequest = new ContentRequest(password == null ? folderAsset.entitlement().transactUrl() : folderAsset.entitlement().verifiedTransactUrl(), new ContentRequest.Listener() {
    			private Entitlement entitlement = null; 
    			
    			public void onPostExecute(final ContentRequest request) {
    				try {
    					// A parse failure is logged and leaves entitlement null, which onComplete
    					// treats as a failed purchase.
    					entitlement = new Entitlement(request.getObjectResponse());
    				} catch (Exception exception) {
    					Log.d("Sherbet", "Load Entitlement failed " + Log.getStackTraceString(exception));			
    				}
    			}
        		
    			public void onComplete(ContentRequest request) {
    				Log.d("Sherbet", "purchase Done");			

    				m_CommandRequest = null;
					setProgress(false);
        				
    				if (entitlement != null) {
    					purchaseDone(entitlement);
    				} else {
    					purchaseFailed(request.getResponseString());
        			}
        		}
        	});            
        	m_CommandRequest.setMethod("POST");
        	
			ContentRequest.PostData postData = new ContentRequest.PostData();
			
			SherbetData data = SherbetData.getInstance();

			
			// The current payment type's guid identifies what to charge, and the password is added
			// only on the verified path.
			postData.add(new BasicNameValuePair("method_of_payment_guid", data.getPaymentType().guid()));
	    	if (password != null) {
				postData.add(new BasicNameValuePair("password", password));
	        }
	    	
	    	m_CommandRequest.setPostData(postData);
	    	
	        Log.d("Sherbet", "Purchase asset " + m_CommandRequest.getUrl());
	        
	    	m_CommandRequest.execute();
    	}
    }
    
  
    
    /**
     * The login action depends on the content: LINEAR for airing, TVOD for on-demand, DEFAULT
     * otherwise. The command id travels with the panel.
     */
    protected void showLurkerLogin(int commandId) {
     	LurkerLoginContentPanel.LurkerLoginAction lurkerloginAction = LurkerLoginContentPanel.LurkerLoginAction.DEFAULT;
     	
        if (isAiring()) {
            lurkerloginAction = LurkerLoginContentPanel.LurkerLoginAction.LINEAR;
        } else if (isVOD()) {
            lurkerloginAction = LurkerLoginContentPanel.LurkerLoginAction.TVOD;
        
        }
        
        
        LurkerLoginContentPanel lurkerLoginPanel = new LurkerLoginContentPanel(getContext(), lurkerloginAction, commandId);
    	
    	pushContentPanel(lurkerLoginPanel);
    }
  
    /**
     * On tablets the panel shows as a popup that replaces any open one. On other devices it is
     * pushed after this panel as a ContentHolderPanel, in place of any shown above it. When
     * confirmation is true, outside touches are disabled.
     */
    protected void showPanel(ViewGroup panel, boolean confirmation, boolean paddingScroll) {
    	// Insets are 32 on tablets and 10 elsewhere, scaled per axis before use as padding.
    	final int insetX = Screen.isTablet() ? 32 : 10;
        final int insetY = Screen.isTablet() ? 32 : 10;
        
        panel.setPadding(Screen.ddpX(insetX), Screen.ddpY(insetY), Screen.ddpX(insetX), Screen.ddpY(insetY));
        
        if (Screen.isTablet()) {
    		
        	PopupPanel popup = new PopupPanel(getContext(),panel);
        
    		if( confirmation)
    		{
        		popup.setOutsideTouchable(false);
    		}
    		
    		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
						public void onDismiss() {
							m_CommandPopup = null;
						}
					});
    		
        	popup.setContentView(panel);
			
        	// Dismissing before assigning keeps the old popup's dismiss listener, which nulls the
        	// field, from clearing the new popup.
        	if (m_CommandPopup != null) { m_CommandPopup.dismiss(); }
			m_CommandPopup = popup;
			
			Point pos = getPopupLocation();
			
			popup.showAtLocation(this, Gravity.NO_GRAVITY, pos.x, pos.y);

		} else {
			// On non-tablets the panel becomes a stack entry, so hidePanel removes it by popping
			// the stack instead of dismissing a popup.
			ContentPanel contentPanel = new ContentHolderPanel(getContext(), panel,paddingScroll);
			pushContentPanelAfter(contentPanel);
		}
    }

    /**
     * Clears the password, closes any popup, and on phones with a stack removes panels. Given a
     * view, it pops only the topmost holder panel wrapping that view; given null, it pops
     * everything above this panel.
     */
    void hidePanel(View hideFromView) {
		m_Password = null;

		if (m_CommandPopup != null) {
			m_CommandPopup.dismiss();
			m_CommandPopup = null;
		}

		if (Screen.isPhone() && m_ContentStack != null) {
			if (hideFromView != null) {

				int cmdIndex = m_ContentStack.getPanelCount() - 1;

				for (; cmdIndex >= 0; --cmdIndex) {
					ContentPanel panel = m_ContentStack.getPanel(cmdIndex);
					ContentHolderPanel attachPanel = null;
					
					// instanceof is already false for null, so only holder panels are compared.
					if (panel != null && panel instanceof ContentHolderPanel ) {
						attachPanel = (ContentHolderPanel) panel;
					}
					
					View contentView = attachPanel != null ? attachPanel.getContentView() : null;

					if (contentView != null && contentView == hideFromView) {
						m_ContentStack.pop(panel);
						break;
					}
				}

			} else {
				m_ContentStack.popTo(this);
			}
		}
    }

    void hidePanel() {
    	hidePanel(null );
    }

    /**
     * Re-measures an open popup at most the panel width less its padding and resizes it; without a
     * popup it assumes 75 by 200. Portrait centres it horizontally at y = screen height minus
     * panel height. Landscape right-aligns and centres it vertically, so a 1280 by 720 screen and
     * a 300 by 400 popup give (980, 160).
     */
    protected Point getPopupLocation() {
        int popupWidth = 75;
        int popupHeight = 200;
        
        if (m_CommandPopup != null) {
            View popupView = m_CommandPopup.getContentView();
            
            int widthSpec =  MeasureSpec.makeMeasureSpec(getWidth() - popupView.getPaddingLeft()-popupView.getPaddingRight(), MeasureSpec.AT_MOST);
            popupView.measure(widthSpec, 0);
            
            popupWidth = popupView.getMeasuredWidth();
            popupHeight = popupView.getMeasuredHeight();
            
            m_CommandPopup.setWidth(popupWidth);
            m_CommandPopup.setHeight(popupHeight);
        }
        
        if  (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            return new Point((Screen.width()-popupWidth)/2, Screen.height()-getHeight());
        }
        	
        return new Point(Screen.width()-popupWidth, (Screen.height()-popupHeight)/2);
    }
  
    /**
     * True only when this panel is the bottom entry of a non-empty stack.
     */
    private boolean isFirstContentPanelInStack() {
    	return m_ContentStack != null 
    			&& m_ContentStack.hasContent() 
    			&& m_ContentStack.getPanel(0) == this;
    }
    
	/**
	 * The clicked name's text becomes a search group, and its results panel is pushed.
	 */
	protected View.OnClickListener m_CastListener = new View.OnClickListener() {
	     public void onClick(View v) {
	    	 if (v instanceof TextView) {
	    		 
	    		 TextView singleView = (TextView)v;
	    		
	    		 String text = singleView.getText().toString();
	    		 Log.d("Sherbet",String.format("Clicked cast member %s", text));
	    		
	    		 SearchGroup group = new SearchGroup(text);
	    		
	    		 SearchGroupContentPanel panel = new SearchGroupContentPanel(group, getContext());
	    		 pushContentPanel(panel);
	    	 }
	    	 
	     }
	};

	/**
	 * Every command button and popup row shares this listener; the view id is the command.
	 */
	protected View.OnClickListener m_CommandButtonListener = new View.OnClickListener() {
	     public void onClick(View v) {
	    	 performCommand(v.getId());
	     }
	};
	
	/**
	 * Runs on a timer thread, so it hands performCommand to the UI thread.
	 */
	public class PerformCommandTimerTask extends TimerTask {
		int commandId;
		
		PerformCommandTimerTask(int id) {
			commandId = id;
		}
		
		public void run() {
			Utils.runOnUiThread(DetailContentPanel.this, new Runnable() {
				public void run() {
					performCommand(commandId);
				}
			});
		}
	}
}
