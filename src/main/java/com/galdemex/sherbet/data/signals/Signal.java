/*
 * Holds one broadcast signal record filled from either a JSON object or an XML element that use
 * nearly the same field names. Both load methods copy each field inside its own try block, so a
 * missing or malformed field leaves that field unchanged while the rest still load. Both then call
 * initData to derive the short call sign and the major and minor channel numbers. The XML path
 * reads child elements through the static xml helpers at the end of the class.
 */
package com.galdemex.sherbet.data.signals;

import com.galdemex.sherbet.utils.Utils;

import org.json.JSONObject;
import org.w3c.dom.Node;

public class Signal 
{
	protected String m_CallSign;	// Getters->{ callSign ()}
	protected String m_FullCallSign;	// Getters->{ fullCallSign
										// ()}
	protected String m_ParentCallSign;	// Getters->{ parentCallSign
										// ()}
	protected String m_Network;	// Getters->{ network ()}
	protected int m_RfChannel;	// Getters->{ rfChannel ()}
	/**
	 * Major and minor channels are never read from input; initData derives them from
	 * m_VirtualChannel, or sets both to -1 when it is null.
	 */
	protected int m_MajorChannel;
	protected int m_MinorChannel;
	protected double m_SignaldBu;	// Getters->{ signaldBu ()}
	protected double m_SignaldBm;	// Getters->{ signaldBm ()}
	protected double m_SignaluVperMeter;	// Getters->{
											// signaluVperMeter
											// ()}
	protected String m_DMA;	// Getters->{ dma
									// ()}
	protected double m_Latitude;	// Getters->{ latitude ()}
	protected double m_Longitude;	// Getters->{ longitude ()}
	protected double m_DistanceKm;	// Getters->{ distance ()}
	protected String m_VirtualChannel;	// Getters->{ virtualChannel
										// ()}
	protected double m_ERPkW;	// Getters->{ power ()}

	public Signal()
	{}

	public Signal(JSONObject parent)
	{
		load(parent);
	}
	
	public Signal(Node parent)
	{
		load(parent);
	}
	
	public void load(JSONObject parent)
	{
		// On a fresh object a field whose read fails stays null or zero, and the fields after it
		// still load.
		try
		{
			m_FullCallSign = Utils.jsonString(parent, "Callsign");
		}
		catch (Exception e2)
		{}
		try
		{
			m_ParentCallSign = Utils.jsonString(parent, "ParentCallSign");
		}
		catch (Exception e2)
		{}
		try
		{
			m_Network = Utils.jsonString(parent, "Network");
		}
		catch (Exception e2)
		{}
		try
		{
			m_RfChannel = Utils.jsonInt(parent, "RfChannel");
		}
		catch (Exception e2)
		{}
		try
		{
			m_SignaldBu = Utils.jsonDouble(parent, "SignaldBu");
		}
		catch (Exception e2)
		{}
		try
		{
			m_SignaldBm = Utils.jsonDouble(parent, "SignaldBm");
		}
		catch (Exception e2)
		{}
		try
		{
			m_SignaluVperMeter = Utils.jsonDouble(parent, "SignaluVperMeter");
		}
		catch (Exception e2)
		{}
		try
		{
			m_DMA = Utils.jsonString(parent, "DMA");
		}
		catch (Exception e2)
		{}
		try
		{
			m_Latitude = Utils.jsonDouble(parent, "Latitude");
		}
		catch (Exception e2)
		{}
		try
		{
			m_Longitude = Utils.jsonDouble(parent, "Longitude");
		}
		catch (Exception e2)
		{}
		try
		{
			m_DistanceKm = Utils.jsonDouble(parent, "DistanceKm");
		}
		catch (Exception e2)
		{}
		try
		{
			m_VirtualChannel = Utils.jsonString(parent, "VirtualChannel");
		}
		catch (Exception e2)
		{}
		try
		{
			m_ERPkW = Utils.jsonDouble(parent, "ERPkW");
		}
		catch (Exception e2)
		{}
		// initData runs outside any try, so its exceptions propagate out of load and the
		// constructor.
		initData();
	}
	
