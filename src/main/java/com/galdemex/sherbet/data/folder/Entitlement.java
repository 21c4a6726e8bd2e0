/*
 * Parses one entitlement record from JSON in either of two layouts and works out whether, and
 * until when, it can be played. load reads either a nested "tvod_entitlement"/"asset" layout or a
 * flat layout with "pricing_model" and "restrictions" sub-objects, then maps the type string to an
 * int code through Type. playableUntil feeds playable, compareTo and rentalData, and Entitlements
 * relies on playable and compareTo to filter and sort its list. update copies status and time
 * fields from another record with the same external id, and the static helpers build transaction
 * URLs from the shared SherbetData server address.
 */
package com.galdemex.sherbet.data.folder;

import com.galdemex.sherbet.data.ContentItem;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.data.Thumbnail;
import com.galdemex.sherbet.utils.Utils;

import java.util.Currency;
import java.util.Date;

import org.json.JSONObject;

public class Entitlement extends ContentItem {
	/**
	 * Holds the figures of a "transaction_summary" object. As a non-static inner class it can only
	 * be created through an Entitlement instance.
	 */
	public class Transaction 
	{			
		protected double m_Price = 0.0;
		protected double m_Tax = 0.0;
		protected double m_SubTotal = 0.0;
		protected double m_Total = 0.0;

		public Transaction() {};
		public Transaction( JSONObject data )
		{
			load(data);
		}
		public void load( JSONObject data )
		{
			// org.json optDouble returns NaN for a missing or non-numeric key, so an absent price
			// field reads as NaN, not the 0.0 initial value.
			try	{ m_Price = data.optDouble("base_price");	} catch( Exception e ) {}
			try	{ m_SubTotal = data.optDouble("subtotal");	} catch( Exception e ) {}
			try	{ m_Total = data.optDouble("final_price"); } catch( Exception e ) {}
			
			JSONObject pricing = null;
			// getJSONObject throws when "adjustments" is absent; the catch leaves pricing null, so
			// tax keeps 0.0.
			try	{ pricing = data.getJSONObject("adjustments"); } catch( Exception e ) {}
			if( pricing != null )
			{
				try	{ m_Tax = pricing.optDouble("tax");	} catch( Exception e ) {}
			}			
		}		
		public double price() { return m_Price; }
		public double tax() { return m_Tax; }
		public double subTotal() { return m_SubTotal; }
		public double total() { return m_Total; }
	}

	/**
	 * Maps the type strings found in the data to int codes. Any unrecognised string, including the
	 * empty string, maps to unknown (0).
	 */
	public static class Type
	{
		public static final int unknown = 0;
		private static final String PURCHASE = "est";
		public static final int purchase = 1;
		private static final String RENTAL = "rental";
		public static final int rental = 2;
		private static final String FREE = "fod";
		public static final int free = 3;
		
		/**
		 * The == test is only an identity shortcut; equals decides. A null name throws
		 * NullPointerException at the first equals, so callers must check for null first, as load
		 * does. Example: "rental" gives 2, "fod" gives 3, anything else gives 0.
		 */
		public static int getType( String typeName )
		{
			int result = unknown;
			if( typeName == PURCHASE || typeName.equals(PURCHASE) )
			{
				result = purchase;
			}
			else if( typeName == RENTAL || typeName.equals(RENTAL) )
			{
				result = rental;
			}
			else if( typeName == FREE || typeName.equals(FREE) )
			{
				result = free;
			}
			return result;
		}		
	}
	
