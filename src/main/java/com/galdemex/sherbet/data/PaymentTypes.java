/*
 * A list of payment methods built from the "methods_of_payment" JSON array, with lookups by type
 * or guid and a check for a usable method. The loaded flag is separate from the contents: only the
 * caller sets it, and clear(), which load() also calls, resets it. addPayment skips entries that
 * have no guid or whose guid is already present.
 */
package com.galdemex.sherbet.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentTypes extends ArrayList<PaymentType> {
	
	protected static final long serialVersionUID = 1L;
	private boolean m_loaded = false;
	
	public PaymentTypes()
	{
		
	}
	
	public PaymentTypes( JSONObject data )
	{
		super();
		load( data );
	}
	
	public void load( JSONObject data )
	{
		// clear() also resets m_loaded, so loaded() is false after a load until loaded(true) is
		// called.
		clear();
		try {
			JSONArray list = data.getJSONArray("methods_of_payment");
			for ( int index = 0 ; index < list.length() ; index++ )
			{
				try {
					// A bad entry is dropped while the rest of the array still loads.
					add( new PaymentType( list.getJSONObject( index )));
				}
				catch ( Exception e_payment ) {
					// catches all exceptions in case one entry in the list is bogus
				}
			}
		} catch ( Exception e_methods_of_payment ) {}
	}

	public void addPayment( JSONObject data )
	{
		try {
			PaymentType payment = new PaymentType( data );
			// An entry with no guid, or one already listed, is not added.
			if ( payment.guid() != null && find( payment.guid() ) == null )
			{
				add( payment );
			}
		} catch ( Exception e_payment ) {}
	}
	
	public boolean loaded()
	{
		return m_loaded;
	}
	
	public void loaded( boolean value )
	{
		m_loaded = value;
	}
	
	public static String getUrl()
	{
		return String.format("%s/v2/user/mops.json", SherbetData.getInstance().getServerUrl());
	}
	
	public boolean valid( boolean allowSamsung )
	{
		for ( PaymentType entry: this )
		{
			// True on the first entry whose type is null or differs from the literal, or on any
			// entry when allowSamsung is set; an empty list gives false.
			if ( entry.type() == null || entry.type().compareToIgnoreCase( "samsung" ) != 0 || allowSamsung )
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean samsungValid()
	{
		return findByType( "samsung" ) != null;
	}
	
	public PaymentType findByType( String type )
	{
		for ( PaymentType paymentType: this )
		{
			if ( paymentType.type() != null && paymentType.type().compareToIgnoreCase( type ) == 0 )
			{
				return paymentType;
			}
		}
		return null;
	}

	public PaymentType findNotType( String type )
	{
		for ( PaymentType paymentType: this )
		{
			// An entry with a null type counts as not matching and is returned.
			if ( paymentType.type() == null || paymentType.type().compareToIgnoreCase( type ) != 0 )
			{
				return paymentType;
			}
		}
		return null;
	}
	
	public PaymentType find( String guid )
	{
		for ( PaymentType paymentType: this )
		{
			if ( paymentType.guid() != null && paymentType.guid().equals( guid ))
			{
				return paymentType;
			}
		}
		return null;
	}
	
	@Override
	public void clear() {
		super.clear();
		// Resets the loaded flag along with the contents.
		m_loaded = false;
	}

}
