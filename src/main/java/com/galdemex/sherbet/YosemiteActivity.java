/*
 * Handles launch intents that carry a "COMMAND" extra, records the playback target in the
 * SherbetData singleton, then brings MainActivity forward and requests a sign-in through
 * SAMSUNG_SIGN_IN, storing the returned auth code before finishing. onCreate and onNewIntent both
 * pass the intent to CheckIntent, which uses DecodeUrl for content ids and sets hasId; onResume
 * reads hasId to choose between launching the sign-in and finishing. onActivityResult receives the
 * sign-in answer and always ends the activity.
 */
package com.galdemex.sherbet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galdemex.sherbet.data.SherbetData;

import java.util.Iterator;
import java.util.Set;

public class YosemiteActivity extends Activity {

    /**
     * Asks the Samsung account for a sign-in; the answer is an auth code in the extra "authcode".
     */
    public static final String SAMSUNG_SIGN_IN = "samsung.account.action.SIGN_IN";

    /**
     * Sent as the request code of the sign-in request; onActivityResult compares against the
     * literal 1, so the two must change together.
     */
    final int requestCode = 1;
    /**
     * Written by CheckIntent and read by onResume; intents without a known command leave it
     * unchanged, so an earlier true value survives them.
     */
    private	boolean hasId = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	Log.d("Yosemite", "YosemiteActivity onCreate");
    	App.getInstance().initAppData();
    	CheckIntent(getIntent());    	
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	
    	super.onNewIntent(intent);
    	