	/**
	 * Each layout fills only its own subset of these fields. The rest keep these defaults (null,
	 * 0, false), so callers must expect either layout's gaps.
	 */
	protected int m_Id = 0;
	protected String m_DeepLinkUri = null;
	protected String m_Category = null;
	protected int m_Type = 0;
	protected String m_TypeString = null;
	protected String m_ExternalId = null;
	protected Date m_LastModified = null;
	protected Date m_OfferStart = null;
	protected Date m_OfferEnd = null;
	protected Date m_PlaybackStart = null;
	protected Date m_PlaybackEnd = null;
	protected String m_Resolution = null;
	protected long m_AvailableDuration = 0;
	protected long m_AvailablePeriod = 0;
	protected String m_ContractCategory = null;
	protected String m_Currency = null;
	protected String m_PriceId = null;
	protected String m_Frequency = null;
	protected Date m_PriceLastModified = null;
	protected String m_PriceName = null;
	protected double m_Price = 0.0;
	protected String m_Bindings = null;
	protected int m_ConcurrentStreams = 0;
	protected String m_ResolutionRestriction = null;
	protected Date m_Expires = null;
	protected Date m_Transacted = null;
	protected Date m_Viewed = null;
	protected long m_Duration = 0;
	protected String m_Status = null;
	protected String m_ShortDescription = null;
	protected String m_FranchiseGuid = null;
	protected String m_FranchiseType = null;
	protected boolean m_ClosedCaptions = false;
	protected boolean m_DolbyAudio = false;
	protected Thumbnail m_thumbnail = null;
	
	/**
	 * Set only by the nested layout, and only when the top-level object has a
	 * "transaction_summary"; otherwise it stays null.
	 */
	protected Transaction m_Transaction = null;
	
	
	public Entitlement() {}
	public Entitlement( JSONObject data )
	{
		load(data);		
	}
	
