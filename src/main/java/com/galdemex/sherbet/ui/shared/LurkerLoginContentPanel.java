/*
 * Shows a login screen whose layout comes from a remote JSON config. The config is fetched once
 * into a static object shared by every instance. The entry under "start" for the panel's login
 * action names a panel definition, and each item of that definition's "content" array becomes a
 * label, image, spacing, login form or error banner in a scrolling vertical layout. Uncached
 * images show a placeholder that is swapped out when the data listener reports them loaded. The
 * embedded form signs the user in through SherbetData callbacks (login result, then profile
 * update, then data status), and on completion either hands a watch command to a detail panel on
 * the stack or pops to the root.
 */
package com.galdemex.sherbet.ui.shared;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.R;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.ImageCache;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.player.SherbetPlayerControl;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.controls.CheckboxButtonControl;
import com.galdemex.sherbet.ui.controls.GridLayout;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Font;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LurkerLoginContentPanel extends ContentPanel
{
	/**
	 * Each value selects a key in the config's "start" object (see getLoginPanelDefForAction),
	 * which in turn names the panel definition to build.
	 */
	public enum LurkerLoginAction {
		DEFAULT,
		LINEAR,
		PREVIEW_OVER,
		TVOD
	}
	
	/**
	 * Static, so one fetched config serves every instance for the life of the process; while it is
	 * null, ensureContent starts a new request.
	 */
	static JSONObject m_lurkerConfigUI = null;
	
	protected RootHeadingBar m_HeadingBar = null;
	protected ScrollView m_ContentScrollView = null;
	protected LinearLayout m_ContentLayoutView = null;
	protected LurkerLoginErrorBaner m_ErrorBanner = null;
	protected LurkerLoginControl m_LoginControl = null;
	public LurkerLoginAction m_LoginAction = LurkerLoginAction.DEFAULT;
	protected ProgressBar m_ProgressBar;
	
	protected ContentRequest m_configRequest = null;
	protected JSONObject m_PanelDef = null;
	/**
	 * Maps each image URL to the wrapper that shows it, so imageLoaded can find the placeholder to
	 * replace. A later image entry with the same URL overwrites the earlier map entry.
	 */
	protected Map<String, LinearLayout> m_IconWrappers = new HashMap<String, LinearLayout>();
	/**
	 * Passed on to the nearest DetailContentPanel in onComplete when it falls in the watch-command
	 * range, and forwarded to any sign-up panel pushed from here.
	 */
	protected int m_DetailCommand;
	
	/**
	 * Each built view gets id = content index + 42, for example index 3 gives id 45. The click
	 * listener subtracts this again to look up the view's content definition.
	 */
	private final int m_contentBaseId = 42;
	
	public LurkerLoginContentPanel(Context context, LurkerLoginAction loginAction) {
		this(context, loginAction, 0);
	}
	
	public LurkerLoginContentPanel(Context context, LurkerLoginAction loginAction, int detailCommand) {
		super(context);

		m_DetailCommand = detailCommand;
		
		// The scroll view holds one vertical linear layout, and every built content view is
		// appended to that layout.
		m_ContentScrollView = new ScrollView(getContext());
		m_ContentLayoutView = new LinearLayout(getContext());
		
		m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
		m_ContentLayoutView.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), Screen.ddpY(10));
		
		m_ContentScrollView.addView(m_ContentLayoutView);
		
		addView(m_ContentScrollView);

    	// The Progress Bar
		m_ProgressBar = Utils.createProgressBar(this, android.R.attr.progressBarStyleSmall);
		m_ProgressBar.setVisibility(View.INVISIBLE);
		
		m_LoginAction = loginAction;
	}
	
	@Override
	protected void doLayout(int contentWidth, int contentHeight)
	{
		int contentY = 0;
		int contentH = contentHeight;
		
		if(m_HeadingBar != null) {
			// The heading bar takes the top Screen.ddpY(m_ContentHeight) pixels, and the scroll
			// view gets the rest of the height below it.
			m_HeadingBar.layout(0, contentY, contentWidth, contentY + Screen.ddpY(m_HeadingBar.m_ContentHeight));
			
			contentY += Screen.ddpY(m_HeadingBar.m_ContentHeight);
			contentH -= Screen.ddpY(m_HeadingBar.m_ContentHeight);
		}
			
		// Layout the Progress Bar
		m_ProgressBar.measure(0, 0);
		// The spinner is drawn at 1.5 times its measured size and centred on the whole panel,
		// heading bar included. For example, a measured 32x32 bar in a 720-wide panel becomes
		// 48x48 at x = (720 - 48) / 2 = 336.
		int progressWidth = m_ProgressBar.getMeasuredWidth() * 3 / 2;
		int progressHeight = m_ProgressBar.getMeasuredHeight() * 3 / 2;
		int progressX = (contentWidth - progressWidth) / 2;
		int progressY = (contentHeight - progressHeight) / 2;
		m_ProgressBar.layout(progressX, progressY, progressX + progressWidth, progressY + progressHeight);
		
		m_ContentScrollView.layout(0, contentY, contentWidth, contentY + contentH);
		
		// Width is forced to the panel width. A height spec of 0 means UNSPECIFIED, so the layout
		// takes its full content height and the scroll view handles any overflow.
		m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0);
		m_ContentLayoutView.layout(0, 0, contentWidth, m_ContentLayoutView.getMeasuredHeight());
	}
	
	@Override
	public void activate() {
		super.activate();
		
		// Listen for specific data events
		SherbetData sherbetData = SherbetData.getInstance();
		// Registered only while active, so image-loaded events that arrive after deactivate are
		// not applied to this panel.
		sherbetData.addListener(sherbetDataListener);
		
		// Create Heading Bar ?
		if(m_ContentStack.rootPanel() == this) {
			createHeadingBar();
		}
		
		ensureContent();
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		
		// Stop listening for data events
		SherbetData sherbetData = SherbetData.getInstance();
		sherbetData.removeListener(sherbetDataListener);
	}
	
	@Override
	public void onOrientationChanged() {
		super.onOrientationChanged();
	}
	
	@Override
	public int getNestedPanelOffsetY(ContentPanel childPanel) {
		int offsetY;
		
		// A forgot-password panel pushed from here is placed below this panel's heading bar rather
		// than at the default offset.
		if(childPanel instanceof LurkerForgotPasswordContentPanel && m_HeadingBar != null) {
			 offsetY = Screen.ddpY(m_HeadingBar.m_ContentHeight);
		} else {
			offsetY = super.getNestedPanelOffsetY(childPanel);
		}
		
		return offsetY;
	}
	
	public void ensureContent() {
		// Builds at once when the config is already cached. Otherwise it shows the spinner, and
		// configContentListener builds the content when the response arrives.
		if(m_lurkerConfigUI != null) {
			buildContent();
		}
		else {
			String lurkerConfigUrl = SherbetData.getInstance().makeConfigUrl("lurker.json");
			m_configRequest = new ContentRequest(lurkerConfigUrl, configContentListener);
			m_configRequest.execute();
			
			m_ProgressBar.setVisibility(View.VISIBLE);
			m_ProgressBar.requestLayout();
		}
	}
	
	public void buildContent() {
		// A null definition (action or panel name not found) builds nothing, and the heading title
		// becomes empty.
		m_PanelDef = getLoginPanelDefForAction(m_LoginAction);
		
		if(m_HeadingBar != null) {
			m_HeadingBar.setTitle((m_PanelDef != null) ? getStringFromJSON(m_PanelDef, "title") : "");
		}
		
		if(m_PanelDef != null) {
			// Initialize
			m_IconWrappers.clear();
			m_LoginControl = null;
			m_ErrorBanner = null;
			
			// Build content layout
			try {
				JSONArray contentList = m_PanelDef.getJSONArray("content");
				
				// Entries are handled in array order, so the views stack in config order. Unknown
				// names are skipped but still use up an index, which keeps the ids matched to
				// array positions.
				for(int contentIndex = 0; contentIndex < contentList.length(); contentIndex++) {
					JSONObject contentDef = contentList.getJSONObject(contentIndex);
					String entryName = contentDef.optString("name");
					
					if(entryName.equals("label")) {
						createLabel(contentDef, contentIndex + m_contentBaseId);
					} 
					else if(entryName.equals("image")) {
						createImage(contentDef, contentIndex + m_contentBaseId);
					}
					else if(entryName.equals("spacing")) {
						createSpacingWithContentDef(contentDef);
					}
					else if(entryName.equals("login")) {
						m_LoginControl = createLoginControl(contentDef, contentIndex + m_contentBaseId);
					}
					else if(entryName.equals("errorbanner")) {
						m_ErrorBanner = createErrorBanner(contentDef, contentIndex + m_contentBaseId);
					}
				}
			} catch (JSONException e) {}
			
			// Re-measures the content layout after the new children are added so the following
			// layout pass uses their sizes.
			m_ContentLayoutView.measure(0, 0);
			doLayout();
		}
	}
	
	public JSONObject getLoginPanelDefForAction(LurkerLoginAction loginAction) {
		String loginActionName = "";

		// Maps the enum to its config key. For example, PREVIEW_OVER reads start["preview-over"],
		// whose value is a panel name that is then matched against each panels[i].name.
		switch (loginAction) {
		case DEFAULT:
			loginActionName = "default";
			break;
			
		case LINEAR:
			loginActionName = "linear";
			break;
			
		case PREVIEW_OVER:
			loginActionName = "preview-over";
			break;
			
		case TVOD:
			loginActionName = "tvod";
			break;

		default:
			break;
		}
		
		JSONObject startDef = null;
		try {
			startDef = m_lurkerConfigUI.getJSONObject("start");
		} catch (JSONException e) {}
		
		String loginPanelName = startDef.optString(loginActionName);
		
		JSONArray panels = null;
		try {
			panels = m_lurkerConfigUI.getJSONArray("panels");
		} catch (JSONException e) {}
		
    	if(loginPanelName != null && panels != null) {
    		// Returns the first panel whose "name" equals the looked-up name, and null if none
    		// matches. Entries that cannot be read as objects are skipped.
    		for(int pi = 0; pi < panels.length(); ++pi) {
    			try {
    				JSONObject panelDef = panels.getJSONObject(pi);
    				String panelName = panelDef.optString("name");
    				if(panelName.equals(loginPanelName)) {
    					return panelDef;
    				}
    			} catch (JSONException e) {}
    		}
    	}

		return null;
	}
	
	private LurkerLoginControl createLoginControl(JSONObject contentDef, int id) {
		SherbetData.UserType loginType = getLoginUserTypeFromContentDef(contentDef);
		LurkerLoginControl loginControl = new LurkerLoginControl(getContext(), loginType);
		
		loginControl.setId(id);
		m_ContentLayoutView.addView(loginControl);
		
		return loginControl;
	}
	
	/**
	 * "signin" maps to Subscriber and "preview" maps to Preview. Any other value gives Unknown,
	 * which the login control treats as a non-subscriber form.
	 */
	private SherbetData.UserType getLoginUserTypeFromContentDef(JSONObject contentDef) {
		SherbetData.UserType loginType = SherbetData.UserType.Unknown;
		String type = getStringFromJSON(contentDef, "type");
		
		if(type.equals("signin")) {
			loginType = SherbetData.UserType.Subscriber;
		} else if(type.equals("preview")) {
			loginType = SherbetData.UserType.Preview;
		}
		
		return loginType;
	}
	
	private TextView createLabel(JSONObject contentDef, int id) {
        TextView label = new TextView(getContext());
        String title = getStringFromJSON(contentDef, "text");
        label.setId(id);
        
        // The colour, size and style are read from the entry's "textcolor" and "font" object. A
        // missing "font" object throws before Utils.createLabel, so no visible label is created
        // for that entry.
        int color = getColorFromJSON(contentDef, "textcolor");
        try {
			int size = getSizeFromJSON(contentDef.getJSONObject("font"));
			int fontStile = getFontStyleFromJSON(contentDef.getJSONObject("font"));
			
			// This is the label added to the content layout. It carries the content id, so its
			// click handler can find the entry's "href".
			TextView createdLabel = Utils.createLabel(m_ContentLayoutView, title, size, color, fontStile, false);
			createdLabel.setId(id);
			setContentClickLister(contentDef, createdLabel);
		} catch (JSONException e) {}

        return label;
	}
	
	private LurkerLoginErrorBaner createErrorBanner(JSONObject contentDef, int id) {
		// The banner background runs left to right from the start colour to the stop colour.
		int startColor = getColorFromJSON(contentDef, "gradientstartcolor");
		int stopColor = getColorFromJSON(contentDef, "gradientstopcolor");
		int height = 0;
		
    	try {
			JSONObject size = contentDef.getJSONObject("size");
	    	// Tablets read "height~tablet", and every other device reads "height~phone". The value
	    	// is in unscaled units and defaults to 0 when missing, and the banner scales it with
	    	// Screen.ddpY.
	    	height = size.getInt((Screen.isTablet()) ? "height~tablet" : "height~phone");
		} catch (JSONException e) {}
    	
    	LurkerLoginErrorBaner errorBaner = new LurkerLoginErrorBaner(getContext(), height, new int[]{startColor, stopColor});
    	
    	errorBaner.setId(id);
    	// The banner stays hidden until a failed login fills in and shows its message.
    	errorBaner.setVisibility(View.INVISIBLE);
    	
        m_ContentLayoutView.addView(errorBaner);
        
        return errorBaner;
	}
	
	private void createHeadingBar() {
    	m_HeadingBar = new RootHeadingBar(getContext());
    	m_HeadingBar.setTitle((m_PanelDef != null) ? getStringFromJSON(m_PanelDef, "title") : "");
    	addView(m_HeadingBar);
	}
	
	private String getStringFromJSON(JSONObject contentDef, String name) {
		return contentDef.optString(name);
	}
	
	/**
	 * The value is read as hex digits with "0x" prepended. Long.decode is used because ARGB values
	 * such as "ff979797" exceed Integer.MAX_VALUE, and the int cast keeps the low 32 bits, giving
	 * the signed ARGB int. An absent or malformed value makes decode throw, and the method returns
	 * 0.
	 */
	private int getColorFromJSON(JSONObject contentDef, String name) {
		String colorStr = getStringFromJSON(contentDef, name);
		colorStr = "0x" + colorStr;
		
		try {
			return (int) (long) Long.decode(colorStr);
		} catch (NumberFormatException e) {}
		
		return 0;
	}
	
	/**
	 * Returns 5 when "bold" is true, and 16 when "bold" is false and "italic" is true. Otherwise
	 * it returns 4, which includes the case where "bold" is missing, because getBoolean then
	 * throws before "italic" is read.
	 */
	private int getFontStyleFromJSON(JSONObject contentDef) {
		// Style values as passed to Utils.createLabel
		try {
			boolean bold = contentDef.getBoolean("bold");
			if(bold) return 5;
			
			boolean italic = contentDef.getBoolean("italic");
			if(italic) return 16;
		} catch (JSONException e) {}
		
		return 4;
	}
	
	/**
	 * Defaults to 14 when the device is neither tablet nor phone or when the key for its type is
	 * missing.
	 */
	private int getSizeFromJSON(JSONObject contentDef) {
		int size = 14;
		
		try {
			if(Screen.isTablet()) {
				size = contentDef.getInt("size~tablet");
			} else if(Screen.isPhone()) {
				size = contentDef.getInt("size~phone");
			}
		} catch (Exception e) {}
		
		return size;
	}
	
	/**
	 * Spacing is not a view of its own. It becomes bottom padding on the view added just before
	 * it, and a spacing entry with no earlier view does nothing.
	 */
	private void createSpacingWithContentDef(JSONObject contentDef) {
		View lastView = m_ContentLayoutView.getChildAt(m_ContentLayoutView.getChildCount() - 1);
		
        if(lastView != null) {
			int size = 0;
			
			try {
				if(Screen.isTablet()) {
					size = contentDef.getJSONObject("size").getInt("height~tablet");
				} else if(Screen.isPhone()) {
					size = contentDef.getJSONObject("size").getInt("height~phone");
				}
			} catch (Exception e) {}
			
			// setPadding replaces all four sides, so any left, top or right padding on that view
			// is reset to 0. For example, a "height~phone" of 12 gives Screen.ddpY(12) pixels of
			// bottom padding.
			lastView.setPadding(0, 0, 0, Screen.ddpY(size));
        }
	}
	
	private void createImage(JSONObject contentDef, int id) {
		String iconName = getStringFromJSON(contentDef, "image");
        // The image name is resolved against the same config location used for lurker.json, and
        // the resulting URL is both the cache key and the m_IconWrappers key.
        String iconUrl = SherbetData.getInstance().makeConfigUrl(iconName);
        LinearLayout iconWrapper = new LinearLayout(getContext());
        
        iconWrapper.setId(id);
        
        Bitmap image = ImageCache.getInstance().loadImage(iconUrl);
        if(image != null) {
        	addImageToWrapper(image, iconWrapper);
        } else {
        	// While the image is not cached, a 100x50 (scaled) spinner fills the wrapper, and
        	// imageLoaded later removes it.
        	View centeredProgress = Utils.createCenteredProgress(getContext(), Screen.ddpX(100), Screen.ddpY(50));
        	iconWrapper.addView(centeredProgress);
        }
        
        m_IconWrappers.put(iconUrl, iconWrapper);
        
        setContentClickLister(contentDef, iconWrapper);
        
        m_ContentLayoutView.addView(iconWrapper);
	}
	
	protected void setContentClickLister(JSONObject contentDef, View view) {
        // A listener is attached only when the entry has a non-empty "href". Other entries stay
        // unclickable.
        boolean needClickLayer = canClick(contentDef);

        if(needClickLayer && view != null) {
        	view.setOnClickListener(new OnClickListener(){
        		@Override
        		public void onClick(View v) {
        			// The definition is looked up again at click time from the view id and the
        			// current m_PanelDef, rather than captured when the listener was set.
        			int contentIndex = v.getId() - m_contentBaseId;
        			JSONObject linkDef = getContentDef(contentIndex);
        			String linkUrl = (linkDef != null) ? getStringFromJSON(linkDef, "href") : null;
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
        			MainActivity.getInstance().startActivity(intent);
        		}
        	});
        }
	}
	
	protected JSONObject getContentDef(int index) {
		JSONObject object = null;
		
		try {
			JSONArray contentList = m_PanelDef.getJSONArray("content");
			
			// Indexes outside the content array return null instead of throwing.
			if(contentList != null && index >= 0 && index < contentList.length()) {
				object = contentList.getJSONObject(index);
			}
		} catch (JSONException e) {}
	
		return object;
	}
	
	protected boolean canClick(JSONObject contentDef) {
		String href = (contentDef != null) ? getStringFromJSON(contentDef, "href") : null;
		return (href != null && href.length() > 0);
	}
	
	protected void imageLoaded(ImageCache.Request request) {
		String iconUrl = request.getUrl();
		Bitmap image = request.getImage();
		
		// Only URLs registered by createImage are applied. Other images and failed loads (null
		// bitmap) are ignored.
		LinearLayout iconWrapper = m_IconWrappers.get(iconUrl);
		if(image != null && iconWrapper != null) {
			// Removes the placeholder spinner before adding the image, so the wrapper holds only
			// the bitmap.
			iconWrapper.removeAllViews();
			addImageToWrapper(image, iconWrapper);
			
			doLayout();
		}
	}
	
	/**
	 * Runs when the lurker.json request finishes. It hides the spinner and clears the request
	 * first, so the panel leaves the loading state even when the response cannot be used.
	 */
	private ContentRequest.Listener configContentListener = new ContentRequest.Listener() {
		public void onComplete(ContentRequest request) {
			
			m_ProgressBar.setVisibility(View.INVISIBLE);
			m_ProgressBar.requestLayout();
			
	        m_configRequest = null;

	        // Read the content from remote
			try {
				// A response that is not a JSONObject throws on the cast and is swallowed, which
				// leaves the shared config null. The next ensureContent then fetches again.
				m_lurkerConfigUI = (JSONObject) request.getResponse();
			} catch (Exception e) {}
			
			// Build the content
			if(m_lurkerConfigUI != null) {
				buildContent();
			}
		};
	};
	
	private SherbetData.Listener sherbetDataListener = new SherbetData.Listener() {
    	public void onImageLoaded(ImageCache.Request request)
    	{
    		// Handle the loaded image on the UI thread
    		final ImageCache.Request imageRequest = request;
    		
    		// Image callbacks can arrive off the UI thread, and views may only be changed on it,
    		// so the work is posted there.
    		Utils.runOnUiThread(LurkerLoginContentPanel.this, new Runnable() {
    			@Override
    			public void run() {
    				imageLoaded(imageRequest);
    			}
    		});
    	}
    };
    
    
    private void addImageToWrapper(Bitmap image, LinearLayout iconWrapper) {
    	ImageView imageView = new ImageView(getContext());
    	imageView.setImageBitmap(image);
    	iconWrapper.addView(imageView);
    }
    
    protected DetailContentPanel getParentDetailPanel() {
        // Scans from the last index down to 0, so the highest-indexed DetailContentPanel is
        // returned. If the stack holds none, the result is null.
        for(int panelIndex = m_ContentStack.getPanelCount() - 1; panelIndex >= 0; --panelIndex) {
            ContentPanel panel = m_ContentStack.getPanel(panelIndex);
            if(panel instanceof DetailContentPanel) {
                return (DetailContentPanel) panel;
            }
        }
        return null;
    }

	/**
	 * The sign-in form. Subscriber forms add a password field, a remember-me row and a
	 * forgot-password link, and Preview forms add an "Already have an account?" row. m_Processing
	 * blocks a second login while one is running, m_LoggingIn is true until the login result
	 * arrives, and m_UserProfileUpdated is set by the first profile update after that.
	 */
	private class LurkerLoginControl extends LinearLayout 
	{
		protected SherbetData.UserType m_LoginType = SherbetData.UserType.Unknown;
		protected TextView m_UserEmailLabel = null;
		protected EditText m_UserEmailEdit = null;
		protected TextView m_UserPasswordLabel = null;
		protected EditText m_UserPasswordEdit = null;
		protected CheckboxButtonControl m_RememberCheckbox = null;
		protected TextButtonControl m_RememberText = null;
		protected ViewGroup m_RememberControl = null;
		protected TextView m_StatusLabel = null;
		protected ProgressBar m_ProgressBar = null;
		protected Button m_LoginButton = null;
		protected Button m_CancelButton = null;
		protected TextView m_ForgotPasswordLabel = null;
		protected TextView m_SighUpLabel = null;
		protected boolean m_LoggingIn = false;
		protected boolean m_Processing = false;
		protected boolean m_UserProfileUpdated = false;
		
		public LurkerLoginControl(Context context, SherbetData.UserType loginType) {
			super(context);
			m_LoginType = loginType;
			
			boolean loginSubscriber = (m_LoginType == SherbetData.UserType.Subscriber);
			boolean loginPreview = (m_LoginType == SherbetData.UserType.Preview);
			
	        // Font sizes are passed to Utils in unscaled units, with larger sizes on tablets.
	        int fontSize = (Screen.isTablet()) ? 20 : 16;
	        int buttonFontSize = (Screen.isTablet()) ? 25 : 20;
	        int hintFontSize = (Screen.isTablet()) ? 20 : 16;
	        
        	int innerControlGutter = 16;
	        
	        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	        setOrientation(VERTICAL);

	        m_UserEmailLabel = Utils.createLabel(this, "Email address:", fontSize, 0xff979797, Font.Style.Regular);
	        m_UserEmailLabel.setPadding(0,  0,  0,  Screen.ddpY(8));

	        m_UserEmailEdit = Utils.createEdit(this, "", fontSize, 0xff000000, Font.Style.Bold);
	        m_UserEmailEdit.setBackgroundColor(0xffb5b5b5);
	        m_UserEmailEdit.setInputType(InputType.TYPE_CLASS_TEXT | 
	        		InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	        m_UserEmailEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

	        if(loginSubscriber) {
		        m_UserPasswordLabel = Utils.createLabel(this, "Password:", fontSize, 0xff979797, Font.Style.Regular);
		        m_UserPasswordLabel.setPadding(0,  Screen.ddpY(innerControlGutter),  0,  Screen.ddpY(8));
	
		        m_UserPasswordEdit = Utils.createEdit(this, "", fontSize, 0xff000000, Font.Style.Bold);
		        m_UserPasswordEdit.setBackgroundColor(0xffb5b5b5);
		        m_UserPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | 
		        		InputType.TYPE_TEXT_VARIATION_PASSWORD);
		        m_UserPasswordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		        
		        // Remember Me
		        m_RememberControl = new ViewGroup(getContext())
		        {
					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
					{
						int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
						int contentHeight = Screen.isTablet() ? 50 : 40;
						
						setMeasuredDimension(contentWidth, Screen.ddpY(contentHeight));
					}

					@Override
					protected void onLayout(boolean changed, int l, int t, int r, int b)
					{
						int contentHeight = Screen.isTablet() ? 30 : 20;
			            int remembermeCheckboxSize = Screen.ddpY(contentHeight);
						
					    // Checkbox
			            m_RememberCheckbox.measure(0, 0);
			            m_RememberCheckbox.layout(0, m_RememberControl.getPaddingTop(), remembermeCheckboxSize, m_RememberControl.getPaddingTop() + remembermeCheckboxSize);
			            
			            // Button Text
			            m_RememberText.measure(0, 0);
			            
			            int rememberMeTextWidth = m_RememberText.getMeasuredWidth();
			            int rememberMeTextHeight = m_RememberText.getMeasuredHeight();
			            int rememberMeTextX = remembermeCheckboxSize +  Screen.ddpX(10);
			            
			            m_RememberText.layout(rememberMeTextX, m_RememberControl.getPaddingTop(), rememberMeTextX + rememberMeTextWidth, m_RememberControl.getPaddingTop() + rememberMeTextHeight);
					}
		        };
		        // Tapping anywhere in the row toggles the checkbox.
		        m_RememberControl.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) { toggleRememberMe();}
		        });
		        
		        m_RememberCheckbox = new CheckboxButtonControl(m_RememberControl, CheckboxButtonControl.DisplayMode.On);
		        m_RememberCheckbox.setBackgroundColor(0xff8f8f8f);
		        // Remember-me starts checked, and its state is passed to loginSubscriber.
		        m_RememberCheckbox.setChecked(true);
		        
		        m_RememberText = new TextButtonControl(m_RememberControl, "Remember me on this device", fontSize, 0xff808080, Font.Style.Regular);
		        m_RememberText.setPadding(Screen.ddpX(10), 0, 0, 0);

		        m_RememberControl.setPadding(0,  Screen.ddpY(innerControlGutter),  0,  0);
		        addView(m_RememberControl);
	        }

	        // Layout the Status label & Progress Bar
	        LinearLayout statusLayout = new LinearLayout(context);
	        
	        statusLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	        statusLayout.setOrientation(LinearLayout.HORIZONTAL);
	        statusLayout.setPadding(0, Screen.ddpX(10), 0, Screen.ddpX(10));
	        
	        addView(statusLayout);

	        m_StatusLabel = Utils.createLabel(statusLayout, "", fontSize, 0xfff0f0f0, Font.Style.Bold);
	        
	        // Width 0 with weight 1 lets the status text take all the row width the spinner does
	        // not use, which keeps the spinner at the right end.
	        m_StatusLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	        m_StatusLabel.setPadding(0, 0, Screen.ddpX(5), 0);
	        
	        m_ProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
	        m_ProgressBar.setVisibility(View.INVISIBLE);
	        statusLayout.addView(m_ProgressBar);

	        // Two columns with scaled 10-unit gutters hold the login and cancel buttons.
	        GridLayout gridLayout = new GridLayout(context);
	        gridLayout.setColCount(2);
	        gridLayout.setGutterX(Screen.ddpX(10));
	        gridLayout.setGutterY(Screen.ddpY(10));
	        gridLayout.setPadding(0, 0, 0, Screen.ddpY(innerControlGutter));
	        
	        if(loginSubscriber) {
		        m_LoginButton = Utils.createButton(gridLayout, "Sign In", Utils.scheduleGradientColors(), buttonFontSize, 0xffffffff, Font.Style.Bold);
	        } else {
		        m_LoginButton = Utils.createButton(gridLayout, "Try It Free!", Utils.previewGradientColors(), buttonFontSize, 0xffffffff, Font.Style.Bold);
	        }
	        m_CancelButton = Utils.createButton(gridLayout, "Cancel", 0xff3f3f3f, buttonFontSize, 0xff999999, Font.Style.Bold);
	        addView(gridLayout);
	        
	        // Tapping empty space in the form dismisses the soft keyboard.
	        setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					hideKeyboard();
				}
	        });
	        
	        m_LoginButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) { hideKeyboard(); onLogin(); }
	        });
	        
	        m_CancelButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) { hideKeyboard(); onCancel(); }
	        });
	        
	        if(loginSubscriber) {
		        m_ForgotPasswordLabel = Utils.createLabel(this, "Forgot your password?", hintFontSize, 0xff55c6ff, Font.Style.Regular);
		        m_ForgotPasswordLabel.setPadding(0, Screen.ddpY(4), 0, Screen.ddpY(innerControlGutter));
		        
		        m_ForgotPasswordLabel.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) { hideKeyboard(); onForgotPassword(); }
		        });
	        }
	        
	        if(loginPreview) {
	        	TextView spacingView = new TextView(context);
	        	// These paddings are raw pixels, not passed through Screen.ddpY like the other
	        	// spacing.
	        	spacingView.setPadding(0, 10, 0, 10);
	        	addView(spacingView);
	        	
	            LinearLayout signUpLayout = new LinearLayout(context);
	            m_SighUpLabel = Utils.createLabel(signUpLayout, "Already have an account?", 20, 0xffc6c6c6, Font.Style.Regular);
	            m_SighUpLabel.setPadding(0, Screen.ddpX(10), Screen.ddpX(10), Screen.ddpX(10));
	            
	            ImageView sighUpIcon = Utils.createImageView(signUpLayout, R.drawable.nav_arrow_right_gray);
	            sighUpIcon.setPadding(0, Screen.ddpX(14), 0, Screen.ddpX(14));
	            
	            signUpLayout.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) { hideKeyboard(); onSignUp(); }
		        });
	            
	            addView(signUpLayout);
	        }
		}
		
		protected void onLogin() { 
			loginWithType(m_LoginType);
		}
		
		/**
		 * Sets the busy state, locks both buttons and clears the error banner before calling
		 * SherbetData. The banner is used without a null check, so the panel definition must
		 * contain an "errorbanner" entry. Subscriber logins need the password field and checkbox,
		 * which exist only for Subscriber forms. Lurker logins, reached from onCancel, read no
		 * fields.
		 */
		private void loginWithType(SherbetData.UserType loginType) {
			if(!m_Processing) {
				m_Processing = true;
				m_LoggingIn = true;
				m_UserProfileUpdated = false;
				
				m_StatusLabel.setText("Signing In...");
				m_StatusLabel.setTextColor(0xff808080);
				m_StatusLabel.requestLayout();
				
				m_ProgressBar.setVisibility(View.VISIBLE);
				m_ProgressBar.requestLayout();
				
				m_LoginButton.setEnabled(false);
				m_CancelButton.setEnabled(false);
				
		        m_ErrorBanner.m_StatusLabel.setText("");
		        m_ErrorBanner.setVisibility(View.GONE);
		        m_ErrorBanner.requestLayout();
		        
				SherbetData sherbetData = SherbetData.getInstance();
				
				// The listener is added on every attempt and removed on failure or on completion,
				// which closes each login sequence.
				sherbetData.addListener(sherbetDataListener);
				if(loginType == SherbetData.UserType.Subscriber) {
					sherbetData.loginSubscriber(	m_UserEmailEdit.getText().toString(), 
													m_UserPasswordEdit.getText().toString(), 
													m_RememberCheckbox.getChecked());
				} else if(loginType == SherbetData.UserType.Preview) {
					sherbetData.loginPreview(	m_UserEmailEdit.getText().toString());
				} else if(loginType == SherbetData.UserType.Lurker) {
					sherbetData.loginLurker();
				}
			}
		}
		
		protected SherbetData.Listener sherbetDataListener = new SherbetData.Listener() {
			public void onUserReLogin() {
				processUserLogin();
			}
			
			public void onUserProfileUpdated() {
				processUserProfile();
			}
			
			// Data status events count only after the login result has arrived and the profile
			// update has been handled. Earlier events are ignored.
			public void onUpdateDataStatus() {
				if(m_Processing && !m_LoggingIn && m_UserProfileUpdated) {
					checkUserDataLoaded();
				}
			}
		};
		
		protected void processUserLogin() {
			// Handles only the first result of the current attempt. Clearing m_LoggingIn makes
			// later login events no-ops and lets processUserProfile run.
			if(m_Processing && m_LoggingIn) {
				m_LoggingIn = false;
				
				if(SherbetData.getInstance().getLoggingUserSucceeded()) {
					// Logging Succeed
					m_StatusLabel.setText("Signing Succeeded. Please wait...");
					m_StatusLabel.setTextColor(0xfff0f0f0);
					m_StatusLabel.requestLayout();
					
					// Stop Player
					SherbetPlayerControl player = SherbetPlayerControl.getInstance();
					
					if(player != null) {
						player.stop();
					}

					SherbetData.getInstance().clearUserData();
					
					SherbetData.getInstance().refreshUser();
					
				} else {
					// Logging failed.

					m_Processing = false;
					
					m_StatusLabel.setText("");
					
					// A migrated account resets the form without an error message and pushes the
					// migration panel instead.
					if(SherbetData.getInstance().getLoggingUserMigrated()) {
						// Migrated subscriber
						m_StatusLabel.setTextColor(0xffe00000);
						m_StatusLabel.requestLayout();
						
						m_ProgressBar.setVisibility(View.INVISIBLE);
						m_ProgressBar.requestLayout();
						
						m_LoginButton.setEnabled(true);
						m_CancelButton.setEnabled(true);

						SherbetData.getInstance().removeListener(sherbetDataListener);
						
						onUserMigrated();
					} else {
						// Subscriber or Preview Subscriber
						m_StatusLabel.requestLayout();

						// Show the error message
						if(m_LoginType == SherbetData.UserType.Subscriber) {
							m_ErrorBanner.m_StatusLabel.setText("Incorrect email/password");
					        m_ErrorBanner.setVisibility(View.VISIBLE);
					        doLayout();
						}
						else if(m_LoginType == SherbetData.UserType.Preview) {
							String errorMsg = "";
							// Preview failures map response codes 400 to 403 to messages. Any
							// other code leaves the message empty, but the banner is still shown.
							switch (SherbetData.getInstance().getLoggingUserResponseCode()) {
							case 400:
								errorMsg = "Incorrect email";
								break;
								
							case 401:
								errorMsg = "User active";
								break;
								
							case 402:
								errorMsg = "User expired";
								break;
								
							case 403:
								errorMsg = "Device already previewed";
								break;

							default:
								break;
							}
					        m_ErrorBanner.m_StatusLabel.setText(errorMsg);
					        m_ErrorBanner.setVisibility(View.VISIBLE);
					        doLayout();
						}
						
						m_ProgressBar.setVisibility(View.INVISIBLE);
						m_ProgressBar.requestLayout();
						
						m_LoginButton.setEnabled(true);
						m_CancelButton.setEnabled(true);

						SherbetData.getInstance().removeListener(sherbetDataListener);
					}
				}
			}
		}
		
		protected void processUserProfile() {
			// Acts only on the first profile update after a successful login. It re-enables Cancel
			// and asks for a data refresh, whose status events then reach checkUserDataLoaded.
			if(m_Processing && !m_LoggingIn && !m_UserProfileUpdated) {
				m_UserProfileUpdated = true;
				
				m_CancelButton.setEnabled(true);
				
				SherbetData.getInstance().refreshUserData();
			}
		}
		
		protected void checkUserDataLoaded() {
			if(m_UserProfileUpdated) {
				// Completion waits until main data is loaded, and until then each status event
				// checks again.
				if(SherbetData.getInstance().mainDataLoaded()) {
					m_Processing = false;
					SherbetData.getInstance().removeListener(sherbetDataListener);
					
					m_StatusLabel.setText("Signing Complete.");
					m_StatusLabel.setTextColor(0xfff0f0f0);
					m_StatusLabel.requestLayout();
					
					m_ProgressBar.setVisibility(View.INVISIBLE);
					m_ProgressBar.requestLayout();
					
					// Finish on the UI thread after a short delay
			        Utils.scheduleOnce(new TimerTask(){
			        	@Override
			            public void run() {
			        		Utils.runOnUiThread(LurkerLoginContentPanel.this, new Runnable() {
								public void run() { 
			        				onComplete();
			        			}
			        		});
			            }
			        }, 1);
				}
			}
		}
		
		protected void onUserMigrated() {
			LurkerMigrationPanel migrationPanel = new LurkerMigrationPanel(getContext());
			pushContentPanel(migrationPanel);
		}
		
		/**
		 * In PREVIEW_OVER, Cancel goes on as a Lurker login through the same flow instead of
		 * leaving the panel.
		 */
		protected void onCancel() {
			if(m_LoginAction == LurkerLoginAction.PREVIEW_OVER) {
				// Login as Lurker
				loginWithType(SherbetData.UserType.Lurker);
			} else {
				// Go back to previous panel
				popContentPanel();
			}
		}
		
		protected void onForgotPassword() {
	        LurkerForgotPasswordContentPanel forgotPassword = new LurkerForgotPasswordContentPanel(getContext());
	        pushContentPanel(forgotPassword);
		}
		
		protected void onSignUp() {
	        // Opens a full DEFAULT login panel, carrying the same detail command so a watch action
	        // can still finish after sign-in.
	        pushContentPanel(new LurkerLoginContentPanel(getContext(), LurkerLoginAction.DEFAULT, m_DetailCommand));
		}
		
		protected void toggleRememberMe() {
			m_RememberCheckbox.setChecked(!m_RememberCheckbox.getChecked());
		}
		
		protected void onComplete() {
			SherbetData sherbetData = SherbetData.getInstance();
			// Post-startup data is requested before the stack is changed, on both routes.
			sherbetData.loadPostStartupData();
			
			// The watch commands, WatchLive to WatchFromResumedPosition, are handed to the nearest
			// DetailContentPanel on the stack. If none is found, nothing is popped. Any other command
			// pops to the root.
			if(DetailContentPanel.Command.WatchLive <= m_DetailCommand && m_DetailCommand <= DetailContentPanel.Command.WatchFromResumedPosition) {
				DetailContentPanel detailPanel = getParentDetailPanel();
				
				if(detailPanel != null) {
					detailPanel.prepareProcessWatchCommand(m_DetailCommand);
				}
			} else {
				// pop to root
				m_ContentStack.popAll();
			}
		}
    	
    	/**
    	 * Both edits are checked for null because the password field exists only in Subscriber
    	 * forms.
    	 */
    	protected void hideKeyboard() {
    		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            
	        if(m_UserEmailEdit != null) {
	        	imm.hideSoftInputFromWindow(m_UserEmailEdit.getWindowToken(), 0);
	        	m_UserEmailEdit.clearFocus();
	        }
	        if(m_UserPasswordEdit != null) {
	        	imm.hideSoftInputFromWindow(m_UserPasswordEdit.getWindowToken(), 0);
	        	m_UserPasswordEdit.clearFocus();
	        }
    	}
	}
	
	/**
	 * The error strip has a fixed height taken from config and a centred bold status label. Its
	 * text and visibility are set by the login control.
	 */
	private class LurkerLoginErrorBaner extends LinearLayout 
	{
		protected int m_Height = 0;
		protected TextView m_StatusLabel;

		public LurkerLoginErrorBaner (Context context, int height, int[] gradientColors)
		{
			super(context);
			m_Height = height;
			
	    	Drawable bandDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
	        setBackgroundDrawable(bandDrawable);
	        
	        int fontSize = Screen.isTablet() ? 20 : 16;
	
	        // Status label
	        m_StatusLabel = Utils.createLabel(this, "", fontSize, 0xff000000, Font.Style.Bold);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// super.onMeasure is called first so the status label gets measured before onLayout
			// reads its size, and the height is then replaced with the scaled configured height.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(contentWidth, Screen.ddpY(m_Height));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			int frameWidth = r - l;
			int frameHeight = b - t;
			
			// Status label
			int statusHeight = m_StatusLabel.getMeasuredHeight();
			int statusWidth = m_StatusLabel.getMeasuredWidth();
			// Centres the label. For example, a 600x40 frame with a 200x20 label places it at x =
			// 300 - 100 = 200 and y = 20 - 10 = 10.
			int statusX = frameWidth / 2 - statusWidth / 2;
			int statusY = frameHeight / 2 - statusHeight / 2;
			
			m_StatusLabel.layout(statusX, statusY, statusX + statusWidth, statusY + statusHeight);
		}
	}
}
