/*
 * Asks the user to re-enter their account password to confirm buying or renting an on-demand
 * asset, then posts the purchase to the server. The constructor requests the asset. AssetLoaded
 * then copies price, currency, resolution and type from the play entitlement and builds the asset
 * info, password field and confirm button. Clicking confirm runs purchase, whose request listener
 * parses the returned entitlement in onPostExecute. In onComplete it hands that entitlement to
 * PurchaseRunnable through Utils.runOnUiThread. PurchaseRunnable then either records the purchase
 * and sets the app status, or shows a failure popup whose CONTINUE button dismisses it.
 */
package com.galdemex.sherbet.ui.yosemite;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.data.ContentRequest;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.folder.Entitlement;
import com.galdemex.sherbet.data.folder.Entitlements;
import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Utils;

import org.apache.http.message.BasicNameValuePair;

public class ConfirmTransaction extends YosemiteBase {
    public ConfirmTransaction(Context context) {
        super(context);

        createTitle("ON DEMAND", Utils.vodGradientColors());

        getAsset();
    }

    @Override
    protected void AssetLoaded(FolderAsset asset) {
        super.AssetLoaded(asset);

        // With a null asset the price fields keep their defaults, so m_Type stays 0 and
        // createButtons adds no confirm button.
        m_Asset = asset;
        if (m_Asset != null ) {
            Entitlement playEntitlement = m_Asset.setEntitlement(SherbetData.getInstance().getPlayVodEntitlement());
            Entitlements entitlements = SherbetData.getInstance().getEntitlements();
            if (entitlements != null) {
                // A playable entitlement found here for this asset stops createButtons from adding
                // the confirm button.
                m_Entitlement = entitlements.find(m_Asset);
            }
            if (playEntitlement != null) {
                m_Price = playEntitlement.price();
                m_Currency = playEntitlement.currencySymbol();
                m_Resolution = playEntitlement.resolution();
                m_Type = playEntitlement.type();
            }
        }

        createAssetInfo();

        createDescription("Enter your " + App.appTitle +" Account password to confirm your purchase."); // TODO: String

        createPasswordField();

        createButtons();
    }

    public int getType() {
        return 6;
    }

    protected void createButtons() {
        // Create Buttons.
        ViewGroup commandBar = createCommandBar();

        // The button appears only when no playable entitlement was found and the type is neither 0
        // nor 3; a passing type other than 1 or 2 gets a label with no leading verb.
        if (((m_Entitlement == null) || !m_Entitlement.playable())
                && (m_Type != 3) && (m_Type != 0)) {
            String buttonText = "";
            switch (m_Type) {
            case 1:
                buttonText = "Confirm Purchase";
                break;
            case 2:
                buttonText = "Confirm Rental";
                break;
            }
            // For example, type 2, resolution HD, currency $ and price 3.99 give "Confirm Rental
            // HD $3.99"; because m_Price is a double, a price of 4 prints as 4.0.
            buttonText += " " + m_Resolution + " " +  m_Currency +  m_Price;
            m_NextButton = createCommandButton(commandBar, buttonText, Utils.vodGradientColors(), 1);
        }
    }

    protected String m_Currency = null;
    protected double m_Price = 0;
    protected String m_Resolution = null;
    /**
     * These hold the price details copied from the play entitlement in AssetLoaded; an m_Type of 0
     * means no confirm button.
     */
    protected int m_Type = 0;
    /**
     * This is null when createButtons added no button; purchase is reached only through that
     * button's click.
     */
    protected TextButtonControl m_NextButton;

    protected void OnButtonClick(TextButtonControl view) {
        switch (view.getId()) {
            case 1:
                purchase(password());
                break;
            case 2:
                // User clicked on BACK button.
                SherbetData data = SherbetData.getInstance();
                data.clearSamsungIds();
                data.setStatus(100);
                break;
        }
        Log.d("Yosemite", "ConnectAccountsPanel onClick " + view.getId());
    }

    private ContentRequest m_Purchase = null;
    private ContentRequest m_AssetRequest = null;
    private FolderAsset m_Asset = null;
    private Entitlement m_Entitlement = null;

    private void purchase(String password) {
        // m_Purchase stays non-null until onComplete, so repeated clicks while a request is
        // running start nothing new.
        if (m_Purchase == null) {
            m_AssetRequest = new ContentRequest(m_Asset.entitlement().verifiedTransactUrl()
            , new ContentRequest.Listener() {
                private Entitlement entitlement = null;
                public void onPostExecute(ContentRequest request) {
                    try {
                        // A response that fails to parse leaves entitlement null, which
                        // PurchaseRunnable treats as a failed transaction.
                        entitlement = new Entitlement(request.getObjectResponse());
                    } catch (Exception e) {
                        Log.d("Yosemite", "Verified Transact failed " + e.toString());
                    }
                }
                public void onComplete(ContentRequest request) {
                    Log.d("Yosemite", "purchase Asset Done");

                    m_Purchase = null;

                    // The result is applied through Utils.runOnUiThread because it touches views
                    // and the button's progress state.
                    Utils.runOnUiThread(ConfirmTransaction.this, new PurchaseRunnable(entitlement, request));
                }
            });
            m_Purchase = m_AssetRequest;

            m_AssetRequest.setMethod("POST");
            ContentRequest.PostData postData = new ContentRequest.PostData();
            // The password is sent as a POST form field named password to the verified transact
            // URL of the asset's entitlement.
            postData.add(new BasicNameValuePair("password", password));
            m_AssetRequest.setPostData(postData);

            Log.d("Yosemite", "Purchase asset " + m_AssetRequest.getUrl());

            m_NextButton.setProgress(true);
            m_AssetRequest.execute();
        }
    }

    protected View.OnClickListener m_CommandButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupMessagePanel.dismissActivePanel();
        }
    };

    class PurchaseRunnable implements Runnable {
        private Entitlement m_Entitlement;
        ContentRequest m_Request;

        PurchaseRunnable(Entitlement entitlement, ContentRequest request) {
            m_Entitlement = entitlement;
            m_Request = request;
        }

        public void run() {
            try {
                // Exceptions from clearing the progress indicator are swallowed so the result is
                // still handled.
                m_NextButton.setProgress(false);
            } catch (Exception e) {
            }

            if (m_Entitlement != null) {
                SherbetData sherbetData = SherbetData.getInstance();
                sherbetData.checkUpdateStatus();
                sherbetData.setPurchased(m_Asset, m_Entitlement);
                sherbetData.setStatus(10);
            } else {
                PopupMessagePanel message = new PopupMessagePanel(getContext());

                String responseMessage = m_Request.getResponseString();
                // A server reply that mentions an incorrect password is replaced by a short
                // message; any other reply is shown as received.
                if (responseMessage.contains("incorrect password")) {
                    responseMessage = "Incorrect Password"; // TODO: String
                }

                // The CONTINUE button has id 2 but is wired to m_CommandButtonListener, which only
                // dismisses the active popup, rather than to OnButtonClick.
                message.create(message.createTitleView("Transaction Failed")
                , new View[]
                        { message.createMessageView("An error occurred trying to complete your transaction.")
                        , message.createMessage2View(responseMessage)
                        }
                , new TextButtonControl[] { message.createDenyButton("CONTINUE", 2, m_CommandButtonListener) });

                message.show(m_ContentLayoutView, m_ContentLayoutView.getWidth());
            }
        }
    };

    public EditText m_UserPasswordEdit;
}
