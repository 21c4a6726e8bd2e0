/*
 * Offer screen for one on-demand asset. The constructor only starts loading the asset. AssetLoaded
 * looks up an entitlement the user already holds and attaches the play-VOD entitlement to the
 * asset. From those it builds a price offer, an already-owned screen, or a not-found screen.
 * Buying may first verify the Samsung password, then POSTs to the entitlement's transact URL. A
 * parsed response records the entitlement and sets status 10; otherwise a PopupMessagePanel shows
 * the response text.
 */
package com.galdemex.sherbet.ui.yosemite;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.folder.Entitlement;
import com.galdemex.sherbet.data.folder.Entitlements;
import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Utils;

import org.apache.http.message.BasicNameValuePair;

public class RentItPanel extends YosemiteBase {

	private ContentRequest m_Purchase = null;
	/**
	 * This holds the running transaction request so that onComplete can read its response string.
	 */
	private ContentRequest m_Request = null;
	private FolderAsset m_Asset = null;
	private Entitlement m_Entitlement = null;
	/**
	 * A value of -1 means there is no resume position. Watch and Resume buttons appear only when
	 * it is 0 or more.
	 */
	protected long m_ResumePosition = -1;
	
	protected String m_Currency = null;
	protected double m_Price = 0;
	protected String m_Resolution = null;
	/**
	 * Type 1 is offered as Purchase and type 2 as Rent. Type 3 skips the offer and goes straight
	 * to playback. Type 0 adds no offer buttons.
	 */
	protected int m_Type = 0;
	protected boolean m_VerifySamsungPassword = false;

	public RentItPanel(Context context) {
		super(context);
		createTitle("ON DEMAND", Utils.vodGradientColors());
		// The layout is built later, in AssetLoaded.
		getAsset();
	}
	
	@Override
	public int getType() { return 6; }


	@Override
	protected void AssetLoaded(FolderAsset asset)
	{
		super.AssetLoaded(asset);
		Entitlement entitlement = null;
		m_Asset = asset;

		hideProgress();
		
		if(m_Asset != null)
		{
			Entitlements entitlements = SherbetData.getInstance().getEntitlements();
			
			if(entitlements != null)
			{
				// A non-null result means the user already holds an entitlement for this asset.
				m_Entitlement = entitlements.find(m_Asset);
			}
			
			if(m_Asset != null)
			{
				// The returned entitlement supplies the price, currency, resolution and type
				// below. If it is null, the not-found screen is shown.
				entitlement = m_Asset.setEntitlement(SherbetData.getInstance().getPlayVodEntitlement());
			}
		}

		if(entitlement != null)
		{
			m_Price = entitlement.price();
			m_Currency = entitlement.currencySymbol();
			m_Resolution = entitlement.resolution();
			m_Type = entitlement.type();
			
			// The offer appears only when nothing is owned and the type is not 3. For example,
			// type 2 with no stored entitlement shows the charge text and a Rent button.
			if(m_Entitlement == null && m_Type != 3)
			{
				createAssetInfo();
				createDescription("Your Samsung Account will be charged " + m_Currency + m_Price + ".");
				createDescription("Taxes may apply.").setPadding(0, 0, 0, 32);
				createButtons();
			}
			else
			{
				if(m_Entitlement != null)
				{
					// This replaces the play-VOD entitlement on the asset with the one the user
					// owns.
					m_Asset.setEntitlement(m_Entitlement);
				}
				m_ResumePosition = SherbetData.getInstance().getResumes().get(m_Asset);
				createAssetTitle();
				createInfomation(m_Type == 2 ? "Already rented." : "Already purchased.").setPadding(0, 0, 0, 64);
				createButtons();
			}
		}
		else
		{
			createHeader("VOD Item not found");
			createDescription("Press exit to return to Samsung WatchON").setPadding(0, 0, 0, 32);
			ViewGroup buttonsBar = createCommandBar();
			createCommandButton(buttonsBar, "Exit", 5);
		}
	}
	
	protected void createButtons()
	{
		ViewGroup buttonsBar;
		buttonsBar = createCommandBar();
		// Because && binds tighter than ||, this reads as (owned and playable) or type 3.
		if(m_Entitlement != null && m_Entitlement.playable() || m_Type == 3)
		{
			if(m_ResumePosition >= 0)
			{
				createCommandButton(buttonsBar, "Watch", Utils.vodGradientColors(), 3);
				createCommandButton(buttonsBar, "Resume", Utils.vodGradientColors(), 4);
				createCommandButton(buttonsBar, "Cancel", 2);
			}
			else
			{
				// With no resume position, playback starts at once and no buttons are added to the
				// bar.
				play(m_Asset, 0);
			}
		}
		else if(m_Type != 0)
		{
			String operation = "";
			switch(m_Type)
			{
			case 1:
				operation = "Purchase";
				break;
			case 2:
				operation = "Rent";
				break;
			}
			// For example, type 2 with resolution "HD", symbol "$" and price 3.99 gives the label
			// "Rent HD $3.99".
			createCommandButton(buttonsBar, operation + " " + m_Resolution + " " + m_Currency + m_Price, Utils.vodGradientColors(), 1);
			createCommandButton(buttonsBar, "No Thanks", 2);
		}
	}
	

