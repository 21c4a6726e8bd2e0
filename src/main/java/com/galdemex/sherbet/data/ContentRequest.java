/*
 * Runs one HTTP request on an AsyncTask and keeps the status code, header text, body text and a
 * parsed body for the caller to read afterwards. The caller sets the URL, method, body, headers
 * and signing mode, then calls execute. onPreExecute calls Listener.onStart. doInBackground sends
 * null, GET and DELETE requests through HttpURLConnection and POST or PUT through Apache
 * HttpClient, signing with a shared OAuth consumer taken from SherbetData. It then parses a
 * 200–202 body as a JSON object, a JSON array or an XML Document and calls Listener.onPostExecute.
 * AsyncTask's onPostExecute then calls Listener.onComplete.
 */
package com.galdemex.sherbet.data;

import android.os.AsyncTask;
import android.util.Log;

import com.galdemex.sherbet.utils.Utils;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oauth.signpost.OAuthConsumer;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ContentRequest extends AsyncTask<Void, Void, Void> {
	
	
	
	/**
	 * Hooks do nothing by default, so callers override only the ones they need. onStart runs
	 * before the request, onPostExecute runs on the worker thread at the end of doInBackground,
	 * and onComplete runs last; the last two are skipped once the task is cancelled.
	 */
	public static class Listener {
		public void onStart(ContentRequest request) {};
		public void onPostExecute(ContentRequest request) {};
		public void onComplete(ContentRequest request) {};
	}
	
	/**
	 * Name/value list used for two jobs: setPostData sends it as a UTF-8 form-encoded body, and
	 * setHeaders copies each pair into a request header.
	 */
	public static class PostData extends ArrayList<NameValuePair> {
		private static final long serialVersionUID = 1L;
		public PostData() {
		}
		public PostData(NameValuePair entry) {
			super.add(entry);
		}
		public PostData(NameValuePair entry1, NameValuePair entry2) {
			super.add(entry1);
			super.add(entry2);
		}
	}
	
	/**
	 * Picks the OAuth consumer in doInBackground: signLogin uses the login consumer, signNoAuth
	 * the no-auth one, and NoSign or any other value leaves the request unsigned.
	 */
	public static class SignType {
		public static final int NoSign = 0;
		public static final int signLogin = 1;
		public static final int signNoAuth = 2;
	}
	
	protected String m_Url = null;
	/**
	 * Null is sent the same way as GET; the method names are compared case-sensitively.
	 */
	protected String m_Method = null;
	protected String m_ContentType = null;
	/**
	 * Used only for POST/PUT, and when both are set the form data takes priority over
	 * m_PostStringData.
	 */
	protected PostData m_PostData = null;
	protected String m_PostStringData = null;
	protected PostData m_Headers = null;
	/**
	 * Requests are signed with the login consumer unless clearOAuthSign or setOAuthSign changes
	 * this before execute.
	 */
	protected int m_OAuthSign = SignType.signLogin;
	protected String m_ResponseString = null;
	protected int m_ResponseCode = 0;
	/**
	 * Filled by saveHeaders as "Name: value\r\n" lines followed by one blank line.
	 */
	protected String m_ResponseHeaders = null;
	/**
	 * Stays null unless the status is 200–202 and the body parses as JSON or XML.
	 */
	protected Object m_Response = null;
	protected Listener m_Listener = null;
	protected Object m_ListenerData = null;
	/**
	 * Carried for the caller only; this class never reads m_Data or m_ListenerData.
	 */
	protected Object m_Data = null;
	protected boolean m_LogStartStop = false;
	
	
	
	public ContentRequest(){
		
	}
	public ContentRequest(String url){
		m_Url = url;
	}
	public ContentRequest(String url, Listener listener){
		m_Url = url;
		m_Listener = listener;
	}
	public ContentRequest(String url, Object data, Listener listener){
		m_Url = url;
		m_Listener = listener;
		m_Data = data;
	}
	public String getUrl() {
		return m_Url;
	}
	public void setUrl(String url) {
		m_Url = url;
	}
	public String getMethod() {
		return m_Method;
	}
	public void setMethod(String method) {
		m_Method = method;
	}
	public String getContentType() {
		return m_ContentType;
	}
	public void setContentType(String contType) {
		m_ContentType = contType;
	}
	public PostData getPostData() {
		return m_PostData;
	}
	public void setPostData(PostData postData) {
		m_PostData = postData;
	}
	public String getPostStringData() {
		return m_PostStringData;
	}
	public void setPostStringData(String data) {
		m_PostStringData = data;
	}
	public PostData getHeaders() {
		return m_Headers;
	}
	public void setHeaders(PostData headers) {
		m_Headers = headers;
	}
	public int getOAuthSign() {
		return m_OAuthSign;
	}
	public void setOAuthSign(int sign) {
		m_OAuthSign = sign;
	}
	public void setOAuthSign() {
		m_OAuthSign = SignType.signLogin;
	}
	public void clearOAuthSign() {
		m_OAuthSign = SignType.NoSign;
	}
	public Listener getListener() {
		return m_Listener;
	}
	public void setListener(Listener listener) {
		m_Listener = listener;
	}
	public Object getData() {
		return m_Data;
	}
	public void setData(Object data) {
		m_Data = data;
	}
	public Object getListenerData() {
		return m_ListenerData;
	}
	public void setListenerData(Object data) {
		m_ListenerData = data;
	}
	public int getResponseCode() {
		return m_ResponseCode;
	}
	public String getResponseString() {
		return m_ResponseString;
	}
	public String getResponseHeaders() {
		return m_ResponseHeaders;
	}
	public Object getResponse() {
		return m_Response;
	}
	public void setLogStartStop(boolean value) {
		m_LogStartStop = value;
	}
	/**
	 * Returns the parsed body only when it was parsed as a JSON object; returns null for an array,
	 * an XML Document or no parse.
	 */
	public JSONObject getObjectResponse() {
		JSONObject result = null;
		try {
			result = (m_Response != null && m_Response instanceof JSONObject) ? (JSONObject)m_Response : null;
		}
		catch(Exception e) {}
		return result;
	}
	public JSONArray getArrayResponse() {
		JSONArray result = null;
		try {
			result = (m_Response != null && m_Response instanceof JSONArray) ? (JSONArray)m_Response : null;
		}
		catch(Exception e) {}
		return result;
	}
	public Document getXMLResponse() {
		Document result = null;
		try {
			result = (m_Response != null && m_Response instanceof Document) ? (Document)m_Response : null;
		}
		catch(Exception e) {}
		return result;
	}
	
	
	
	/**
	 * Sets each pair as a request property, so a repeated name ends up with the last value. Only
	 * the HttpURLConnection path uses this.
	 */
	protected void setHeaders(URLConnection request) {
		if(m_Headers != null) {
			Iterator<NameValuePair> iter = m_Headers.iterator();
			while(iter.hasNext()) {
				NameValuePair pair = iter.next();
				request.setRequestProperty(pair.getName(), pair.getValue());
			}
		}
	}

	protected void onPreExecute() {
		if(m_Listener != null)
			try {
				m_Listener.onStart(this);
			} catch (Exception e) {
				Log.d("Sherbet", String.format("ContentRequest (%s) m_Listener.onStart exception", m_Url));
			}
	}
	
	/**
	 * HttpURLConnection reports the status line under a null key, so skipping null keys leaves
	 * only real headers. A header with several values gives one line per value, e.g.
	 * {"Set-Cookie":["a","b"]} becomes "Set-Cookie: a\r\nSet-Cookie: b\r\n\r\n".
	 */
	protected void saveHeaders(Map<String,List<String>> headers) {
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String,List<String>> entry : headers.entrySet()) {
			String key = entry.getKey();
			if(key != null)
				for(String value : entry.getValue())
					sb.append(String.format("%s: %s\r\n", key, value));
		}
		sb.append("\r\n");
		m_ResponseHeaders = sb.toString();
	}
	
	/**
	 * Same text format as the map overload, built from HttpClient's header iterator.
	 */
	protected void saveHeaders(HeaderIterator headers) {
		StringBuilder sb = new StringBuilder();
		while(headers.hasNext()) {
			Header header = headers.nextHeader();
			sb.append(String.format("%s: %s\r\n", header.getName(), header.getValue()));
		}
		sb.append("\r\n");
		m_ResponseHeaders = sb.toString();
	}
	
	protected Void doInBackground(Void... params) {
		try {
			InputStream stream = null;
			if(m_LogStartStop) Log.d("Sherbet", String.format("ContentRequest Start (%s)", m_Url));
			// A null method, "GET" or "DELETE" takes this branch; any other text goes to the
			// HttpClient branch.
			if(m_Method == null || m_Method.compareTo("GET") == 0 || m_Method.compareTo("DELETE") == 0) {
				URL url = new URL(m_Url);
				HttpURLConnection request = (HttpURLConnection)url.openConnection();
				try {
				if(m_Method != null)
					request.setRequestMethod(m_Method);
				if (m_ContentType != null)
					request.setRequestProperty("Content-Type", m_ContentType);
				if(m_Headers != null)
					setHeaders(request);
				// Signing comes after Content-Type and custom headers are set and before connect,
				// so the signature is added while the request can still take headers.
				OAuthConsumer consumer = null;
				switch(m_OAuthSign) {
				case SignType.signLogin:
					consumer = SherbetData.getInstance().getConsumer();
					break;
				case SignType.signNoAuth:
					consumer = SherbetData.getInstance().getNoAuthConsumer();
					break;
				}
				if(consumer != null) {
					// The consumer is a shared object from SherbetData, so concurrent tasks lock
					// on it while signing.
					synchronized(consumer) {
					    consumer.sign(request);
					}
				}
				request.connect();
				m_ResponseCode = request.getResponseCode();
				saveHeaders(request.getHeaderFields());
				// getInputStream throws for error statuses, so the exception is dropped and the
				// body stays null while the code and headers are still recorded.
				try {stream = request.getInputStream();} catch (Exception e) {} 
				// A cancelled task skips reading the body.
				m_ResponseString = (stream == null || isCancelled()) ? null : Utils.convertStreamToString(stream).trim();
				} finally {
				// The connection is released in finally even when reading fails.
				request.disconnect();
				}
			}
			else {
				HttpUriRequest request = null;
				if(m_Method != null && m_Method.compareTo("POST") == 0) {
					request = new HttpPost(m_Url);				
				}
				else if(m_Method != null && m_Method.compareTo("PUT") == 0) {
					request = new HttpPut(m_Url);
				}	
				// A form body wins; the string body is used only when m_PostData is null.
				if(m_PostData != null) {
					((HttpEntityEnclosingRequestBase)request).setEntity(new UrlEncodedFormEntity(m_PostData, "UTF-8"));
				}
				else if(m_PostStringData != null) {
					((HttpEntityEnclosingRequestBase)request).setEntity(new StringEntity(m_PostStringData, "UTF-8"));
				}
				if (m_ContentType != null)
					((HttpEntityEnclosingRequestBase)request).setHeader(new BasicHeader("Content-Type", m_ContentType));
				((HttpEntityEnclosingRequestBase)request).getParams().setBooleanParameter("http.protocol.expect-continue", false);
				OAuthConsumer consumer = null;
				switch(m_OAuthSign) {
				case SignType.signLogin:
					// This branch takes the HttpClient-side consumers from SherbetData and signs
					// the HttpUriRequest under the same lock rule.
					consumer = SherbetData.getInstance().getHttpConsumer();
					break;
				case SignType.signNoAuth:
					consumer = SherbetData.getInstance().getHttpNoAuthConsumer();
					break;
				}
				if(consumer != null) {
					synchronized(consumer) {
					    consumer.sign(request);
					}
				}
				// A new client is made per request and its connection manager is shut down in
				// finally.
				HttpClient client = new DefaultHttpClient();
				try {
				HttpResponse response = client.execute(request);
				m_ResponseCode = response.getStatusLine().getStatusCode();
				saveHeaders(response.headerIterator());
				try {stream = response.getEntity().getContent();} catch (Exception e) {}
				m_ResponseString = (stream == null || isCancelled()) ? null : Utils.convertStreamToString(stream).trim();
				// Releases the entity after the body has been read into a string.
				response.getEntity().consumeContent();
				} finally {
				client.getConnectionManager().shutdown();
				}
			}
			if(m_LogStartStop) Log.d("Sherbet", String.format("ContentRequest Response %d (%s)", m_ResponseCode, m_Url));
			// Only 200, 201 and 202 with a non-empty trimmed body are parsed; e.g. 204 or 404
			// leave m_Response null.
			if (m_ResponseCode >= 200 && m_ResponseCode <= 202 && m_ResponseString != null && m_ResponseString.length() > 0 && !isCancelled()) { 
				try {
					// The first character picks the parser: "{" for a JSON object, "[" for an
					// array and "<" for XML.
					if(m_ResponseString.startsWith("{")) {
						m_Response = new JSONObject(m_ResponseString);
					}
					else if(m_ResponseString.startsWith("[")) {
						m_Response = new JSONArray(m_ResponseString);
					}
					else if(m_ResponseString.startsWith("<")) {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						// Entity references are left unexpanded in the parsed Document.
						dbf.setExpandEntityReferences(false);
						DocumentBuilder db = dbf.newDocumentBuilder();
						InputSource is = new InputSource();
						is.setCharacterStream(new StringReader(m_ResponseString));
						m_Response = db.parse(is); 
					}
				}
				catch(Exception e) {}
				// If the first-character guess failed or matched nothing, each parser is tried in
				// turn and the first success wins; a body such as "ok" fails all three and leaves
				// m_Response null.
				if(m_Response == null) try { m_Response = new JSONObject(m_ResponseString); } catch(Exception e) {}
				if(m_Response == null) try { m_Response = new JSONArray(m_ResponseString); } catch(Exception e) {}
				if(m_Response == null) try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(m_ResponseString));
		    	    m_Response = db.parse(is); 
				}
				catch(Exception e) {}
			}
			if(m_LogStartStop) Log.d("Sherbet", String.format("ContentRequest Complete (%s)", m_Url));
		}
		catch(Exception e) {
			Log.d("Sherbet", String.format("ContentRequest (%s) exception: %s", m_Url, e.toString()));
		}
		// Runs on the worker thread, so work done here happens before onComplete and off the UI
		// thread.
		try {
			if(m_Listener != null && !isCancelled())
				m_Listener.onPostExecute(this);
		} catch (Exception e) {
			Log.d("Sherbet", String.format("ContentRequest (%s) m_Listener.onPostExecute exception", m_Url));
		}
		
		return null;
	}
	
	/**
	 * Runs on the UI thread after doInBackground returns; a listener exception is logged, not
	 * thrown.
	 */
	protected void onPostExecute(Void param) {
		if(m_Listener != null && !isCancelled())
			try {
				m_Listener.onComplete(this);
			} catch (Exception e) {
				Log.d("Sherbet", String.format("ContentRequest (%s) m_Listener.onComplete exception", m_Url));
			}
	}
	
	/**
	 * Logs the URL, then passes the response text and 1024 to Utils.splitString and logs each
	 * piece on its own.
	 */
	public void log() {
		Log.d("Sherbet", getUrl());
		for(String line : Utils.splitString(getResponseString(), 1024)) {
			Log.d("Sherbet", line);
		}
	}
	
	
}
