/*
 * Builds a list of Signal records from a JSON array or an XML document, builds the request URL,
 * and looks up entries by call sign. Both loaders clear the list first and silently drop any entry
 * whose construction throws.
 */
package com.galdemex.sherbet.data.signals;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Signals extends ArrayList<Signal>
{
	protected static final long serialVersionUID = 1L;
	
	public Signals()
	{}

	public Signals(JSONArray input)
	{
		load(input);
	}
	
	public Signals(Document input)
	{
		load(input);
	}
	
	public void load(JSONArray input)
	{
		clear();
		for (int i = 0; i < input.length(); i++)
		{
			try
			{
				Signal t_Signal = new Signal(input.getJSONObject(i));
				add(t_Signal);
			}
			catch (Exception e)
			{}
		}
	}

	public void load(Document input)
	{
		clear();
		load(input.getFirstChild());
	}
	
	protected void load(Node parent)
	{
		// Walks siblings, descending into the first child of any node not named Signals; at the
		// first Signals node it adds each Signal child and stops scanning that sibling level,
		// though enclosing levels keep going.
		for (Node node = parent; node != null; node = node.getNextSibling())
		{
			if (node.getNodeName().compareTo("Signals") != 0)
				load(node.getFirstChild());
			else
			{
				for (Node signal = node.getFirstChild(); signal != null; signal = signal.getNextSibling())
				{
					if (signal.getNodeName().compareTo("Signal") == 0)
					{
						try
						{
							add(new Signal(signal));
						}
						catch (Exception e)
						{}
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Locale.US keeps a period as the decimal separator whatever the default locale is.
	 */
	public static String getUrl(double latitude, double longitude, int receiveHeight, int dBmCutoff)
	{
		// %f writes six decimals, so 40.5 becomes "40.500000". The system property
		// sherbet.prediction.host takes the place of the host.
		return (String.format(Locale.US, "http://%s/predictionservice.asmx/GetPredictions2?latitude=%f&longitude=%f&receiveHeight=%d&dBmCutoff=%d", System.getProperty("sherbet.prediction.host", "echostarprediction.decisionmark.com"), latitude, longitude, receiveHeight, dBmCutoff));
	}
	
	public Signal find(String callsign)
	{
		if (callsign != null)
		{
			for (Signal signal : this)
			{
				// Matches the short call sign without its dash suffix, ignoring case, so wxyz
				// finds WXYZ-DT; the first match wins.
				if (callsign.compareToIgnoreCase(signal.callSign()) == 0)
					return (signal);
			}
		}
		return (null);
	}
}
