/*
 * Finds devices on the local network with a multicast M-SEARCH and then talks to each one over
 * HTTP. load() starts a LoadTask that sends one search datagram and turns each UDP reply into an
 * LsDvr. Building an LsDvr fetches and parses the device's XML description right away. On the main
 * thread the task then replaces the current device list and calls onComplete on every registered
 * Listener. Each LsDvr sends JSON commands by POST to its application URL and builds
 * ContentRequest objects for the server. m_LoadTask allows one search at a time and is cleared
 * when the search finishes or is cancelled.
 */
package com.galdemex.sherbet.data;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.galdemex.sherbet.utils.Utils;

import java.io.InputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.jmdns.ServiceInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class LsDvrs {

    /**
     * Callbacks with empty default bodies, so a subclass overrides only what it needs; onComplete
     * is called from onPostExecute on the main thread.
     */
    public static class Listener {
        public void onComplete() {
        }

        public void onStarted(boolean isFirstRun) {
        }
    }

    public static class List extends ArrayList<LsDvr> {
        private static final long serialVersionUID = 1L;

        public List() {
        }

        /**
         * Linear scan that returns the first device whose id matches exactly (compareTo == 0,
         * case-sensitive); devices with a null id are skipped, and a null argument or no match
         * gives null.
         */
        public LsDvr getWithId(String id) {

            if (id != null) {
                for (LsDvr lsDvr : this) {
                    String otherId = lsDvr.getId();
                    if (otherId != null && otherId.compareTo(id) == 0) {
                        return lsDvr;
                    }
                }
            }
            return null;
        }

        /**
         * Same first-match scan as getWithId, on the IP string stored at discovery, which has no
         * leading slash.
         */
        public LsDvr getWithIp(String ip) {

            if (ip != null) {
                for (LsDvr lsDvr : this) {
                    String otherIp = lsDvr.getIp();
                    if (otherIp != null && otherIp.compareTo(ip) == 0) {
                        return lsDvr;
                    }
                }
            }
            return null;
        }

        /**
         * Same first-match scan as getWithId, on the name taken from the description's
         * friendlyName.
         */
        public LsDvr getWithName(String name) {

            if (name != null) {
                for (LsDvr lsDvr : this) {
                    String otherName = lsDvr.getName();
                    if (otherName != null && otherName.compareTo(name) == 0) {
                        return lsDvr;
                    }
                }
            }
            return null;
        }

        /**
         * Debug dump under tag LSDVR: one header line, then one "name ip id" line per device.
         */
        public void LogDevices() {

            String fmt = " %s %s %s";
            Log.d("LSDVR", "Devices");
            for (LsDvr lsDvr : this) {
                Log.d("LSDVR", String.format(fmt, lsDvr.getName(),
                        lsDvr.getIp(), lsDvr.getId()));
            }
        }
    }

    /**
     * One discovery round: send one search, collect replies until the socket times out, then
     * publish the result.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Receive timeout in milliseconds; it applies to each receive call, so the round ends 2 s
         * after the last reply, not 2 s after the search.
         */
        private static final int MAX_WAIT_TIME = 2000;
        /**
         * Port and group address can be overridden by system properties; the defaults are the
         * standard SSDP multicast port and group.
         */
        private final int PORT = Integer.getInteger("sherbet.ssdp.port", 1900);
        private final String m_BroadcastAddress = System.getProperty("sherbet.ssdp.address", "239.255.255.250");
        /**
         * The search target line, so that only devices advertising this type are asked to answer;
         * it is spliced into m_Search.
         */
        public static final String m_LsdvrST = "ST: urn:dishdigital.com:device:lsdvr:1\r\n";
        /**
         * A reply longer than this is cut to 512 bytes on receive, so a location header past that
         * point is lost.
         */
        private final int DGRAM_SOCKET_RECV_BUFSIZE = 512;
        /**
         * The HOST header is built from the same address and port the datagram is sent to; the
         * empty line at the end closes the request headers.
         */
        private final String m_Search =
            "M-SEARCH * HTTP/1.1\r\n"
          + m_LsdvrST
          + "MX: 1\r\n"
          + "MAN: \"ssdp:discover\"\r\n"
          + "HOST: " + m_BroadcastAddress + ":" + PORT + "\r\n"
          + "\r\n";

        /**
         * Filled on the background thread and handed to the outer object only in onPostExecute, so
         * readers never see a half-built list.
         */
        protected List m_List = null;

        public LoadTask() {
            m_List = new List();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Closed in finally whether the loop ends by timeout or by any other error.
            DatagramSocket m_Sock = null;
            try {

                m_Sock = new DatagramSocket();
                m_Sock.setReuseAddress(true);
                // When no reply arrives in time, receive throws; that exception is the only way
                // out of the while(true) loop below, and the empty catch swallows it.
                m_Sock.setSoTimeout(MAX_WAIT_TIME);
                InetAddress inetAddr = InetAddress.getByName(m_BroadcastAddress);
                DatagramPacket dgm = new DatagramPacket(m_Search.getBytes(), m_Search.length(), inetAddr, PORT);
                m_Sock.send(dgm);

                byte[] recvBuf = new byte[DGRAM_SOCKET_RECV_BUFSIZE];
                DatagramPacket dgmPacket = new DatagramPacket(recvBuf, DGRAM_SOCKET_RECV_BUFSIZE);
                // Collect replies until the receive timeout ends the search
                while (true) {

                    m_Sock.receive(dgmPacket);
                    LsDvr data = new LsDvr(dgmPacket.getAddress().toString().substring(1), new String(dgmPacket.getData(), 0, dgmPacket.getLength()));
                    m_List.add(data);
                }
            } catch (Exception e) {
            } finally {
                if (m_Sock != null) {
                    m_Sock.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void arg) {

            // Clearing the task lets a later load() start a new search. The whole device list is
            // replaced, so a device that did not answer this round drops out. Each listener's
            // exceptions are caught so the others still run.
            m_LoadTask = null;
            m_Devices = m_List;
            for (Listener listener : m_Listerners) {
                try {
                    listener.onComplete();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * One discovered device: its addresses, the fields parsed from its XML description, and the
     * JSON commands it accepts.
     */
    public static class LsDvr {

        /**
         * Result of one scan-status poll: channel guid mapped to signal strength, plus whether the
         * device reported the scan as finished.
         */
        public static class ChannelsSignalMap extends HashMap<String, Integer> {
            private static final long serialVersionUID = 1L;
            protected boolean m_Finished;

            public ChannelsSignalMap() {

                m_Finished = false;
            }

            public boolean finished() {

                return m_Finished;
            }

            public void finished(boolean value) {

                m_Finished = value;
            }
        }

        /**
         * Matched against a lowercased copy of the reply, so "LOCATION: " also matches; the
         * trailing space means exactly one space must follow the colon.
         */
        private static final String m_Location = "location: ";
        protected String m_Ip = null;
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
        protected String m_Description = null;

        /**
         * Starts from a known description URL; IP and id stay null unless the description fills
         * them, and the application URL is set only by an Application-URL header.
         */
        public LsDvr(String url) {

            m_Url = url;
            init();
        }

        public LsDvr(String ip, String data) {

            int pos = data.toLowerCase().indexOf(m_Location);
            if (pos >= 0) {
                int endPos = data.indexOf('\r', pos);
                if (endPos >= 0) {

                    m_Url = data.substring(pos + m_Location.length(), endPos);
                }
            }

            m_Ip = ip;
            // Default command endpoint; init replaces it if the description response carries an
            // Application-URL header.
            m_ApplicationUrl = String.format("http://%s/api", m_Ip);

            init();
        }

        /**
         * Built from an mDNS service record with no HTTP fetch, so the IP stands in as the id and
         * both URLs stay null.
         */
        protected LsDvr(ServiceInfo serviceInfo) {

            m_Ip = serviceInfo.getHostAddress();
            m_Name = serviceInfo.getName();
            m_Id = m_Ip;
        }

        public String getIp() {
            return m_Ip;
        }
        public String getName() {
            return m_Name;
        }
        public String getId() {
            return m_Id;
        }
        public String getGuid() {
            return m_Guid;
        }
        public String getRemoteIp() {
            return m_RemoteIp;
        }
        public String getUrl() {
            return m_Url;
        }
        public String getApplicationUrl() {
            return m_ApplicationUrl;
        }
        public void setApplicationUrl(String url) {
        	m_ApplicationUrl = url;
        }
        public String getFriendlyName() {
            return m_FriendlyName;
        }
        public String getSerialNumber() {
            return m_SerialNumber;
        }
        public String getModelName() {
            return m_ModelName;
        }
        public String getModelDescription() {
            return m_ModelDescription;
        }
        public String getDescription() {
            return m_Description;
        }

        /**
         * Copies only the address fields and keeps the identity and description fields, so a known
         * device can take the current address of a freshly discovered one.
         */
        public void copyData(LsDvr data) {

            m_Ip = data.getIp();
            m_Url = data.getUrl();
        	m_ApplicationUrl = data.getApplicationUrl();
        }

        /**
         * Each element is read on its own. A missing element makes item(0) return null, and the
         * NullPointerException is swallowed, so that field keeps its previous value. friendlyName
         * fills both m_Name and m_FriendlyName.
         */
        public void init(Document d) {

            try {
                m_Id = d.getElementsByTagName("device_id").item(0).getTextContent();
            } catch (Exception e) {
            }
            try {
                m_FriendlyName = m_Name = d.getElementsByTagName("friendlyName").item(0).getTextContent();
            } catch (Exception e) {
            }
            try {
                m_SerialNumber = d.getElementsByTagName("serialNumber").item(0).getTextContent();
            } catch (Exception e) {
            }
            try {
                m_ModelName = d.getElementsByTagName("modelName").item(0).getTextContent();
            } catch (Exception e) {
            }
            try {
                m_ModelNumber = d.getElementsByTagName("modelNumber").item(0).getTextContent();
            } catch (Exception e) {
            }
            try {
                m_ModelDescription = d.getElementsByTagName("modelDescription").item(0).getTextContent();
            } catch (Exception e) {
            }
        }

        /**
         * Fetches the description at getUrl() and reads its fields. BasicResponseHandler throws on
         * a status of 300 or more, so a failed fetch leaves every field unset. The outer catch
         * covers a failure to create the XML parser. A fresh client is shut down in finally on
         * every path.
         */
        protected void init() {

            HttpClient httpclient = new DefaultHttpClient();
            BasicResponseHandler responseHandler = new BasicResponseHandler();
            try {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

                try {
                	Log.d("LSDVR", String.format("Query %s", getUrl()));
                    HttpResponse response = httpclient.execute(new HttpGet(getUrl()));
                    String responseString = responseHandler.handleResponse(response);
                    
                    Header appUrlHeader = response.getFirstHeader("Application-URL");
                    if (appUrlHeader != null) {
                    	setApplicationUrl(appUrlHeader.getValue());
                    }

                    InputSource is = new InputSource();
                    is.setCharacterStream(new StringReader(responseString));
                    Document d = db.parse(is);
                    init(d);
                	Log.d("LSDVR", String.format("Found Device [%s] Name: %s Model: %s", getId(), getName(), getModelDescription()));
                } catch (Exception e) {
                    Log.d("LSDVR", e.toString());;
                }
            } catch (Exception e) {
                Log.d("LSDVR", e.toString());;
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
        }

        /**
         * The consumer key and secret come from the shared SherbetData singleton and are the same
         * for every device.
         */
        public String getKey() {
                
            return SherbetData.getInstance().getConsumerKey();
        }

        public String getSecret() {
                
            return SherbetData.getInstance().getConsumerSecret();
        }
        
        /**
         * Sends a wifi_connect message; the passphrase field is left out when passPhrase is null,
         * and the response and any failure are discarded.
         */
        public void setWifiData(String ssid, String securityProtocol, String passPhrase) {
        
            try {
                JSONObject data = new JSONObject();
                Log.d("LSDVR", "Set LSDVR to connect to " + ssid);
                data.put("message_type", "wifi_connect");
                data.put("ssid", ssid);
                data.put("security_protocol", securityProtocol);
                if (passPhrase != null) {
                    data.put("passphrase", passPhrase);
                }
                
                executeRequest(data);
            } catch (Exception e) {
            }
        }

        /**
         * Every channel entry gets the same key_channel flag; true selects task
         * "antenna_placement", false "channel_map". Returns the raw response body, or null if
         * building or sending fails.
         */
        public String startSignalStrengths(boolean keyChannel, Channels channels) {
        
            String results = null;
            try {
                JSONObject data = new JSONObject();
                JSONArray channelList = new JSONArray();
                for (Channel channel : channels) {

                    JSONObject channelData = new JSONObject();
                    JSONObject serviceInfo = new JSONObject();
                    serviceInfo.put("callsign", channel.callsign());
                    serviceInfo.put("channel_rf", channel.channelRF());
                    serviceInfo.put("channel_major", channel.channelMajor());
                    serviceInfo.put("channel_minor", channel.channelMinor());
                    channelData.put("key_channel", keyChannel);
                    channelData.put("channel_guid", channel.guid());
                    channelData.put("service_info", serviceInfo);
                    channelList.put(channelData);
                }

                data.put("message_type", "start_channel_map_scan");
                data.put("task", keyChannel ? "antenna_placement" : "channel_map");
                data.put("channels", channelList);

                results = executeRequest(data);
            } catch (Exception e) {
            }
            return results;
        }

        /**
         * Never returns null. An entry with a missing field is stored as guid "" or strength 0,
         * and an entry that cannot be read is skipped on its own. finished stays false when the
         * request fails or the field is absent.
         */
        public ChannelsSignalMap getSignalStrengths() {
            
            ChannelsSignalMap channelsMap = new ChannelsSignalMap();
            try {
                JSONObject data = new JSONObject();
                data.put("message_type", "get_channel_map_scan_status");
                String result = executeRequest(data);
                
                if (result != null) {
                    JSONObject resultData = new JSONObject(result);
                    JSONArray channels = resultData.optJSONArray("channels");
                    if (channels != null) {
                        for (int i = 0; i < channels.length(); i++) {
                            try {
                                JSONObject channel = channels.getJSONObject(i);
                                channelsMap.put(channel.optString("channel_guid"), channel.optInt("signal_strength"));
                            } catch (Exception e) {
                            }
                        }
                    }
                    channelsMap.finished(resultData.optBoolean("finished"));
                }
                
            } catch (Exception e) {
            }
            return channelsMap;
        }

        public String endSignalStrengths() {
            
            // Sends a message that carries only message_type "end_channel_map_scan".
            return executeCommand("end_channel_map_scan");
        }

        public String setUser(String user_id) {
                
            String results = null;
            try {
                JSONObject data = new JSONObject();
                data.put("message_type", "set_user_id");
                // Dashes are stripped, so "ab-cd-ef" is sent as "abcdef"; a null user_id throws
                // inside the try, and null is returned.
                data.put("user_id", user_id.replace("-", ""));
                results = executeRequest(data);
            } catch (Exception e) {
            }
            return results;
        }

        /**
         * Wraps the credentials in a JSON object and encrypts it with AES/CBC/PKCS5Padding.
         * Example: 100 bytes of JSON pad to 112 bytes of cipher text, plus a 16-byte IV, gives 128
         * bytes before Base64. If encryption throws, the message is still sent without a "data"
         * field.
         */
        public String setAuthentication(String token, String secret) {
                
            String results = null;
            try {
                JSONObject data = new JSONObject();
                data.put("message_type", "set_authentication");

                JSONObject authData = new JSONObject();
                authData.put("consumer_key", getKey());
                authData.put("consumer_secret", getSecret());
                authData.put("oauth_key", token);
                authData.put("oauth_secret", secret);
                authData.put("environment", SherbetData.getInstance().getEnvironment().getName());
                authData.put("ums", SherbetData.getInstance().getServerUrl());
                
                byte[] rawBytes = authData.toString().getBytes();
                
                try {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SherbetData.pe_key, "AES"));
                    
                    byte[] cipherText = cipher.doFinal(rawBytes, 0, rawBytes.length);

                    // No IV was passed to init, so the cipher makes its own; it has to be sent
                    // along, or the receiver cannot decrypt the first block.
                    byte[] iv = cipher.getIV();
                    
                    // IV followed by the cipher text
                    byte[] encrypted = new byte[cipherText.length + iv.length];
                    
                    System.arraycopy(iv, 0, encrypted, 0, iv.length);
                    System.arraycopy(cipherText, 0, encrypted, iv.length, cipherText.length);
                    
                    // Flag 0 is Base64.DEFAULT, which adds line breaks to the encoded text.
                    String final_data = Base64.encodeToString(encrypted, 0);
                    data.put("data", final_data);
                } catch (Exception e) {
                    Log.d("Sherbet", e.toString());
                }
                
                results = executeRequest(data);
            } catch (Exception e) {
            }
            return results;
        }

        /**
         * Wraps a bare message type in a JSON object; returns the response body, or null on any
         * failure.
         */
        public String executeCommand(String command) {
            
            String results = null;
            try {
                JSONObject data = new JSONObject();
                data.put("message_type", command);
                results = executeRequest(data);
            } catch (Exception e) {
            }
            return results;
        }

        /**
         * POSTs the JSON text to the application URL and returns the trimmed response body. The
         * status code is not checked, so an error page also comes back as the result. Any
         * exception, including a null URL, gives null. A new client is made and shut down on each
         * call.
         */
        protected String executeRequest(JSONObject data) {

            String results = null;
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPost request = new HttpPost(getApplicationUrl());
                request.setEntity(new StringEntity(data.toString()));
                
                HttpResponse response = httpclient.execute(request);
                InputStream inputStream = response.getEntity().getContent();
    
                if(inputStream != null) {
                    results = Utils.convertStreamToString(inputStream).trim();
                }
                // Clean up connections
                response.getEntity().consumeContent();
            } catch (Exception e) {
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return results;
        }

        /**
         * Only builds the request; the caller sends it. The scheme is switched to https when the
         * environment asks for it. m_Id can be null if the description had no device_id.
         */
        public ContentRequest register(String zipcode) {

            SherbetData sherbetData = SherbetData.getInstance();
            ContentRequest.PostData postData = new ContentRequest.PostData();
            String urlPath = sherbetData.makeServerUrl("/v2/user/lsdvrs.json");
            if (SherbetData.getInstance().getEnvironment().getUMSHttps()) {
                urlPath = urlPath.replace("http://", "https://");
            }
            postData.add(new BasicNameValuePair("zipcode", zipcode));
            postData.add(new BasicNameValuePair("lsdvr_device_id", m_Id));
            postData.add(new BasicNameValuePair("consumer_key", getKey()));
        
            ContentRequest requestData = new ContentRequest();
            requestData.setUrl(urlPath);
            requestData.setMethod("POST");
            requestData.setPostData(postData);
            return requestData;
        }

        /**
         * Builds a PUT of {"channel_guids":[...]} to this device's path on the server, using
         * getId() in the URL; returns null if the JSON cannot be built.
         */
        public ContentRequest saveChannels(Channels channels) {

            ContentRequest requestData = null;
            try {
                JSONObject saveData = new JSONObject();
                JSONArray channelGuids = new JSONArray();
                for (Channel channel : channels) {
                    channelGuids.put(channel.guid());
                }
                saveData.put("channel_guids", channelGuids);

                requestData = new ContentRequest();
                requestData.setUrl(SherbetData.getInstance().makeServerUrl(String.format("/v2/user/lsdvrs/%s/channels.json", getId())));
                requestData.setMethod("PUT");
                requestData.setPostStringData(saveData.toString());        
                requestData.setContentType("application/json");
            } catch (Exception e) {
                requestData = null;
            }
            return requestData;
        }
    }

    /**
     * A set, so registering the same listener twice notifies it only once; the order of
     * notification is not fixed.
     */
    private HashSet<Listener> m_Listerners = new HashSet<LsDvrs.Listener>();
    /**
     * Empty until the first search completes, then replaced as a whole each time; devices() hands
     * out this list itself.
     */
    private List m_Devices = new List();
    private LoadTask m_LoadTask = null;

    /**
     * Creating the object starts discovery at once.
     */
    public LsDvrs() {
        load();
    }

    public LsDvrs(Listener listner) {

        // The listener is registered before the search starts, so it gets onComplete for this
        // first round.
        addListener(listner);
        load();
    }

    public List devices() {
        return m_Devices;
    }

    public void addListener(Listener listner) {
        m_Listerners.add(listner);
    }
    public void removeListener(Listener listner) {
        m_Listerners.remove(listner);
    }

    /**
     * Does nothing while a search is running; AsyncTask.execute must be called on the main thread.
     */
    public void load() {

        synchronized (this) {

            if (m_LoadTask == null) {

                m_LoadTask = new LoadTask();
                m_LoadTask.execute();
            }
        }

    }

    /**
     * cancel(false) does not stop the receive loop, but a cancelled AsyncTask calls onCancelled
     * instead of onPostExecute. The device list is therefore not replaced and no listener is
     * called, and a new load() may start at once.
     */
    public void cancel() {

        synchronized (this) {

            if (m_LoadTask != null) {

                m_LoadTask.cancel(false);
                m_LoadTask = null;
            }
        }

    }
}
