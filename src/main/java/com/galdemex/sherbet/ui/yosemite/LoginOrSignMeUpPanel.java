/*
 * At start-up, checks whether the stored device account already has a service account and, when an
 * on-demand entitlement exists, loads the item to play. It then either advances straight to status
 * 3 or shows Sign In and Sign Me Up choices. If the account id is not loaded yet, the constructor
 * waits for SherbetData's account-loaded callback before starting CheckUserTask. The user check
 * ends in CheckUserDone and the item load ends in AssetLoaded; they can finish in either order,
 * and each reads the other's field under synchronized(this) so the panel moves on only once both
 * allow it. When the device lacks support, only an Exit screen is built.
 */
package com.galdemex.sherbet.ui.yosemite;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;

import com.galdemex.sherbet.App;
import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.folder.Entitlement;
import com.galdemex.sherbet.data.folder.FolderAsset;
import com.galdemex.sherbet.ui.controls.TextButtonControl;
import com.galdemex.sherbet.utils.Utils;

import java.io.InputStream;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginOrSignMeUpPanel extends YosemiteBase
{
    /**
     * Written by CheckUserDone and read by AssetLoaded, so whichever of the two finishes second
     * decides whether the login choices are skipped.
     */
    private boolean m_UserFound = false;
    /**
     * Stays null until an asset accepts the entitlement; CheckUserDone treats a non-null value as
     * meaning the item is ready.
     */
    private FolderAsset m_Asset = null;

    public int getType()
    {
        return(3);
    }

    public LoginOrSignMeUpPanel(Context context)
    {
        super(context);

        SherbetData sherbetData = SherbetData.getInstance();

        // When this is false, no check or asset load runs and only Exit (id 13) is offered.
        if (sherbetData.getAllowSamsungMOP()) {
            // The check needs the account id, so without one it waits for the account-loaded
            // callback, which starts the task.
            if (sherbetData.getSamsungId() == null) {
                sherbetData.addListener(sherbetDataListener);
            } else {
                new CheckUserTask().execute();
            }
            // An asset is requested only when there is an entitlement to play.
            if (sherbetData.getPlayVodEntitlement() != null) {
                getAsset();
            }
            showProgress();
        } else {
            createHeader("Unsupported device");
            createDescription("Press exit to return to Samsung WatchON").setPadding(0, 0, 0, 32);
            ViewGroup commandBar = createCommandBar();
            createCommandButton(commandBar, "Exit", 13);
        }
    }

    protected SherbetData.Listener sherbetDataListener = new SherbetData.Listener()
    {
        public void onSamsungAccountLoaded()
        {
        	CheckUser();
        }
    };

    protected void CheckUser()
    {
        // Removing the listener first keeps a repeated load notification from starting a second
        // check.
        SherbetData.getInstance().removeListener(sherbetDataListener);
        new CheckUserTask().execute();
    }

    protected void ShowLogin()
    {
    	createHeader("Your favorite TV channels. Thousands of On Demand Movies and New Release Rentals.");
    	createAssetInfo();

    	createDescription("Already have a " + App.appTitle + " account? Just, Login.");
    	createDescription("Don't have a " + App.appTitle + " account? Sign up.").setPadding(0, 0, 0, 16);

    	ViewGroup commandBar = createCommandBar();
    	createCommandButton(commandBar, "Sign In", Utils.scheduleGradientColors(), 4);
    	createCommandButton(commandBar, "Sign Me Up", 5);
	}

    /**
     * A found user with the asset ready, or with no entitlement at all, goes to status 3. A user
     * who is not found and has no entitlement sees the login choices. With an entitlement and no
     * asset yet, nothing changes here and AssetLoaded decides. A user who is not found but has an
     * entitlement also sees nothing new here, because AssetLoaded shows the login choices.
     */
    protected void CheckUserDone(boolean found)
    {
        hideProgress();

        synchronized (this) {
            m_UserFound = found;
            if (m_UserFound && (m_Asset != null || SherbetData.getInstance().getPlayVodEntitlement() == null)) {
            	SherbetData.getInstance().setStatus(3);
            } else
            if (SherbetData.getInstance().getPlayVodEntitlement() == null) {
                ShowLogin();
            }
        }
    }

    /**
     * If the user check has not finished yet, m_UserFound is still false and login is shown. A
     * later successful check still moves to status 3 because m_Asset is now set; it is left null
     * when no entitlement could be set, so an item that was not found never moves on.
     */
    protected void AssetLoaded(FolderAsset asset)
    {
        super.AssetLoaded(asset);
        
        synchronized (this) {
            Entitlement playVodEntitlement = null;
            m_Asset = asset;
            if (m_Asset != null) {
                playVodEntitlement = m_Asset.setEntitlement(SherbetData.getInstance().getPlayVodEntitlement());
            }
            // No asset, or a null result from setEntitlement, leads to the not-found screen, whose
            // Exit button uses id 13.
            if (playVodEntitlement != null) {
                if (m_UserFound) {
                    SherbetData.getInstance().setStatus(3);
                } else {
                    ShowLogin();
                }
            } else {
                // Nothing to play!
                m_Asset = null;
                createHeader("VOD Item not found");
                createDescription("Press exit to return to Samsung WatchON").setPadding(0, 0, 0, 32);
                ViewGroup commandBar = createCommandBar();
                createCommandButton(commandBar, "Exit", 13);
            }
        }
    }

    protected void OnButtonClick(TextButtonControl button)
    {
        // Ids 4 and 5 set statuses 2 and 4. Id 13, used by both the unsupported-device and
        // not-found screens, clears the stored ids and then exits.
        switch (button.getId())
        {
        case 4:  // Login to Sherbet
            SherbetData.getInstance().setStatus(2);
            break;
        case 5:
        	SherbetData.getInstance().setStatus(4);
            break;
        case 13:
            SherbetData.getInstance().clearSamsungIds();
            MainActivity.getInstance().exit(false);
            break;
        }
        Log.d("Yosemite", "LoginOrSignMeUpPanel onClick "+ button.getId());
    }
    
    
    /**
     * Fetches the account record for the stored id and counts any 2xx reply as found. On success
     * it stores the returned "email" as the login name in SherbetData.
     */
    private class CheckUserTask extends AsyncTask<Void, Void, Void>
    {
        private boolean m_Succeeded = false;
        private String m_Message = null;

        private int m_ResponseCode = 0;

        protected Void doInBackground(Void... values)
        {
        	String result;
        	int length;
        	SherbetData sherbetData;
        	HttpClient httpclient = null;

        	try {
            	sherbetData = SherbetData.getInstance();
            	
	            CommonsHttpOAuthConsumer consumer =
	                new CommonsHttpOAuthConsumer(sherbetData.getConsumerKey(), sherbetData.getConsumerSecret());
	    		httpclient = new DefaultHttpClient();

	    		String url = String.format("/v2/samsung_accounts/%s.json", sherbetData.getSamsungId()); 
	            HttpGet httpget = new HttpGet(sherbetData.makeServerUrl(url));
	            Log.d("Yosemite", "Check user: Url: " + httpget.getURI().toASCIIString());

	            synchronized (consumer) {
	    		    consumer.sign(httpget);
	            }
	            
	            HttpResponse response = httpclient.execute(httpget);
    	    	m_ResponseCode = response.getStatusLine().getStatusCode();
    		
	    		InputStream inStream = null;
	            try {
	            	inStream = response.getEntity().getContent();
	            } catch (Exception e) {
	                Log.d("Yosemite", "Check user: HttpGet failed: " + e.toString());
	            }
	    		
        		result = null;
	            if (inStream != null && !isCancelled()) {
	            	result = Utils.convertStreamToString(inStream).trim();
	            }

	            response.getEntity().consumeContent();

	            Log.d("Yosemite", "Check user: HttpGet succeeded: " + result);

	    		// Any 2xx status counts as found, while account creation accepts only 201.
	    		m_Succeeded = m_ResponseCode >= 200 && m_ResponseCode < 300;

	    		// With no body, either unreadable or skipped because the task was cancelled, only
	    		// the status code decides the result.
	    		if (result == null) {
	    		    return(null);
	    		}
	            length = result.length();
        	} catch (Exception e) {
        		Log.d("Yosemite", "Check user: exception: " + e.toString());
        		// Network or signing failures return with m_Succeeded false, so the panel treats
        		// the user as not found.
        		return(null);
        	} finally {
        		if (httpclient != null) {
        			httpclient.getConnectionManager().shutdown();
        		}
        	}

            // Parsing runs after the client is shut down because the body is already held in
            // result. A body that is not JSON, or that lacks the expected key, is ignored without
            // effect.
            if (length > 0) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (m_Succeeded) {
                        Object emailObject = json.get("email");
                        if (emailObject instanceof String) {
                        	sherbetData.setSamsungLoginName((String)emailObject);
                        }
                    } else {
                        Object messageObject = json.get("message");
                        if (messageObject instanceof String) {
                            m_Message = (String)messageObject;
                        } else
                        if (messageObject instanceof JSONObject) {
                            JSONObject messageJSON = (JSONObject)messageObject;
                            JSONArray messageKeys = messageJSON.names();
                            if (messageKeys != null) {
                                m_Message = messageKeys.getString(0);
                                m_Message += " " + messageJSON.getString(m_Message);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            } 
            return(null);
        }
            
        protected void onPostExecute(final Void arg)
        {
        	// Runs on the UI thread, and only the success flag is passed on to the panel.
        	CheckUserDone(m_Succeeded);
        }
    }
}