	/**
	 * The layout is chosen by key presence: "tvod_entitlement" or "asset" selects the nested
	 * layout, anything else the flat one. Both paths finish by setting m_Type from m_TypeString.
	 * Because optString returns "" for a missing key, the type string is normally non-null and a
	 * missing type becomes unknown.
	 */
	private void load( JSONObject data )
	{
		// Set before either layout is parsed, so every loaded entitlement is marked on-demand.
		m_ItemType = ItemType.ONDEMAND;
		
		// determine which format the entitlement data is in
		if( data.has("tvod_entitlement") || data.has("asset") == true )
		{ 
			JSONObject entitlement = null;
			if( data.has("tvod_entitlement") )
			{
				// With a "tvod_entitlement" key, fields come from that nested object. If it is not
				// a JSON object, the catch leaves entitlement null and the whole block is skipped.
				try { entitlement = data.getJSONObject("tvod_entitlement"); } catch( Exception e ) {}	
			}
			else
			{
				// With only "asset" present, the top-level object itself is the entitlement
				// record.
				entitlement = data;
			}
			
			if( entitlement != null )
			{
				// optLong and optInt return 0 for missing keys, and optString returns "", so
				// absent values become zero or empty rather than null.
				try { m_AvailableDuration = entitlement.optLong("available_duration"); } catch( Exception e ) {}
				try { m_AvailablePeriod = entitlement.optLong("available_period"); } catch( Exception e ) {} 
				try { m_ConcurrentStreams = entitlement.optInt("available_streams"); } catch( Exception e ) {}
				// The external id read here is what update and Entitlements.find compare. It is
				// the empty string when the key is missing.
				try { m_ExternalId = entitlement.optString("entitlement_guid"); } catch( Exception e ) {}
				try	{ m_TypeString = entitlement.optString("entitlement_type"); } catch( Exception e ) {}
				
				// A date that is missing or fails to parse in Utils.jsonISODate leaves the field
				// null, because the exception is caught.
				try { m_PlaybackStart = Utils.jsonISODate(entitlement, "playback_avail_starts_at"); } catch( Exception e ) {}
				try { m_PlaybackEnd = Utils.jsonISODate(entitlement, "playback_avail_stops_at"); } catch( Exception e ) {}								 						
				try { m_qvt_url = entitlement.optString("qvt_url"); } catch( Exception e ) {}								 						
				try { m_Resolution = entitlement.optString("resolution"); } catch( Exception e ) {}								 
				
				try { m_Status = entitlement.optString("status"); } catch( Exception e ) {}								 
				try { m_Expires = Utils.jsonISODate(entitlement, "expires_at"); } catch( Exception e ) {}								 					
				try { m_Transacted = Utils.jsonISODate(entitlement, "transacted_at"); } catch( Exception e ) {}								 					
				try { m_Viewed = Utils.jsonISODate(entitlement, "viewing_started_at"); } catch( Exception e ) {}				
				
				JSONObject asset = null;
				try { asset = entitlement.getJSONObject("asset"); } catch( Exception e ) {}
				if( asset != null )
				{
					try { m_Duration = asset.optLong("duration"); } catch( Exception e ) {}
					// The asset's "external_id" goes into the inherited m_guid. Entitlements
					// matches records by guid() when it drops duplicates and looks up folder
					// assets.
					try { m_guid = asset.optString("external_id"); } catch( Exception e ) {}					
					try { m_FranchiseGuid = asset.optString("franchise_guid"); } catch( Exception e ) {}										
					try { m_FranchiseType = asset.optString("franchise_type"); } catch( Exception e ) {}
					try { m_ReleaseYear = asset.optString("release_year"); } catch( Exception e ) {}
					try { m_ShortDescription = asset.optString("short_description"); } catch( Exception e ) {}
					try { m_thumbnail = Thumbnail.fromData(asset.getJSONObject("thumbnail")); } catch( Exception e ) {}
					try { m_title = asset.optString("title"); } catch( Exception e ) {}					
					
					// org.json optString returns the text "null" for a JSON null value. This turns
					// that text back into a real null release year.
					if( m_ReleaseYear != null && m_ReleaseYear.equals("null")){ m_ReleaseYear = null; }
				}
			}
			
			// Read from the outer object even when the rest of the fields came from the nested
			// "tvod_entitlement".
			try	{ m_Transaction = new Transaction(data.getJSONObject("transaction_summary")); } catch( Exception e ) {}
			
		} 
		else
		{			
			// id
			try	{ m_Id = data.optInt("asset_id"); } catch( Exception e ) {}
			
			// entitlement category
			try	{ m_Category = data.optString("entitlement_category"); } catch( Exception e ) {}					
			
			// type
			try	{ m_TypeString = data.optString("entitlement_type"); } catch( Exception e ) {}			
			
			// external id
			try	{ m_ExternalId = data.optString("external_id"); } catch( Exception e ) {}
			
			// deep link
			try	{ m_DeepLinkUri = data.optString("deep_link_uri"); } catch( Exception e ) {}												
			
			// last modified
			try	{ m_LastModified = Utils.jsonISODate(data, "last_modified"); } catch( Exception e ) {}						
			
			// title 
			try	{ m_title = data.optString("name"); } catch( Exception e ) {}
			
			// offer start
			try	{ m_OfferStart = Utils.jsonISODate(data, "offer_start"); } catch( Exception e ) {}
			
			// offer end
			try	{ m_OfferEnd = Utils.jsonISODate(data, "offer_stop"); } catch( Exception e ) {}
			
			// playback start
			try	{ m_PlaybackStart = Utils.jsonISODate(data, "playback_start"); } catch( Exception e ) {}
			
			// playback end
			try	{ m_PlaybackEnd = Utils.jsonISODate(data, "playback_stop"); } catch( Exception e ) {}
			
			// qvt url
			try	{ m_qvt_url = data.optString("qvt_url"); } catch( Exception e ) {}
			
			// resolution
			try { m_Resolution = data.optString("resolution"); } catch( Exception e ) {}					
			
			// price model.
			JSONObject jsData = null;
			try { jsData = data.getJSONObject("pricing_model"); } catch( Exception e ) {}					
			// Without a "pricing_model" object every price field keeps its default. With one, a
			// missing "price" becomes NaN through optDouble.
			if( jsData != null ) {				
				// available duration
				try { m_AvailableDuration = jsData.optLong("available_duration"); } catch( Exception e ) {}					
				
				// available period
				try { m_AvailablePeriod = jsData.optLong("available_period"); } catch( Exception e ) {}													
				
				// contract category
				try	{ m_ContractCategory = jsData.optString("contract_category"); } catch( Exception e ) {}							
				
				// currency
				try	{ m_Currency = jsData.optString("currency"); } catch( Exception e ) {}			
				
				// price id
				try	{ m_PriceId = jsData.optString("external_id"); } catch( Exception e ) {}				
				
				// frequency
				try	{ m_Frequency = jsData.optString("frequency"); } catch( Exception e ) {}				
				
				// price last modified
				try	{ m_PriceLastModified = Utils.jsonISODate(jsData, "last_modified"); } catch( Exception e ) {}								
				
				// price name
				try	{ m_PriceName = jsData.optString("name"); } catch( Exception e ) {}				
				
				// price
				try	{ m_Price = jsData.optDouble("price"); } catch( Exception e ) {}								
			}
			
			// restrictions
			JSONObject restrict = null;
			// The flat layout takes the stream limit from "restrictions.concurrent_streams", while
			// the nested layout uses "available_streams"; both fill m_ConcurrentStreams.
			try { restrict = data.getJSONObject("restrictions"); } catch( Exception e ) {}								
			if( restrict != null ) {								
				// bindings								
				try { m_Bindings = restrict.optString("bindings"); } catch( Exception e ) {}					
				
				// concurrent streams
				try { m_ConcurrentStreams = restrict.optInt("concurrent_streams"); } catch( Exception e ) {}					
				
				// resolution restriction
				try { m_ResolutionRestriction = restrict.optString("resolution"); } catch( Exception e ) {}					
			}		
		}
		
		// update the type
		m_Type = ((m_TypeString == null)?0:Type.getType(m_TypeString));						
	}
	
