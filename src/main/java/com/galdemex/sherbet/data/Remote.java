/*
 * Finds media devices on the local network and asks a chosen one to launch an application. A
 * LoadTask sends an SSDP multicast search and builds a Player from each reply; each Player fetches
 * its own description and status over HTTP. The task then merges in the listeners registered with
 * the app's server, drops players rejected by removeUnknown, applies names from the registered
 * Devices, and hands the new List to each Listener's onComplete. A StartTask posts a launch
 * request to a Player's application URL and, if asked, polls the server until that device appears
 * as a listener, then calls onStarted. load and start ignore calls while their task field is set,
 * and players() returns the list from the last finished load.
 */
package com.galdemex.sherbet.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.galdemex.sherbet.R;
import com.galdemex.sherbet.player.SherbetPlayerControl;

import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import javax.jmdns.ServiceInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oauth.signpost.OAuthConsumer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Remote {

	/**
	 * Both callbacks have empty defaults, so a subclass overrides only what it needs; both are
	 * called from onPostExecute, where any exception they throw is swallowed.
	 */
	public static class Listener {
		public void onComplete() {}
		public void onStarted(boolean connected) {}
	}

	/**
	 * Each lookup returns the first exact string match in list order, and null for a null key.
	 */
	public static class List extends ArrayList<Player>
	{
		@SuppressWarnings("unused")
		private static final long serialVersionUID = 1L;

		public Player getWithId(String id) {
			if (id != null) {
				for (Player player : this) {
					String playerId = player.getId();
					if (playerId != null && playerId.compareTo(id) == 0) {
						return player;
					}
				}
			}
			return null;
		}
		
		public Player getWithIp(String ip) {
			if (ip != null) {
				for (Player player : this) {
					String remoteIp = player.getIp();
					if (remoteIp != null && remoteIp.compareTo(ip) == 0) {
						return player;
					}
				}
			}
			return null;
		}
		
		public Player getWithName(String name) {
			if (name != null) {
				for (Player player : this) {
					String remoteName = player.getName();
					if (remoteName != null && remoteName.compareTo(name) == 0) {
						return player;
					}
				}
			}
			return null;
		}
		
		/**
		 * Updates only players already in the list, matched by IP; listener entries with no
		 * matching player are ignored, never added. A bad entry is skipped on its own, while a
		 * missing "listeners" array ends the merge silently.
		 */
		public void merge(JSONObject data) {
			try {
				final JSONArray list = data.getJSONArray("listeners");
				final int count = (list != null ? list.length() : 0);
				for (int i = 0; i < count; i++) {
					try {
						final Player player = Player.load(list.getJSONObject(i));
						if (player != null) {
							Player curr = getWithIp(player.getIp());
							if (curr != null) {
								curr.merge(player);
							}
						}
					}
					catch (Exception ex) {}
				}
			}
			catch (Exception ex) {}
		}
		
		public void merge(Devices data) {
			try
			{
				for (Device src : data) {
					Player curr = getWithIp(src.ip());
					if (curr != null) {
						curr.merge(src);
					}
				}
			}
			catch (Exception ex) {}
		}
		
		/**
		 * Walks backwards so remove(i) doesn't shift entries not yet visited. A player is dropped
		 * if it has neither a port nor a state, or if its state is "running". For example, a
		 * device built from an SSDP reply whose status gave no state, and which the server did not
		 * list, is dropped.
		 */
		public void removeUnknown() {
			for (int i = size() - 1; i >= 0; i--) {
				Player p = get(i);
				if ((p.m_Port == 0 && p.m_State == null) || (p.m_State != null && p.m_State.equals("running"))) {
					remove(i);
				}
			}
		}
		
		public void LogDevices() {
			Log.d("N-Screen", "Devices");
			for (Player p : this) {
				Log.d("N-Screen", String.format(" %s %s %s", p.getState(), p.getName(), p.getIp()));
			}
		}
	}

	public static class Player
	{
		public static class Type {
			public static final int unknown = 0;
			public static final int Samsung = 1;
			public static final int Roku = 2;
			public static final int Galdemex = 3;
		}
		
		/**
		 * Matched against the lowercased reply, so the header name may be in any case; the URL
		 * itself is cut from the original text.
		 */
		private static final String m_Location = "location: ";
		/**
		 * The search-target lines that set a reply's type. Each one includes the CRLF, so a match
		 * needs the whole header line.
		 */
		public static final String m_SamsungST = "ST: urn:samsung.com:device:RemoteControlReceiver:1\r\n";
		public static final String m_GaldemexST = "ST: urn:galdemex.com:device:RemoteControl:1\r\n";
		public static final String m_RokuST = "ST: roku:ecp\r\n";

		/**
		 * m_Port stays 0 and m_Id null for players built from an SSDP reply until merge(Player)
		 * copies them from a server listener.
		 */
		protected String m_Ip = null;
		protected int m_Port = 0;
		protected String m_Name = null;
		protected String m_Guid = null;
		protected String m_RemoteIp = null;
		protected String m_Id = null;
		protected String m_Url = null;
	    protected String m_ApplicationUrl = null;
		protected String m_InstallUrl = null;
	    protected String m_SerialNumber = null;
	    protected String m_ModelName = null;
	    protected String m_ModelNumber = null;
	    protected String m_FriendlyName = null;
	    protected String m_ModelDescription = null;
	    /**
	     * Holds the <state> text from the status XML, "stopped" for type 2, or "listening" after a
	     * server match.
	     */
	    protected String m_State = null;
	    protected String m_Description = null;
	    protected int m_Type = Type.unknown;
	    /**
	     * Reset to true by init(Document); only the "[BD]" name prefix clears it.
	     */
	    protected boolean m_IsTv = true;
	    
		protected Player(String ip, int port, String name)
		{
			m_Ip = ip;
			m_Port = port;
			m_Name = name;
			m_Id = m_Ip + ":" + m_Port;
		}

		public Player(String ip, String data)
		{
		    m_Type = Type.unknown;
		    if (data.indexOf(m_RokuST) >= 0) {
		        m_Type = Type.Roku;
		    }
		    else if (data.indexOf(m_SamsungST) >= 0) {
		        m_Type = Type.Samsung;
		    }
		    else if (data.indexOf(m_GaldemexST) >= 0) {
		    	m_Type = Type.Galdemex;
		    }

			int in = data.toLowerCase().indexOf(m_Location);
			if (in >= 0)
			{
		    	int end = data.indexOf(13, in);
		    	if (end >= 0) {
		    		m_Url = data.substring(in + m_Location.length(), end);
		    	}
			}
			if (m_Url == null) {
				m_Type = Type.unknown;
			}

			m_Ip = ip;
			if (m_Type != Type.unknown) {
				init();
			}
		}
		
		protected Player(ServiceInfo info)
		{
			m_Ip = info.getHostAddress();
			m_Port = info.getPort();
			m_Name = info.getName();
			m_Id = m_Ip + ":" + m_Port;
		}
		
		public int getType() { return m_Type; }
		public String getIp() { return m_Ip; }
		public int getPort() { return m_Port; }
		public String getName() { return m_Name; }
		public String getId() { return m_Id; }
		public String getGuid() { return m_Guid; }
		public String getRemoteIp() { return m_RemoteIp; }
		public String getUrl() { return m_Url; }
		public String getApplicationUrl() { return m_ApplicationUrl; }
		public void setApplicationUrl(String applicationUrl) {
			if (m_Type != Type.Galdemex && m_Type != Type.Samsung) {
				SherbetData data = SherbetData.getInstance();
				try {
					m_ApplicationUrl = String.format("%s?product=%s&environment=%s&user=%s",
							applicationUrl,
							data.getProduct(),
							data.getEnvironment().getName(),
							URLEncoder.encode(data.getUser().email(), "utf-8"));
				}
				catch (Exception ex) {}
			}
			else {
				m_ApplicationUrl = String.format("%s%s", applicationUrl, APP_NAME);
			}
		}
		
		/**
		 * The JSON launch body is built only for types 1 and 3, and is null otherwise or on
		 * failure. Type 1 with a deep-link URI also gets content_id "<uri>/position/<n>". Here n
		 * is the player position minus the asset start time, or 0 with no player control: position
		 * 95000 and start 5000 give ".../position/90000".
		 */
		public String getApplicationPost() {
			String postBody = null;
			if (m_Type == Type.Galdemex || m_Type == Type.Samsung)
			{
				try {
					SherbetData data = SherbetData.getInstance();
					JSONObject json = new JSONObject();
					json.put("product", data.getProduct());
					json.put("environment", data.getEnvironment().getName());
					json.put("user", data.getUser().email());
					if (m_Type == Type.Samsung && data.getDeeplinkUri() != null)
					{
						SherbetPlayerControl playerControl = SherbetPlayerControl.getInstance();
						long position = 0;
						if (playerControl != null) {
							position = playerControl.getPosition() - playerControl.getAssetStartTime();
						}
						json.put("content_id", String.format("%s/position/%d", data.getDeeplinkUri(), position));
					}
					postBody = json.toString();
				}
				catch (Exception ex) {}
			}
			return postBody;
		}
		public String getInstallUrl() { return m_InstallUrl; }
		public void setInstallUrl(String installUrl) { m_InstallUrl = installUrl; }
		public String getFriendlyName() { return m_FriendlyName; }
		public String getSerialNumber() { return m_SerialNumber; }
		public String getModelName() { return m_ModelName; }
		public String getModelDescription() { return m_ModelDescription; }
		public String getState() { return m_State; }
		public String getDescription() { return m_Description; }
		public boolean isTv() { return m_IsTv; }
		
		/**
		 * Only types 1 and 2 map to drawables; every other type keeps -1 and returns null.
		 */
		public Bitmap getIcon(Context context) {
			int resourceId = -1;
			switch (m_Type)
			{
			case Type.Roku:
				resourceId = R.drawable.device_roku;
				break;
			case Type.Samsung:
				if (m_IsTv) {
					resourceId = R.drawable.device_samsung_smartv;
				}
				else {
					resourceId = R.drawable.device_samsung_bluray;
				}
				break;
			}
			return (resourceId > 0 ? BitmapFactory.decodeResource(context.getResources(), resourceId) : null);
		}
		
		/**
		 * Needs "ip:port:name"; fewer parts or a non-numeric port return null.
		 */
		protected static Player fromId(String id) {
			Player player = null;
			try {
				String[] split = id.split(":");
				player = new Player(split[0], Integer.parseInt(split[1]), split[2]);				
			}
			catch (Exception ex) {}
			return player;				
		}

		protected static Player load(JSONObject json) {
			Player player = null;
			try {
				final String ip = json.getString("local_ip");
				final String[] split = ip.split(":");
				String name;
				if (split.length > 2) {
					name = split[2];
				}
				else {
					name = json.getString("name");
					if (name == null || name.equals("(none)")) {
						name = split[0];
					}
				}
				player = new Player(split[0], Integer.parseInt(split[1]), name);
				try {
					player.m_Guid = json.getString("device_guid");
				}
				catch (Exception ex) {}
				try {
					player.m_RemoteIp = json.getString("remote_ip");
				}
				catch (Exception ex) {}
			}
			catch (Exception ex) {}
			return player;
		}

		private static final String APP_NAME = "Blockbuster";

		/**
		 * Each tag is read in its own try, so a missing tag leaves that field as it was while the
		 * others still load. friendlyName also becomes the display name.
		 */
		public void init(Document doc)
		{
			try {
				m_FriendlyName = m_Name = doc.getElementsByTagName("friendlyName").item(0).getTextContent();
			}
			catch (Exception ex) {}
			try {
				m_SerialNumber = doc.getElementsByTagName("serialNumber").item(0).getTextContent();
			}
			catch (Exception ex) {}
			try {
				m_ModelName = doc.getElementsByTagName("modelName").item(0).getTextContent();
			}
			catch (Exception ex) {}
			try {
				m_ModelNumber = doc.getElementsByTagName("modelNumber").item(0).getTextContent();
			}
			catch (Exception ex) {}
			try {
				m_ModelDescription = doc.getElementsByTagName("modelDescription").item(0).getTextContent();
			}
			catch (Exception ex) {}
			try {
				m_IsTv = true;
	    		switch (m_Type)
	    		{
	    		case Type.Roku:
	    			// Parses the first four characters of the model number: "3100X" gives 3100. A
	    			// shorter or non-numeric value throws and leaves m_Description unset; an
	    			// unlisted number leaves it null.
	    			switch (Integer.parseInt(m_ModelNumber.substring(0, 4)))
					{
	    			case 2500: m_Description = "Roku HD"; break;
					case 2400:
	    			case 2450: m_Description = "Roku LT"; break;
	    			case 3000: m_Description = "Roku 2 HD"; break;
	    			case 3050: m_Description = "Roku 2 XD"; break;
	    			case 3100: m_Description = "Roku 2 XS"; break;
	    			case 3400: m_Description = "Roku Streaming Stick"; break;
	    			}
	    			break;

	    		case Type.Samsung:
	    			// A friendly name shorter than four characters throws here and leaves
	    			// m_Description unset. A recognised prefix is stripped from the display name,
	    			// so "[TV]Living Room" shows as "Living Room".
	    			String modelPrefix = m_FriendlyName.substring(0, 4);
	    			if (modelPrefix.equals("[BD]")) {
	    				m_Description = "Samsung Blu-ray";
	    				m_Name = m_FriendlyName.substring(4);
	    				m_IsTv = false;
	    			}
	    			else if (modelPrefix.equals("[TV]")) {
	    				m_Description = "Samsung Smart TV";
	    				m_Name = m_FriendlyName.substring(4);
	    			}
	    			else {
	    				m_Description = "Samsung";
	    			}
	    			break;
			
	    		case Type.Galdemex:
	    		default:
	    			m_Description = "";
	    			break;
	    		}
	    	}
			catch (Exception ex) {}
		}
		
		public void initStatus(Document doc)
		{
			switch (m_Type)
			{
			case Type.Galdemex:
			case Type.Samsung:
				try {
					m_State = doc.getElementsByTagName("state").item(0).getTextContent();
				}
				catch (Exception ex) {}
				break;
			
			case Type.Roku:
				try {
					final NodeList list = doc.getElementsByTagName("app");
					for (int i = 0; i < list.getLength(); i++) {
						final String name = list.item(i).getTextContent();
						if (name.compareToIgnoreCase(APP_NAME) == 0)
						{
							final Node id = list.item(i).getAttributes().getNamedItem("id");
							setApplicationUrl(String.format("%slaunch/%s", m_Url, id.getNodeValue()));
							m_State = "stopped";
						}
					}
				}
				catch (Exception ex) {}
				break;
			
			default:
				break;
			}
		}
		
		/**
		 * Applies only when the IPs match exactly. The name is copied only when it differs from
		 * the IP, so a "(none)" listener keeps the locally found name. The "listening" state keeps
		 * the player through removeUnknown.
		 */
		public void merge(Player src) {
			if (src.getIp().compareTo(getIp()) == 0) {
				m_Port = src.getPort();
				m_Id = src.getId();
				m_Guid = src.getGuid();
				if (src.getName().compareTo(src.getIp()) != 0) {
					m_Name = src.getName();
				}
				m_State = "listening";
			}
		}
	    
		/**
		 * Only the name is taken; any error, such as a null IP, is ignored.
		 */
		public void merge(Device src) {
			try
			{
				if (src.ip().compareTo(getIp()) == 0) {
					m_Name = src.name();
				}
			}
			catch (Exception ex) {}
		}
		
	    /**
	     * Fetches the description, then the status. The order matters because the description's
	     * Application-URL header sets the URL the status step uses for types other than 2. Each
	     * step catches its own errors, so a failed description still lets the status fetch run.
	     * The client is shut down in finally whatever happens.
	     */
	    protected void init() {
		    HttpClient httpclient = new DefaultHttpClient();
		    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    DocumentBuilderFactory dbf;
		    DocumentBuilder db;
			try {
			    dbf = DocumentBuilderFactory.newInstance();
			    // Do not resolve external entities in device responses
			    try {
			    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    }
			    catch (Exception ex) {}
			    db = dbf.newDocumentBuilder();
		    	
			    try {
			    	Log.d("N-Screen", String.format("Discover %s", getUrl()));
					HttpResponse response = httpclient.execute(new HttpGet(getUrl()));
		    		String responseBody = responseHandler.handleResponse(response);

		    		Header location = response.getFirstHeader("Application-URL");
		    		if (location != null) {
		    			setApplicationUrl(location.getValue());
		    		}
		    		
			    	InputSource is = new InputSource();
				    is.setCharacterStream(new StringReader(responseBody));
		    		init(db.parse(is));
	    			Log.d("N-Screen", String.format("Found Device [%s] %s Model: %s", getIp(), getName(), getModelDescription()));
		    	}
				catch (Exception ex) { Log.d("Yosemite", ex.toString()); }
		    	
				// Type 2 always queries m_Url plus "query/apps"; for other types, if no
				// application URL was set, url is null and the status step is skipped.
				try {
					String url;
					switch (getType())
					{
					case Type.Galdemex:
						url = getApplicationUrl();
						break;
					
					case Type.Roku:
						url = String.format("%s%s", getUrl(), "query/apps");
						break;
						
					default:
						url = getApplicationUrl();
						break;	
					}
					
					if (url != null) {
			    		Log.d("N-Screen", String.format("App Info %s", url));
			    		HttpResponse response = httpclient.execute(addHeaders(new HttpGet(url)));
			    		String responseBody = responseHandler.handleResponse(response);
		    			
		    			// The status reply's LOCATION header, if any, becomes the install URL.
		    			Header location = response.getFirstHeader("LOCATION");
		    			if (location != null) {
		    				setInstallUrl(location.getValue());
		    			}

			    		InputSource is = new InputSource();
					    is.setCharacterStream(new StringReader(responseBody));
				    	initStatus(db.parse(is));
			    	}
				}
				catch (Exception ex) { Log.d("Yosemite", ex.toString()); }
			}
			catch (Exception ex) {Log.d("Yosemite", ex.toString()); }
			finally {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Held in a HashSet, so adding the same listener twice keeps one entry.
	 */
	private HashSet<Listener> m_Listerners = new HashSet<Listener>();
	/**
	 * Replaced, not updated, when a load finishes; callers holding the old List keep its old
	 * contents.
	 */
	private List m_Players = new List();
	private LoadTask m_LoadTask = null;
	private StartTask m_StartTask = null;
	
	public List players() { return m_Players; }
	
	public void addListener(Listener listener)
	{
		m_Listerners.add(listener);
	}

	public void removeListener(Listener listener)
	{
		m_Listerners.remove(listener);
	}
	
	/**
	 * Both constructors start a search at once, so a listener added here receives that first
	 * onComplete.
	 */
	public Remote(Listener listener)
	{
		addListener(listener);
		load();
	}
	
	public Remote()
	{
		load();
	}

	/**
	 * The lock makes the check and the assignment one step for concurrent callers.
	 */
	public void load() {
		Log.i("Remote", "load");
		synchronized(this) {
			if (m_LoadTask == null) {
				m_LoadTask = new LoadTask();
				m_LoadTask.execute();
			}
		}
	}
	
	/**
	 * cancel(false) doesn't interrupt running work. A cancelled AsyncTask calls onCancelled
	 * instead of onPostExecute, so listeners get no onComplete for it. Clearing the field lets a
	 * later load() start afresh.
	 */
	public void cancel() {
		synchronized(this) {
			if (m_LoadTask != null) {
				m_LoadTask.cancel(false);
				m_LoadTask = null;
			}
		}
	}
	
	private class LoadTask extends AsyncTask<Void, Void, Void> {

	    // The settings are read for each search, as they may change while the app runs.
	    private final int PORT = Integer.getInteger("sherbet.ssdp.port", 1900);
	    private static final int SSDP_PORT = 8008;
	    private final String m_BroadcastAddress = System.getProperty("sherbet.ssdp.address", "239.255.255.250");
	    /**
	     * Searches for all service types; MX 1 asks devices to answer within one second, under the
	     * 2000 ms receive timeout.
	     */
	    private static final String m_Search
	    	= "M-SEARCH * HTTP/1.1\r\n"
    	    + "ST: ssdp:all\r\n"
		    + "MX: 1\r\n"
		    + "MAN: \"ssdp:discover\"\r\n"
    		+ "HOST: 239.255.255.250:1900\r\n\r\n";
	    /**
	     * Applies to each receive call, so discovery ends only after 2 s with no new reply.
	     */
	    private static final int MAX_WAIT_TIME = 2000;
	    /**
	     * Longer replies are cut to this size; if that cuts off the location line, the reply
	     * becomes unknown and is not added.
	     */
	    private final int DGRAM_SOCKET_RECV_BUFSIZE = 512;

		/**
		 * Filled on the background thread and handed to m_Players in onPostExecute.
		 */
		protected List m_List = null;
		
		public LoadTask()
		{
			m_List = new List();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.i("Remote", "LoadTask");

			// UPnP discovered
			DatagramSocket m_Sock = null;
			try {
				
		        InetSocketAddress bindSock = new InetSocketAddress(SSDP_PORT);

		        m_Sock = new DatagramSocket(null);
		        // The socket is created unbound because reuse must be set before bind; setting it
		        // on a bound socket has no defined effect.
		        m_Sock.setReuseAddress(true);
		        m_Sock.bind(bindSock);
				m_Sock.setSoTimeout(MAX_WAIT_TIME);

		        // Create multicast discover packet
				InetAddress inetAddr = InetAddress.getByName(m_BroadcastAddress);
				// The request text is ASCII, so its char length equals its byte count.
				m_Sock.send(new DatagramPacket(m_Search.getBytes(), m_Search.length(), inetAddr, PORT));
			}
			catch (Exception ex) {
				// A failed setup closes the socket and skips the receive loop; the server step
				// below still runs.
				if (m_Sock != null) {
					m_Sock.close();
				}
				m_Sock = null;
			}

			if (m_Sock != null)
			{
				try
				{
					byte[] recvBuf = new byte[DGRAM_SOCKET_RECV_BUFSIZE];
					DatagramPacket dgmPacket = new DatagramPacket(recvBuf, recvBuf.length);

					// The loop has no exit of its own. It ends when receive times out and throws,
					// or on any other error, and the socket is then closed.
					while (true)
					{
						m_Sock.receive(dgmPacket);

			    		Player player = new Player(dgmPacket.getAddress().toString().substring(1), new String(dgmPacket.getData(), 0, dgmPacket.getLength()));
			    		if (player.getType() != Player.Type.unknown) {
			    			m_List.add(player);
			    		}
			    	}
				}
				catch (Exception ex) {}
				finally {
					m_Sock.close();
				}
			}

			// Get server registered listeners
		    HttpClient httpclient = new DefaultHttpClient();
		    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    try {
			    String url = SherbetData.getInstance().makeServerUrl("/v4/user/listeners.json");
	    		Log.d("N-Screen", String.format("Load %s", url));
				HttpGet request = new HttpGet(url);
				OAuthConsumer _consumer = SherbetData.getInstance().getHttpConsumer();
				if (_consumer != null) { 
					// Signing holds the consumer's lock because the same consumer is also used by
					// WaitStarted on another thread.
					synchronized (_consumer)
					{
		                _consumer.sign(request);
					}
				}
				HttpResponse response = httpclient.execute(request);
	    		String data = responseHandler.handleResponse(response);
	    		Log.d("N-Screen", String.format("Listeners are %s", data));
				final JSONObject json = new JSONObject(data);
				// Server listeners only refine players already found by SSDP.
				m_List.merge(json);
			}
			catch (Exception ex) { Log.d("Yosemite", ex.toString()); }
			finally {
				httpclient.getConnectionManager().shutdown();
			}

			// Remove unknown devices
			m_List.removeUnknown();
	    	
			// Apply names of registered devices
			try {
				// Runs after the filter, so only kept players are renamed.
				m_List.merge(SherbetData.getInstance().getDevices());
			}
			catch (Exception ex) { Log.d("Yosemite", ex.toString()); }
	    	
			// report user events
			SherbetPlayerControl playerControl = SherbetPlayerControl.getInstance();
			if (playerControl != null) {
				// Reports the number of kept players, e.g. {"count": 3}.
				playerControl.ReportUserAction(0, 0, String.format("{\"count\": %d}", m_List.size()));
			}
			
			return null;
		}
		
	    @Override
	    protected void onPostExecute(Void result) {
			// Runs on the main thread, so the m_Players swap and all callbacks happen there; a
			// throwing listener does not stop the others.
			m_LoadTask = null;
			m_Players = m_List;
			for (Listener listener : m_Listerners)
			{
				try
				{
					listener.onComplete();
				}
				catch (Exception ex) {}
			}
		}
	}
	
	/**
	 * Compares playerId with each listener's IP, not its id. Returns null when nothing matches or
	 * when the JSON has no "listeners" array.
	 */
	public static Player findPlayer(JSONObject json, String playerId)
	{
		try
		{
			final JSONArray list = json.getJSONArray("listeners");
			final int count = (list != null ? list.length() : 0);
			for (int i = 0; i < count; i++) {
				try {
					final Player player = Player.load(list.getJSONObject(i));
					if (player != null && player.getIp().equals(playerId)) {
						return player;
					}
				}
				catch (Exception ex) {}
			}
		}
		catch (Exception ex) {
			Log.d("Yosemite", ex.toString());
		}
		
		return null;
	}
	
	/**
	 * Returns the same request for chaining. When StartTask sends a body, its setHeader call
	 * replaces the Content-type added here.
	 */
	static protected HttpRequestBase addHeaders(HttpRequestBase httpMessage) {
		httpMessage.addHeader(new BasicHeader("SLDeviceID", Build.MODEL));
		httpMessage.addHeader(new BasicHeader("Content-type", "application/json"));
		httpMessage.addHeader(new BasicHeader("ProductID", "SMARTCLI"));
		httpMessage.addHeader(new BasicHeader("VendorID", "ANDROID_"));
		httpMessage.addHeader(new BasicHeader("DeviceName", "Android BlockBusterTV client"));
		return httpMessage;
	}
	
	/**
	 * A call while a StartTask is pending is ignored, and its player gets no onStarted.
	 */
	public void start(Player player)
	{
		synchronized(this) {
			if (m_StartTask == null) {
				m_StartTask = new StartTask(player, true);
				m_StartTask.execute();
			}
		}
	}
	
	/**
	 * Skips polling, so onStarted always reports false.
	 */
	public void startNoWait(Player player)
	{
		synchronized(this) {
			if (m_StartTask == null) {
				m_StartTask = new StartTask(player, false);
				m_StartTask.execute();
			}
		}
	}
	
	private class StartTask extends AsyncTask<Void, Void, Void> {

		protected boolean m_Connected = false;
		protected boolean m_WaitForStart = true;
		protected Player m_Player;
		
		public StartTask(Player player, boolean waitForStart)
		{
			m_Player = player;
			m_WaitForStart = waitForStart;
		}
		
		/**
		 * Polls the listener list until this player's IP appears, then merges that entry into
		 * m_Player. The first sleep is 5000 ms and later ones 1000 ms, against a deadline 120000
		 * ms away, so quick requests give about 116 polls at most. A failed poll is logged and
		 * polling goes on.
		 */
		private boolean WaitStarted()
		{
			boolean connected = false;
			long waitTime = 5000;
			long endTime = (new Date()).getTime() + 120000;
			HttpClient httpclient = new DefaultHttpClient();
		    ResponseHandler<String> responseHandler = new BasicResponseHandler();
			
			while (!connected && endTime > (new Date()).getTime() && m_WaitForStart) {
				try
				{
					Thread.sleep(waitTime);
				}
				catch (Exception ex) {}
				waitTime = 1000;

				try {		
					String url = SherbetData.getInstance().makeServerUrl("/v4/user/listeners.json");
					Log.d("N-Screen", String.format("Load %s", url));
					HttpGet request = new HttpGet(url);

					OAuthConsumer _consumer = SherbetData.getInstance().getHttpConsumer();
					if (_consumer != null) { 
						synchronized (_consumer)
						{
			                _consumer.sign(request);
						}
					}

					HttpResponse response = httpclient.execute(request);
					String data = responseHandler.handleResponse(response);
		    		Log.d("N-Screen", String.format("Waiting response %s", data));
					final JSONObject json = new JSONObject(data);
					final JSONArray list = json.getJSONArray("listeners");
					final int count = (list != null ? list.length() : 0);
					for (int i = 0; i < count; i++)
					{
						try
						{
							final Player player = Player.load(list.getJSONObject(i));
							if (player != null && m_Player.getIp().equals(player.getIp()))
							{
								m_Player.merge(player);
								connected = true;
							}
						}
						catch (Exception ex) {}
					}
				}
				catch (Exception ex) { Log.d("Yosemite", ex.toString()); }
			}
			httpclient.getConnectionManager().shutdown();
			
			return connected;
		}

		/**
		 * A reply status of 300 or more makes BasicResponseHandler throw, so polling is skipped
		 * and m_Connected stays false.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			HttpClient httpclient = new DefaultHttpClient();
		    ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {		
				String body = m_Player.getApplicationPost();
				Log.d("N-Screen", String.format("Start %s", m_Player.getApplicationUrl()));
				HttpPost request = new HttpPost(m_Player.getApplicationUrl());
				addHeaders(request);
				if (body != null) {
					request.setEntity(new StringEntity(body, "UTF8"));
					request.setHeader("Content-type", "application/json; charset=UTF-8");
				}
				HttpResponse response = httpclient.execute(request);
				String data = responseHandler.handleResponse(response);
	    		Log.d("N-Screen", String.format("Start response %s", data));
				if (m_WaitForStart) {
					m_Connected = WaitStarted();
				}
			}
			catch (Exception ex) { Log.d("Yosemite", ex.toString()); }
			finally {
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}
		
	    @Override
	    protected void onPostExecute(Void param) {
			// Clearing the field lets the next start() run. m_Connected is false when the POST
			// failed, polling timed out, or waiting was off.
			m_StartTask = null;
			for (Listener listener : m_Listerners)
			{
				try {
					listener.onStarted(m_Connected);
				}
				catch (Exception ex) {}
			}
		}
	}
}