	public void load(Node parent)
	{
		try
		{
			// The XML tag is CallSign with a capital S, while the JSON key is Callsign.
			m_FullCallSign = xmlString(parent, "CallSign");
		}
		catch (Exception e2)
		{}
		try
		{
			m_ParentCallSign = xmlString(parent, "ParentCallSign");
		}
		catch (Exception e2)
		{}
		try
		{
			m_Network = xmlString(parent, "Network");
		}
		catch (Exception e2)
		{}
		try
		{
			// A missing tag makes xmlString return null and Integer.valueOf throw, which this try
			// absorbs.
			m_RfChannel = xmlInt(parent, "RfChannel");
		}
		catch (Exception e2)
		{}
		try
		{
			m_SignaldBu = xmlDouble(parent, "SignaldBu");
		}
		catch (Exception e2)
		{}
		try
		{
			m_SignaldBm = xmlDouble(parent, "SignaldBm");
		}
		catch (Exception e2)
		{}
		try
		{
			m_SignaluVperMeter = xmlDouble(parent, "SignaluVperMeter");
		}
		catch (Exception e2)
		{}
		try
		{
			m_DMA = xmlString(parent, "DMA");
		}
		catch (Exception e2)
		{}
		try
		{
			m_Latitude = xmlDouble(parent, "Latitude");
		}
		catch (Exception e2)
		{}
		try
		{
			m_Longitude = xmlDouble(parent, "Longitude");
		}
		catch (Exception e2)
		{}
		try
		{
			m_DistanceKm = xmlDouble(parent, "DistanceKm");
		}
		catch (Exception e2)
		{}
		try
		{
			m_VirtualChannel = xmlString(parent, "VirtualChannel");
		}
		catch (Exception e2)
		{}
		try
		{
			m_ERPkW = xmlDouble(parent, "ERPkW");
		}
		catch (Exception e2)
		{}
		initData();
	}
	
	protected void initData()
	{
		// A null m_FullCallSign throws NullPointerException here. Everything before the first dash
		// is kept, so WXYZ-DT gives WXYZ, and a call sign without a dash is used whole.
		int t_nDash = m_FullCallSign.indexOf('-');
		if (t_nDash >= 0)
			m_CallSign = m_FullCallSign.substring(0, t_nDash);
		else
			m_CallSign = m_FullCallSign;
		
		if (m_VirtualChannel != null)
		{
			// For 7.2 the major is 7 and the minor is 2; a plain 7 gives major 7 and minor 1. Text
			// that is not a number throws NumberFormatException out of load.
			int t_nPeriod = m_VirtualChannel.indexOf('.');
			if (t_nPeriod >= 0)
			{
				m_MajorChannel = Integer.valueOf(m_VirtualChannel.substring(0, t_nPeriod));
				m_MinorChannel = Integer.valueOf(m_VirtualChannel.substring(t_nPeriod + 1));
			}
			else
			{
				m_MajorChannel = Integer.valueOf(m_VirtualChannel);
				m_MinorChannel = 1;
			}
		}
		else
		{
			m_MajorChannel	= -1;
			m_MinorChannel	= -1;
		}
	}
	
	public String callSign()
	{
		return (m_CallSign);
	}
	
	public String fullCallSign()
	{
		return (m_FullCallSign);
	}
	
	public String parentCallSign()
	{
		return (m_ParentCallSign);
	}
	
	public String network()
	{
		return (m_Network);
	}
	
	public int rfChannel()
	{
		return (m_RfChannel);
	}
	
	public int majorChannel()
	{
		return (m_MajorChannel);
	}
	
	public int minorChannel()
	{
		return (m_MinorChannel);
	}
	
	public double signaldBu()
	{
		return (m_SignaldBu);
	}
	
	public double signaldBm()
	{
		return (m_SignaldBm);
	}
	
	public double signaluVperMeter()
	{
		return (m_SignaluVperMeter);
	}
	
	public String dma()
	{
		return (m_DMA);
	}
	
	public double latitude()
	{
		return (m_Latitude);
	}
	
	public double longitude()
	{
		return (m_Longitude);
	}
	
	public double distance()
	{
		return (m_DistanceKm);
	}
	
	public String virtualChannel()
	{
		return (m_VirtualChannel);
	}
	
	public double power()
	{
		return (m_ERPkW);
	}
	
	static int xmlInt(Node parent, String tag)
	{
		return (Integer.valueOf(xmlString(parent, tag)).intValue());
	}
	
	static double xmlDouble(Node parent, String tag)
	{
		return (Double.valueOf(xmlString(parent, tag)).doubleValue());
	}
	
	/**
	 * Checks only direct children of parent and returns the text of the first child node of the
	 * first element whose name matches exactly; an element with no content makes getFirstChild
	 * return null and throws.
	 */
	static String xmlString(Node parent, String tag)
	{
		for (Node node = parent.getFirstChild();
			 node != null;
			 node = node.getNextSibling())
		{
			if (node.getNodeName().compareTo(tag) == 0)
				return (node.getFirstChild().getNodeValue());
		}
		// No matching child gives null, which the numeric helpers turn into a
		// NumberFormatException.
		return (null);
	}
}
