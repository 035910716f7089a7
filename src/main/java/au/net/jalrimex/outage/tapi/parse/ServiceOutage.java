/*
 * Serializable group of outage events for one service location. It carries the pkV and sToken
 * strings given at construction and is labelled with a state and locality. Events can be added one
 * by one or replaced all at once, and can be read together or split by OutageEvent.isFault.
 */
package au.net.jalrimex.outage.tapi.parse;

import java.io.Serializable;
import java.util.ArrayList;

public class ServiceOutage implements Serializable
{
	private static final long serialVersionUID = 7847537138030540091L;
	
	private String pkV;
	private String sToken;
	private String state;
	private String locality;
	private ArrayList<OutageEvent> events = new ArrayList<OutageEvent>();
	
	public ServiceOutage(String pkV, String sToken)
	{
		this.pkV = pkV;
		this.sToken = sToken;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getState()
	{
		return this.state;
	}
	
	public void setLocality(String locality)
	{
		this.locality = locality;
	}
	
	public String getLocality()
	{
		return this.locality;
	}
	
	public String getSToken()
	{
		return sToken;
	}

	public String getPkV()
	{
		return pkV;
	}
	
	public void addEvent(OutageEvent event)
	{
		this.events.add(event);
	}

	public void setEvents(ArrayList<OutageEvent> events)
	{
		this.events = events;
	}
	
	/**
	 * Each call builds a new list in stored order; this list and getNonFaultEvents together hold
	 * every event exactly once.
	 */
	public ArrayList<OutageEvent> getFaultEvents()
	{
		ArrayList<OutageEvent> faultEvents = new ArrayList<OutageEvent>();
		
		for (OutageEvent event : this.events)
		{
			if (event.isFault())
				faultEvents.add(event);			
		}
		
		return faultEvents;
	}
	
	public ArrayList<OutageEvent> getNonFaultEvents()
	{
		ArrayList<OutageEvent> nonFaultEvents = new ArrayList<OutageEvent>();
		
		for (OutageEvent event : this.events)
		{
			if (!event.isFault())
				nonFaultEvents.add(event);			
		}
		
		return nonFaultEvents;
	}
	
	/**
	 * Returns the live list; ParseOutageList checks its size to decide whether to keep the outage.
	 */
	public ArrayList<OutageEvent> getEvents()
	{
		return this.events;
	}
}