	/**
	 * Returns the raw type string, not the int code from Type.
	 */
	@Override
	public String resumeType() { return m_TypeString; }
	
	public int id() { return m_Id; }
	
	public String deepLinkUri() { return m_DeepLinkUri; }
	
	public String category() { return m_Category; }
	
	public int type() { return m_Type; }
	
	public String typeString() { return m_TypeString; }	
	
	public String externalId() { return m_ExternalId; }
	
	public Date lastModified() { return m_LastModified; }
	
	public Date offerStart() { return m_OfferStart; }
	
	public Date offerEnd() { return m_OfferEnd; }
	
	public Date playbackStart() { return m_PlaybackStart; }
	
	public Date playbackEnd() { return m_PlaybackEnd; }
	
	public String resolution() { return m_Resolution; }
	
	public long availableDuration() { return m_AvailableDuration; } 
	
	public long availablePeriod() { return m_AvailablePeriod; }
	
	public String contractCategory() { return m_ContractCategory; }

	public String currency() { return m_Currency; }
	
	public String priceId() { return m_PriceId; }
	
	public String frequency() { return m_Frequency; }

	public Date priceLastModified() { return m_PriceLastModified; }
	
	public String priceName() { return m_PriceName; }
	
	public double price() { return m_Price; }
	
	public String bindings() { return m_Bindings; }
	
	public int concurrentStreams() { return m_ConcurrentStreams; }
	
	public String resolutionRestriction() { return m_ResolutionRestriction; }
	
	public Date expires() { return m_Expires; }
	
	public Date transacted() { return m_Transacted; }

	public Date viewed() { return m_Viewed; }
	
	public long duration() { return m_Duration; }

	public String status() { return m_Status; }
	
	public String shortDescription() { return m_ShortDescription; }
	
	public String franchiseGuid() { return m_FranchiseGuid; }

	public String franchiseType() { return m_FranchiseType; }
	