    	Log.d("Yosemite", "YosemiteActivity onNewIntent");
        // A new intent for an existing instance is parsed the same way, so hasId and the stored
        // ids reflect the latest command before onResume runs.
        CheckIntent(intent);
	}

    protected void CheckIntent(Intent intent)
    {
    	if (intent != null)
    	{
    		String command = intent.getStringExtra("COMMAND");
    		if ("IMMEDIATE_PLAYBACK".equals(command))
    		{
    			String id = intent.getStringExtra("CONTENT_ID");
    			
    	    	// A rejected id finishes the activity at once, and hasId stays false, so onResume
    	    	// would also finish rather than start the sign-in.
    	    	hasId = DecodeUrl(id);
    	    	if(hasId)
    	    	{
    	    		Log.d("Yosemite", "YosemiteActivity got content from " + id);
    	    	}
    	    	else	
    	    	{
    	    		Log.d("Yosemite", "YosemiteActivity Error Non content id specified " + id);
    	    		finish();
    	    	}
    		}
    		else if ("PAUSE_AND_RESUME".equals(command))
    		{
    			String tv_ip = intent.getStringExtra("TV_IP");
    	    	// This command is accepted without validation: the TV_IP extra, null if absent, is
    	    	// stored as the play id.
    	    	hasId = true;
    	    	SherbetData sd = SherbetData.getInstance();
    	    	if(sd!=null)
    	    	{
    	    		sd.setPlayVodId(tv_ip);
    	    	}
    			Log.d("Yosemite", "YosemiteActivity pull content from IP: " + tv_ip);
    		} 
    	}
    }
    
    // Accepts ids of the form bbtv:/<any>/vod/asset_id/<asset>/entitlement_id/<entitlement>
    protected boolean DecodeUrl(String id)
    {
    	boolean	result = false;
    	if( id != null && id.length() > 0)
    	{
	    	String[] components = id.split("/");
	    	String assetId = null;
	    	String entitlementId = null;
	    	Log.d("Yosemite", "DecodeUrl:" + id);
	    	// Component 1 is not checked, so any segment between the scheme and "vod" passes.
	    	if( components.length == 7 && components[0].equals("bbtv:") &&
	    		components[2].equals( "vod" ) && 
	    		components[3].equals( "asset_id" ) && components[5].equals( "entitlement_id" ) )
	    	{
	    		assetId 		= components[4];
	    		entitlementId	= components[6];
	    		Log.d("Yosemite", "Component is valid id: " + assetId + " Entitelement: " + entitlementId );
	    	}
	    	// An id of any other shape leaves assetId null, so the result stays false and every
	    	// component is logged to help diagnose it.
	    	if(assetId != null)
	    	{
	    		SherbetData sd = SherbetData.getInstance();
	    		if(sd!=null)
	    		{
	    			sd.setPlayVodId(assetId);
	    			sd.setPlayVodEntitlement(entitlementId);
	    			sd.setDeeplinkUri(id);
	    		}
	    		result = true;
	    	}
	    	else
	    	{
	    		for(int i = 0; i < components.length; i++)
	    		{
	    			Log.d("Yosemite", "Component " + i + " is " + components[i] );
	    		}
	    	}
    	}
    	return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	super.onActivityResult(requestCode, resultCode, data);
    	Log.d("Yosemite", "YosemiteActivity onActivityResult");
    	String	s;
    	// The auth code is stored only for a successful answer to request 1; MainActivity is
    	// started first when no instance exists, and a failure to start it is logged without
    	// skipping the store.
    	if(resultCode == RESULT_OK && requestCode == 1)
    	{
    		String authcode = data.getStringExtra("authcode");
    		if(authcode != null)
    		{
		    	try
		    	{
		    		if(MainActivity.getInstance() == null )
		    		{
		    			Intent i = new Intent();
		    			i.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".MainActivity");
		    			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			startActivity(i);
		    		}
		    	}
		    	catch(Exception e)
		    	{
		    		s = e.toString();
		    		Log.d("Yosemite", s );
		    	}
		    	SherbetData sd = SherbetData.getInstance();
		    	if(sd != null)
		    	{
		    		sd.setSamsungAuthCode(authcode);
		    	}
    		}
    	}
    	else
    	{
    		// Any other outcome builds a log of the result code followed by each extra as "key:
    		// value" lines.
    		s = "Code: " + resultCode + "\r\n";
    		try
    		{
	    		Bundle b = data.getExtras();
	    		Set<String> ks = b.keySet();
	    		 
	    		for (Iterator<String> it = ks.iterator(); 
	    		        it.hasNext();) {
	    		 
	    		    String key = it.next();
	    		    s += key + ": " + data.getStringExtra(key) + "\r\n";
	    		 
	    		}
    		}
    		catch(Exception e)
    		{
    			s += "Exception: " + e.getMessage() + "\r\n";
    		}
    		Log.d("Yosemite", s);
    	}
    	Log.d("Yosemite", "YosemiteActivity Finished");
    	// Both branches end here, so one sign-in answer completes this activity.
    	finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    	Log.d("Yosemite", "YosemiteActivity onStart");
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	Log.d("Yosemite", "YosemiteActivity onRestart");
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	Log.d("Yosemite", "YosemiteActivity onResume");
    	// Without an accepted id, this activity finishes instead of forwarding to MainActivity and
    	// asking for the Samsung sign-in, whose result comes to onActivityResult.
    	if(hasId)
    	{
    		try
    		{
		    	Intent i = new Intent();
		    	i.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".MainActivity");
		    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(i);
		    	startActivityForResult(new Intent(SAMSUNG_SIGN_IN), requestCode);
    		}
    		catch(Exception e)
    		{
    			Log.d("Yosemite", "Unable to launch Samsung Login");
    		}
	    	Log.d("Yosemite", "Started login activity");
    	}
    	else
    	{
    		finish();
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	Log.d("Yosemite", "YosemiteActivity onPause");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("Yosemite", "YosemiteActivity onStop");    
    }
    
    @Override
    protected void onDestroy (){
        super.onDestroy();
        Log.d("Yosemite", "YosemiteActivity onDestroy");    
    }
    
    @Override
    public void onBackPressed() {
    	Log.d("Yosemite", "YosemiteActivity onBackPressed");    
    	super.onBackPressed();
	}
}
