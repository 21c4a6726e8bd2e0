/*
 * Confirmation screen shown after an asset is bought or rented. It reads the purchase asset and
 * entitlement stored on SherbetData and words its message by entitlement type. It then shows the
 * asset title and two buttons. Watch (id 1) plays the asset from position 0. Watch Later (id 2)
 * clears the Samsung ids and sets status 100.
 */
package com.galdemex.sherbet.ui.yosemite;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.folder.Entitlement;
import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Utils;

public class PurchaseDone extends YosemiteBase
{
	private FolderAsset m_Asset = null;

	public PurchaseDone(Context context) {
		super(context);
		
		SherbetData data = SherbetData.getInstance();
		// This stays 0 when the asset or the entitlement is missing, which gives the "purchased"
		// wording.
		int entType = 0;
		
		m_Asset = data.getPurchaseAsset();
		Entitlement entitlement = data.getPurchaseEntitlement();
		
		createTitle("ON DEMAND", Utils.vodGradientColors());
		
		if(m_Asset != null)
		{
			Entitlement assetEntitlement = m_Asset.entitlement();
			if(assetEntitlement != null)
			{
			}
			if(entitlement != null)
			{
				entitlement.transaction();
				entType = entitlement.type();
			}
		}
		// type 2 is a rental
		createInfomation(entType == 2 ? "You have rented:" : "You have purchased:");
		
		createAssetTitle();
		
		ViewGroup buttonsBar = createCommandBar();
		createCommandButton(buttonsBar, "Watch", Utils.vodGradientColors(), 1);
		createCommandButton(buttonsBar, "Watch Later", 2);
	}
	
	@Override
	public int getType() { return 9; }

	
	@Override
	protected void OnButtonClick(TextButtonControl button) {
		switch(button.getId())
		{
		case 1:
			play(m_Asset, 0);
			break;
		case 2:
			SherbetData.getInstance().clearSamsungIds(); // SAMSUNG
			SherbetData.getInstance().setStatus(100);
			break;
		}			
		Log.d("Yosemite", "ConnectAccountsPanel onClick " + button.getId()); 
	}
}