	public boolean closedCaptions() { return m_ClosedCaptions; }
	
	public boolean dolbyAudio() { return m_DolbyAudio; }
	
	public Transaction transaction() { return m_Transaction; }
	
	/**
	 * Both instance variants build the URL from this record's own external id.
	 */
	public String transactUrl() { return transactUrl(m_ExternalId); }
	public String verifiedTransactUrl() { return verifiedTransactUrl(m_ExternalId); }
	/**
	 * Formats the server URL from SherbetData, then "/v3/user/entitlements/", the guid and
	 * "/transaction.json". The guid is inserted without encoding.
	 */
	public static String transactUrl(String guid)
	{
		SherbetData data = SherbetData.getInstance();
		return String.format("%s/v3/user/entitlements/%s/transaction.json", data.getServerUrl(), guid);
	}
	public static String verifiedTransactUrl(String guid)
	{
		SherbetData data = SherbetData.getInstance();
		String httpsUrl = data.getServerUrl();
		if( data.getEnvironment().getUMSHttps() == true )
		{
			httpsUrl = httpsUrl.replace("http://", "https://");
		}
		return String.format("%s/v3/user/entitlements/%s/verified_transaction.json", httpsUrl, guid);		
	}
	
	
	
	/**
	 * Applies changes only when both records share an external id, and returns false without
	 * touching anything otherwise. It copies just the status, stream and time fields; title, type
	 * and pricing stay as they were. m_ExternalId must be non-null, which holds after load because
	 * optString yields at least "".
	 */
	public boolean update( Entitlement src )
	{
		boolean result = false;
		if( m_ExternalId.equals(src.externalId()) == true ) // same asset
		{
			m_AvailableDuration = src.m_AvailableDuration;
			m_AvailablePeriod = src.m_AvailablePeriod;
			m_ConcurrentStreams = src.m_ConcurrentStreams;			
			m_Status = src.m_Status;			
			m_PlaybackStart = src.m_PlaybackStart;
			m_PlaybackEnd = src.m_PlaybackEnd;			
			m_Expires = src.m_Expires;
			m_Transacted = src.m_Transacted;			
			m_Viewed = src.m_Viewed;
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Picks an end time in this order: the explicit expiry, then the viewing start plus the
	 * duration, then the transaction time plus the period. Durations are in seconds and are
	 * converted to milliseconds. Example: viewed at time T with available_duration 172800 gives T
	 * plus 172,800,000 ms (48 hours). With no dates it returns the moment of the call, so the
	 * result is never null. The expiry case returns the stored Date object itself.
	 */
	public Date playableUntil()
	{
		Date retValue = new Date();
		
		if( m_Expires != null )
		{
			retValue = m_Expires;
		}
		else if( m_Viewed != null )
		{
			long ms = m_AvailableDuration * 1000;				
			retValue.setTime(m_Viewed.getTime() + ms);							
		}
		else if( m_Transacted != null )
		{
			long ms = m_AvailablePeriod * 1000;				
			retValue.setTime(m_Transacted.getTime() + ms);			
		}
		
		return retValue;
	}
	
	public boolean playable()
	{
		// The status must be exactly "Available", case-sensitive; any other status, null included,
		// makes the entitlement unplayable.
		if( "Available".equals(status()) )
		{
			switch( type() )
			{
				case Type.purchase:						
					return true;
				// A rental is playable only while the current time is strictly before
				// playableUntil. A rental with no dates gets the moment of the earlier call, which
				// is not before the later "now", so it reads as unplayable.
				case Type.rental:
					{
						Date expires = playableUntil();
						if( expires != null )
						{										
							return (new Date().before(expires));
						}
					}
					break;
				case Type.free:
					return true;
			}
		}
		
		return false;	
	}
	
	/**
	 * Treats the stored currency as an ISO 4217 code. An unknown or empty code makes
	 * Currency.getInstance throw, and the catch returns "". The symbol depends on the default
	 * locale; "USD" may print as "$" or "US$".
	 */
	public String currencySymbol()
	{
		String result = "";
		try{
			if( currency() != null )
			{
				Currency currency = Currency.getInstance(currency());
				if( currency != null )
				{
					result = currency.getSymbol();
				}
			}
		} catch( Exception e ) { result = ""; }
		
		return result;
	}
	
	
	/**
	 * Orders different types as rental first, then purchase, then free, then anything else. Within
	 * purchase and free it compares titles ignoring case through Utils. Within rental and unknown
	 * it compares playableUntil, earliest first. Example: a rental compared with a purchase
	 * returns -1, so rentals sort ahead. Entitlements sorts its list with this method.
	 */
	public int compareTo( Entitlement obj ) {
		
		int equal = 0;
		int order = 1;
		
		if( m_Type == obj.type() ) {
			Date playableUntil = playableUntil();
			Date objPlayableUntil = obj.playableUntil();				
			
			switch (m_Type) {
				case Type.purchase:
				case Type.free:
					order = Utils.compareToIgnoreCase(this.m_title, obj.m_title);
					break;
				default: {												
					if( playableUntil != null && objPlayableUntil != null )										
						order = playableUntil.compareTo(objPlayableUntil);
					else 
						order = playableUntil != null ? -1 : (objPlayableUntil != null ? 1 : equal);										
				} break;
			}
		}
		else if( m_Type == Type.rental ){
			order = -1;
		}
		else if( obj.m_Type == Type.rental ) {
			order = 1;
		}
		else if( m_Type == Type.purchase ) {
			order = -1;
		}
		else if( obj.m_Type == Type.purchase ) {
			order = 1;
		}
		else if( m_Type == Type.free ) {
			order = -1;
		}
		else if( obj.m_Type == Type.free ) {
			order = 1;
		}
		else {
			order = 0;
		}

		return order;						
	}	

	/**
	 * Builds a rental notice only for rentals with an offer end date; otherwise it returns "".
	 * Whole days of the viewing period and whole hours of the duration are capped by the time left
	 * until the offer ends, with integer division truncating. Example: period 2592000 s is 30 days
	 * and duration 172800 s is 48 hours; with the offer ending in 10.5 days (252 hours) the text
	 * says 10 days and 48 hours.
	 */
	public String rentalData()
	{		
		String retValue = "";
		 
		if( type() == Type.rental && offerEnd() != null )
		{
			long availablePeriodInDays = m_AvailablePeriod/(24 * 3600);
			long periodDiffInDays = (offerEnd().getTime()-new Date().getTime())/(24*3600*1000);

			long availableDurationInHours = m_AvailableDuration/3600;
			long durationDiffInHours = (offerEnd().getTime()-new Date().getTime())/(3600*1000);

			// An offer end in the past gives negative differences here, which leaves the empty
			// string.
			if( 0 <= periodDiffInDays && 0 <= durationDiffInHours && 0 <= availablePeriodInDays && 0 <= availableDurationInHours )
			{				
				long daysRemaining = Math.min(availablePeriodInDays, periodDiffInDays);
				long hoursRemaining = Math.min(availableDurationInHours, durationDiffInHours);

				// If under one full day remains but some hours do, only the shorter hours sentence
				// is used. If neither days nor hours are positive, the result is "".
				if( 0<daysRemaining && 0<hoursRemaining )
					retValue = String.format("Once rented you will have %d %s to watch. This rental will expire %d %s after playback is started.", daysRemaining, (daysRemaining==1)?"day":"days", hoursRemaining, (hoursRemaining==1)?"hour":"hours");
				else if( 0<hoursRemaining )
					retValue = String.format("Once rented you will have %d %s to watch.", hoursRemaining, (hoursRemaining==1)?"hour":"hours");						
			}
		}		
		return retValue;	
	}	
}
