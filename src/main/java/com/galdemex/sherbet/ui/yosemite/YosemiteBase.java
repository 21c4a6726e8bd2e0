/*
 * Builds the black, centered account and ordering panel that subclasses fill in, with one vertical
 * column (m_ContentLayoutView) holding an icon row and whatever the create* helpers append to it
 * in call order. Command buttons all share one click listener, which hides the soft keyboard and
 * then hands the button to the overridable OnButtonClick. showProgress and hideProgress keep a
 * counter, so the dialog hides and the column comes back only once every show has been matched.
 * getAsset fetches the purchase asset when SherbetData has none and then goes through AssetLoaded,
 * while play hands playback to MainFrame.
 */
package com.galdemex.sherbet.ui.yosemite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.data.ContentItem;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.folder.Entitlement;
import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.ui.ContentBar;
import com.galdemex.sherbet.ui.MainFrame;
import com.galdemex.sherbet.ui.controls.GridLayout;
import com.galdemex.sherbet.ui.controls.MultilineLinearLayout;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class YosemiteBase extends ContentBar {

	public static final int titleFontSize = 32;
	public static final int headerFontSize = 20;
	public static final int descriptionFontSize = 16;
	public static final int statusFontSize = 18;
	
	public static final int assetFontSize = 36;
	public static final int editFontSize = 18;
	public static final int infoFontSize = 18;
	
	public static final int buttonFontSize = 20;
	
	public static final int headerTextColor = 0xFFA0A0A0;
	public static final int descriptionTextColor = 0xFFA0A0A0;
	public static final int statusTextColor = 0xFFA0A0A0;
	public static final int infoTextColor = 0xFFA0A0A0;
	
	public static final int editTextColor = 0xFFFFFFFF;
	
	public static final int assetTextColor = 0xFFE13E77;
	public static final int buttonTextColor = 0xFFA0A0A0;
	
	public static final int buttonBackColor = 0xFF606060;
	public static final int buttonFlashColor = 0xFF909090;
	
	/**
	 * Integer status codes kept as named constants; nothing in this class reads them itself.
	 */
	public class Status
	{
		public static final int unknown = 0;
		public static final int ChoosePanel = 1;
		public static final int linkAccount = 2;
		public static final int ChooseLoginOrSignup = 3;
		public static final int login = 4;
		public static final int CreateUser = 5;
		public static final int rent = 6;
		public static final int rentConfirm = 7;
		public static final int listenerNotFound = 8;
		public static final int purchased = 9;
		public static final int playbackDone = 10;
		public static final int noMop = 11;
		public static final int accountLinked = 12;
		public static final int exit = 13;
		public static final int loadUserFailed = 14;
		public static final int nothingToPull = 15;
	}
	
    /**
     * initLayout runs from the constructor, so a subclass override runs before that subclass's own
     * field initializers have been applied.
     */
    public YosemiteBase(Context context) {
    	super(context);

    	setBackgroundColor(Color.BLACK);
    	initLayout();
	}
    
    /**
     * Clears every child first so calling this again rebuilds from scratch; helpers called
     * afterwards add their views below the icon row created here.
     */
    protected void initLayout()
    {
    	removeAllViews();

    	m_ContentLayoutView = new LinearLayout(getContext());
    	m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
    	m_ContentLayoutView.setPadding(10, 5, 10, 5);

    	ImageView icon = new ImageView(getContext());
    	icon.setImageBitmap(App.appMainIcon);
    	
    	LinearLayout panel = new LinearLayout(getContext());
    	panel.addView(icon);

    	m_ContentLayoutView.addView(panel);
    	
    	addView(m_ContentLayoutView);
    }
    
    public int getType()
    {
    	return 0;
    }
    
	/**
	 * Non-null only while a detail fetch is in flight, which keeps getAsset from starting a second
	 * request.
	 */
	private ContentRequest m_AssetRequest = null;

	/**
	 * Number of showProgress calls not yet matched by hideProgress.
	 */
	private int m_ProgressShowCount = 0;
	
	protected LinearLayout m_ContentLayoutView = null;
	protected EditText m_User = null;
	protected EditText m_Password = null;
	
	protected ProgressDialog m_Progress = null;
	
	/**
	 * measure(0, 0) passes an unspecified spec, so getMeasuredWidth is the text's natural width
	 * and the gradient spans exactly the title; the shader replaces the black text color.
	 * Positions {0, 1} mean colors must hold exactly two entries, since LinearGradient rejects
	 * arrays of different lengths.
	 */
	protected TextView createTitle(String title, int[] colors)
	{
		TextView titleCtl = Utils.createLabel(m_ContentLayoutView, title, titleFontSize, Color.BLACK, Gravity.RIGHT, false);
		titleCtl.setEllipsize(null);
		titleCtl.setPadding(0, 8, 0, 64);
		
    	titleCtl.measure(0, 0);
    	titleCtl.getPaint().setShader(new LinearGradient(0, 0, titleCtl.getMeasuredWidth(), 0, colors, new float[] {0, 1}, Shader.TileMode.CLAMP));
    	
    	return titleCtl;
	}
    
	/**
	 * Text is parsed as HTML, and the 64 px bottom padding separates the header from what follows.
	 */
	protected TextView createHeader(String text)
	{
		TextView headerCtl = Utils.createLabel(m_ContentLayoutView, "", headerFontSize, headerTextColor, Gravity.RIGHT, false);
		headerCtl.setText(Html.fromHtml(text));
		headerCtl.setEllipsize(null);
		headerCtl.setPadding(0, 0, 0, 64);
		
		return headerCtl;
	}
	
	protected TextView createDescription(ViewGroup parent, String text)
	{
		TextView descCtl = Utils.createLabel(parent, "", descriptionFontSize, descriptionTextColor, Gravity.LEFT, false);
		descCtl.setText(Html.fromHtml(text));
		descCtl.setEllipsize(null);
		return descCtl;
	}

	protected TextView createDescription(String text)
	{
		return createDescription(m_ContentLayoutView, text);
	}
	
	protected TextView createStatus(String text)
	{
		TextView statusCtl = Utils.createLabel(m_ContentLayoutView, "", statusFontSize, statusTextColor, Gravity.LEFT, false);
		statusCtl.setText(Html.fromHtml(text));
		statusCtl.setEllipsize(null);
		return statusCtl;
	}
	
	/**
	 * The label is always added to the column, but stays empty when there is no purchase asset;
	 * with a title "Movie" and year 2010 it reads "Movie" in bold followed by " / 2010".
	 */
	protected TextView createAssetTitle()
	{
		FolderAsset purchaseAsset = SherbetData.getInstance().getPurchaseAsset();
		
		TextView assetCtl = Utils.createLabel(m_ContentLayoutView, "", assetFontSize, assetTextColor, Gravity.LEFT, false);
		if (purchaseAsset != null)
		{
			assetCtl.setText(Html.fromHtml("<b>" + purchaseAsset.title() + "</b>"  + " / " + purchaseAsset.releaseYear()));
			assetCtl.setEllipsize(null);
		}
		return assetCtl;
	}
	
	protected TextView createInfomation(ViewGroup parent, String text)
	{
		TextView infoCtl = Utils.createLabel(parent, "", infoFontSize, infoTextColor, Gravity.LEFT, false);
		infoCtl.setText(Html.fromHtml(text));
		infoCtl.setEllipsize(null);
		return infoCtl;
	}
	
	protected TextView createInfomation(String text)
	{
		return createInfomation(m_ContentLayoutView, text);
	}
	
	/**
	 * On a landscape tablet a two-column grid is filled row by row, so both captions come first
	 * and land above their matching edits. Otherwise captions and edits are stacked vertically.
	 * Either way createEdit stores the two fields in m_User and m_Password.
	 */
	protected View createLoginFields()
	{
		View view;
		
		if (Screen.isTablet() && getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
		{
			GridLayout grid = new GridLayout(getContext());
			grid.setColCount(2);
			grid.setGutterX(5);
			grid.setGutterY(5);
			view = grid;

			createDescription(grid, "EMAIL ADDRESS");
			createDescription(grid, "PASSWORD");

			createEdit(grid, true);
			createEdit(grid, false);
			
			m_ContentLayoutView.addView(grid);
		}
		else
		{
			LinearLayout contentLayoutView = new LinearLayout(getContext());
			contentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			contentLayoutView.setOrientation(LinearLayout.VERTICAL);
			view = contentLayoutView;

	    	createDescription(contentLayoutView, "EMAIL ADDRESS");
	    	createEdit(contentLayoutView, true);

	    	createDescription(contentLayoutView, "PASSWORD");
	    	createEdit(contentLayoutView, false);

	    	m_ContentLayoutView.addView(contentLayoutView);
		}
		
		return view;
	}
	
	/**
	 * Adds only the password caption and field, with 16 px of space below; m_User is left as it
	 * was.
	 */
	protected View createPasswordField()
	{
    	LinearLayout contentLayoutView = new LinearLayout(getContext());
    	contentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	contentLayoutView.setOrientation(LinearLayout.VERTICAL);
    	contentLayoutView.setPadding(0, 0, 0, 16);

    	createDescription(contentLayoutView, "PASSWORD");
    	createEdit(contentLayoutView, false);

    	m_ContentLayoutView.addView(contentLayoutView);
    	
    	return contentLayoutView;
	}
	
	/**
	 * Only purchase and rental entitlements produce output; for any other type, or a missing asset
	 * or entitlement, nothing is added. With resolution "HD", symbol "$" and price 3.99, a rental
	 * reads "Rent HD for $3.99".
	 */
	protected void createAssetInfo()
	{
    	FolderAsset purchaseAsset = SherbetData.getInstance().getPurchaseAsset();
    	
    	if (purchaseAsset != null && purchaseAsset.entitlement() != null)
    	{
        	Entitlement entitlement = purchaseAsset.entitlement();

    		String type = null;
    		
    		switch (entitlement.type())
    		{
	    		case Entitlement.Type.purchase:
	    			type = "Buy";
	    			break;
	
	    		case Entitlement.Type.rental:
	    			type = "Rent";
	    			break;
	
	    		default:
	    			break;
    		}

        	if (type != null)
        	{
            	createInfomation("You are ordering:");
            	
            	createAssetTitle();
            	
            	TextView infoControl = createInfomation(type + " " + entitlement.resolution() + " for " + entitlement.currencySymbol() + entitlement.price());
            	infoControl.setPadding(0, 0, 0, 32);
        	}
    	}
	}
	
	/**
	 * The user field starts with the login name held by SherbetData and the password field starts
	 * empty. Each call overwrites the stored reference, so user() and password() read the most
	 * recently created fields.
	 */
	protected EditText createEdit(ViewGroup parent, boolean isUser)
	{
		String text = "";
		
		if (isUser)
			text = SherbetData.getInstance().getSamsungLoginName();
		
		EditText edit = Utils.createEdit(parent, text, editFontSize, editTextColor, Gravity.RIGHT);
		edit.setBackgroundColor(0xFF4B4B4B);
		edit.setInputType(InputType.TYPE_CLASS_TEXT | (!isUser ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
		
		if (isUser)
			m_User = edit;
		else
			m_Password = edit;
		
		return edit;
	}

	protected EditText createEdit(boolean isUser)
	{
		return createEdit(m_ContentLayoutView, isUser);
	}
	
	/**
	 * Every button gets the shared listener, and the id is what lets OnButtonClick tell buttons
	 * apart.
	 */
	protected TextButtonControl createCommandButton(ViewGroup parent, String title, int id)
	{
		TextButtonControl btnCtl = new TextButtonControl(parent, title, buttonFontSize, buttonTextColor, Gravity.RIGHT);
		btnCtl.setBackgroundColor(buttonBackColor);

		btnCtl.setPadding(20, 10, 20, 10);
		btnCtl.setMinimumWidth(42);
		btnCtl.setMinimumHeight(42);
		btnCtl.setOnClickListener(m_CommandButtonListener);
		btnCtl.setId(id);

		return btnCtl;
	}
	
	protected TextButtonControl createCommandButton(ViewGroup parent, String title, int[] gradientTextColors, int id)
	{
		TextButtonControl btnCtl = createCommandButton(parent, title, id);
		btnCtl.setTitleGradientColors(gradientTextColors);
		return btnCtl;
	}

	/**
	 * The bar lays buttons out with a 10 px gutter both ways and is attached to parent at once.
	 */
	protected ViewGroup createCommandBar(ViewGroup parent)
	{
		MultilineLinearLayout btnBar = new MultilineLinearLayout(getContext());
		btnBar.setGutter(10, 10);
		
		parent.addView(btnBar);
		return btnBar;
	}
	
	protected ViewGroup createCommandBar()
	{
		return createCommandBar(m_ContentLayoutView);
	}
	
	/**
	 * The keyboard is hidden from the focused view's window before the click is handled, so it
	 * does not stay over the next screen. Any exception here, including one from OnButtonClick, is
	 * caught and dropped.
	 */
	protected OnClickListener m_CommandButtonListener = new OnClickListener()
    {
		public void onClick(View v)
		{
			try {
				View edit = findFocus();
				
				if (edit != null)
				{
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				
				Utils.flashBackground(v, buttonFlashColor);
	    		
	    		if (v instanceof TextButtonControl)
	    		{
	    			TextButtonControl btn = (TextButtonControl)v;
	    			
	    			OnButtonClick(btn);
	    		}
			}
			
			catch (Exception e)
			{
				
			}
		}
    };
    
    /**
     * Hook for subclasses; by default a click does nothing further.
     */
    protected void OnButtonClick(TextButtonControl btn)
    {
    	
    }
    
    /**
     * Ends the progress that getAsset showed, then stores the asset as purchased; asset is null
     * when parsing failed.
     */
    protected void AssetLoaded(FolderAsset purchaseAsset)
    {
    	hideProgress();
    	
		SherbetData.getInstance().setPurchased(purchaseAsset, null);
    }
	
    /**
     * On tablets the column takes two thirds of the width, but if that is under ddpX(400) it takes
     * the width minus ddpX(100) instead; on phones it takes the width minus ddpX(40). Say
     * ddpX(400) is 400 px: a width of 1200 gives 800, while 500 gives 333, which is too small, so
     * 500 - ddpX(100) is used.
     */
    @Override
	protected void doLayout(int width, int height)
	{
    	try {
	    	// Set layout width
	    	int layoutWidth;
	    	
	    	if (Screen.isTablet())
	    	{
	    		int maxWidth = width * 2 / 3;
	    		int minWidth = Screen.ddpX(400);
	    		
	        	if (maxWidth < minWidth)
	        		maxWidth = width - Screen.ddpX(100);
	        	
	        	layoutWidth = maxWidth;
	    	}
	    	else
	    		layoutWidth = width - Screen.ddpX(40);
	    	
	    	// AT_MOST lets the column come out narrower than the limit, while the height spec 0 is
	    	// unspecified, so it takes its full natural height.
	    	m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.AT_MOST), 0);
	    	
	    	layoutWidth = m_ContentLayoutView.getMeasuredWidth();
	    	int layoutHeight = m_ContentLayoutView.getMeasuredHeight();
	    	
	    	// Centers the measured column; a width of 1200 with an 800 px column puts left at 200.
	    	int left = (width - layoutWidth) / 2;
	    	int top = (height - layoutHeight) / 2;	    	
	    	
	    	m_ContentLayoutView.layout(left, top, left + layoutWidth, top + layoutHeight);
    	}
    	
    	catch (Exception e) {}
	}
	
	/**
	 * Both accessors return null until createEdit has made the matching field.
	 */
	public String user()
	{
		return m_User == null ? null : m_User.getText().toString();
	}
	
	public String password()
	{
		return m_Password == null ? null : m_Password.getText().toString();
	}
	
	public void updateStatus()
	{
		
	}
	
	/**
	 * The dialog hangs off MainActivity's instance rather than this view's context. OK either
	 * exits the app or just dismisses, and because it is cancelable, back also dismisses it
	 * without exiting.
	 */
	public static void MessageBox(String title, String string, final boolean doExit)
	{
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MainActivity.getInstance());

		dlgAlert.setTitle(title);
		dlgAlert.setMessage(string);
		dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton)
             {
                 if (doExit)
                	 MainActivity.getInstance().exit(false);
                 else
                	 dialog.dismiss();
             }
        });
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}
	
	protected void showProgress() { showProgress(""); }
	
	/**
	 * The dialog is created once and reused, and each call updates its message. Hiding the column
	 * keeps the form out of sight while work is pending.
	 */
	protected void showProgress(String message)
	{
		m_ProgressShowCount++;
		
		if (m_Progress == null)
		{
			m_Progress = new ProgressDialog(getContext());
			m_Progress.setCancelable(true);
			m_Progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		
		m_Progress.setMessage(message);
		m_Progress.show();
		
		m_ContentLayoutView.setVisibility(View.GONE);
	}
	
	/**
	 * Only the decrement that brings the count to zero or below hides the dialog and restores the
	 * column.
	 */
	protected void hideProgress()
	{
		m_ProgressShowCount--;
		
		if (m_ProgressShowCount <= 0)
		{
			if (m_Progress != null)
				m_Progress.hide();
			
			m_ContentLayoutView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * If SherbetData already holds the asset, AssetLoaded runs at once. Otherwise one detail
	 * request is started for the current VOD id.
	 */
	protected void getAsset()
	{
    	SherbetData data = SherbetData.getInstance();
    	FolderAsset purchaseAsset = data.getPurchaseAsset();
    	
    	if (purchaseAsset == null)
    	{
    		if (m_AssetRequest == null)
    		{
        		showProgress("Loaing Info");
        		
	        	m_AssetRequest = new ContentRequest(FolderAsset.detailUrl(data.getPlayVodId()), new ContentRequest.Listener()
	        	{
	        		// Stays null if parsing fails, and that null is what reaches AssetLoaded.
	        		private FolderAsset asset = null;
	        		
	    			public void onPostExecute(ContentRequest request)
	    			{
	    				try {
	    					// Builds the asset from the response and attaches the play
	    					// entitlement; a failure is only logged.
	    					asset = new FolderAsset(request.getObjectResponse());
	    					asset.setEntitlement(SherbetData.getInstance().getPlayVodEntitlement());
	    				} catch (Exception e) {
	    					Log.d("Yosemite", "Get asset failed " + e.toString());
	    				}
	    			}

	    			public void onComplete(ContentRequest request)
	    			{
	    				Log.d("Yosemite", "get Asset Done");
	    				// Cleared before AssetLoaded so that a later getAsset can start a new
	    				// request.
	    				m_AssetRequest = null;
	    				AssetLoaded(asset);
	    			}
	    		}
	        	);

	    		Log.d("Yosemite", "Load asset " + m_AssetRequest.getUrl());
	    		m_AssetRequest.execute();
    		}
    	}
    	
    	else AssetLoaded(data.getPurchaseAsset());
	}
	
	/**
	 * Returns false by default; subclasses override it to take over back navigation.
	 */
	public boolean goBack()
	{
		return false;
	}
	
	/**
	 * The deeplink is read before playback starts and set back afterwards, so the value from
	 * before play survives whatever the calls in between do.
	 */
	public void play(ContentItem asset, long position)
	{
		SherbetData data = SherbetData.getInstance();
		String deeplink = data.getDeeplinkUri();
		
		data.setStatus(100);
    	MainFrame.getInstance().play(asset, position);
    	data.clearSamsungIds();
		data.setDeeplinkUri(deeplink);
	}
}