	@Override
	protected void OnButtonClick(TextButtonControl button) {
		switch(button.getId())
		{
		case 1: 
			purchase(); 
			break;
		case 2: 
			SherbetData.getInstance().clearSamsungIds(); // SAMSUNG
			SherbetData.getInstance().setStatus(100);
			break;
		case 3: play(m_Asset, 0); break;
		case 4: play(m_Asset, m_ResumePosition); break;
		case 5: 
			SherbetData.getInstance().clearSamsungIds(); // SAMSUNG
			MainActivity.getInstance().exit(false); 
			break;
		}
		Log.d("Yosemite", "ConnectAccountsPanel onClick " + button.getId()); 
	}

	private void purchase()
	{
		// With verification on, the purchase continues only from the activity result callback.
		// Both outcomes are posted through Utils.runOnUiThread.
		if (m_VerifySamsungPassword)
		{
			Log.d("Yosemite", "About to verify password");
			MainActivity.getInstance().verifySamsungPassword(new MainActivity.Listener() {
				@Override
				public void onActivityResult (int resultCode){
					// -1 is the activity's OK result
					if (resultCode == -1)
					{
						Utils.runOnUiThread(RentItPanel.this, new Runnable() {
							@Override
							public void run() {
								purchaseTVOD();
							}
						});
					}
					else
					{
						Utils.runOnUiThread(RentItPanel.this, new Runnable() {
							@Override
							public void run() {
								passwordFailure();
							}
						});
					
					}
				}
			});
		}
		else
		{
			purchaseTVOD();
		}
	}

	private void purchaseTVOD()
	{
		Log.d("Yosemite", "purchaseTVOD");
		// A non-null m_Purchase stops a second transaction from starting.
		if(m_Purchase == null)
		{
			showProgress("Transacting...");
			m_Request = new ContentRequest(m_Asset.entitlement().transactUrl(), new ContentRequest.Listener() {
				// Set by onPostExecute from the parsed response. If parsing throws, it stays null
				// and onComplete shows the failure popup.
				private Entitlement entitlement = null;
				public void onComplete(ContentRequest request) {
					Log.d("Yosemite", "purchase Asset Done");
					m_Purchase = null;
					hideProgress();
					if(entitlement != null)
					{
						SherbetData data = SherbetData.getInstance();
						data.getEntitlements().addAndSort(entitlement);
						data.setPurchased(m_Asset, entitlement);
						data.setStatus(10);
					}
					else
					{
						PopupMessagePanel popupMessagePanel = new PopupMessagePanel(getContext());
						String error = m_Request.getResponseString();
						popupMessagePanel.create(
								popupMessagePanel.createTitleView("Transaction Failed"), 
								new View[] {
									popupMessagePanel.createMessageView("An error occurred trying to complete your transaction."), 
									popupMessagePanel.createMessage2View(error)
								},
								new TextButtonControl[] {
									popupMessagePanel.createDenyButton("Continue", 2, m_CommandButtonListener)
								}
						);
						// The popup's Continue button uses id 2 with m_CommandButtonListener.
						popupMessagePanel.show(m_ContentLayoutView, m_ContentLayoutView.getWidth());
					}
				}
				public void onPostExecute(ContentRequest request) {
					
					try
					{
						entitlement = new Entitlement(request.getObjectResponse());
					}
					catch(Exception e)
					{
						Log.d("Yosemite", "Load Entitlement failed " + e.toString());
					}
				}
			});
			m_Request.setMethod("POST");
			ContentRequest.PostData postData = new ContentRequest.PostData();
			// The payment method sent is the payment type found for "samsung", given by its guid.
			postData.add(new BasicNameValuePair("method_of_payment_guid", SherbetData.getInstance().getPaymentTypes().findByType("samsung").guid()));
			m_Request.setPostData(postData);
			Log.d("Yosemite", "Purchase asset " + m_Request.getUrl());
			m_Request.execute();
		}
		
	}
	
	private void passwordFailure()
	{
		Log.d("Yosemite", "Password failure");
	}
}
