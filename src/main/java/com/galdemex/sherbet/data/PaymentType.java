/*
 * Holds one payment method read from a JSON object: type, guid, card type and last four digits.
 * Each key is read on its own, so a failing key leaves only that field null.
 */
package com.galdemex.sherbet.data;

import com.galdemex.sherbet.utils.Utils;

import org.json.JSONObject;

public class PaymentType {
	
	protected String m_s_type = null;
	protected String m_s_guid = null;
	protected String m_s_card_type = null;
	protected String m_s_last_four = null;

	public PaymentType()
	{
		
	}
	
	public PaymentType( JSONObject data )
	{
		load( data );
	}
	
	public void load( JSONObject data )
	{
		try {
			m_s_type = Utils.jsonString(data, "type");
		} catch( Exception e_type ) {}
		try {
			m_s_guid = Utils.jsonString(data, "guid");
		} catch( Exception e_guid ) {}
		try {
			m_s_card_type = Utils.jsonString(data, "card_type");
		} catch( Exception e_type ) {}
		try {
			m_s_last_four = Utils.jsonString(data, "last_four");
		} catch( Exception e_type ) {}
	}
	
	public String type()
	{
		return m_s_type;
	}
	
	public String guid()
	{
		return m_s_guid;
	}
	
	public String cardType()
	{
		return m_s_card_type;
	}
	
	public String lastFour()
	{
		return m_s_last_four;
	}
	
	public String displayText()
	{
		// A type equal to the literal, ignoring case, gets a fixed label; otherwise card type
		// "Visa" and last four "1234" give "Visa ending in 1234", and a null part prints as
		// "null".
		return ( "samsung".equalsIgnoreCase( type() ) ? "Samsung Account" : cardType() + " ending in " + lastFour() );
	}
}
