/*
 * Serializable record of one outage event: its numeric fault id, type, service, level, status,
 * affected locations and optional start and end times. Times arrive as text, are stored as Date
 * and are returned in a different text layout. Locations build up in an ordered list.
 */
package au.net.jalrimex.outage.tapi.parse;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class OutageEvent implements Serializable
{
	private static final long serialVersionUID = -2685424650470307967L;
	
	private long faultId;
	private String eventType;
	private String service;

	private Date startTime = null;
	private Date endTime = null;
	
	private ArrayList<String> location = new ArrayList<String>();
	private String level;
	private String status;

	public void setFaultId(long faultId)
	{
		this.faultId = faultId;
	}

	public long getFaultId()
	{
		return this.faultId;
	}
	
	public void setEventType(String eventType)
	{
		this.eventType = eventType;
	}

	public String getEventType()
	{
		return this.eventType;
	}
	
	/**
	 * The match ignores case, so "FAULT" and "Fault" both count; every other type is treated as a
	 * non-fault event.
	 */
	public boolean isFault()
	{
		return this.eventType.equalsIgnoreCase("fault");
	}

	
	public void setService(String service)
	{
		this.service = service;
	}

	public String getService()
	{
		return this.service;
	}

	public void setStartTime(String startTime)
		throws Exception
	{
		// A null argument leaves the stored time as it was, which is null on a new event. Text
		// that does not match yyyy-MM-dd HH:mm:ss throws ParseException and also leaves the time
		// unchanged.
		if (startTime != null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				this.startTime = df.parse(startTime);
			} catch (Exception e) 
			{
				throw e;
			}		
		}
	}

	public String getStartTime()
	{
		if (this.startTime == null) {
			return null;
		} else {
			// The output puts the day first, unlike the year-first input, so a parsed time comes
			// back as dd/MM/yyyy HH:mm:ss.
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			return df.format(this.startTime);
		}
	}

	public void setEndTime(String endTime)
		throws Exception
	{
		if (endTime != null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				this.endTime = df.parse(endTime);
			} catch (Exception e) {
				throw e;
			}
		}
	}

	public String getEndTime()
	{
		if (this.endTime == null) {
			return null;
		} else {
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			return df.format(this.endTime);
		}
	}

	public void addLocation(String location)
	{
		this.location.add(location);
	}

	/**
	 * Returns the live list, so changes made by the caller alter this event.
	 */
	public ArrayList<String> getLocations()
	{
		return this.location;
	}

	public String getLocationsText()
	{
		String locationText = "";
		for (String loc : this.location) {
			// A separator is added only once the text so far is non-empty, so locations A and B
			// give "A, B", and no locations give an empty string.
			if (!locationText.equals("")) {
				locationText += ", ";
			}
			locationText += loc;
		}
		return locationText;
	}

	public void setLevel(String level)
	{
		this.level = level;
	}

	public String getLevel()
	{
		return this.level;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getStatus()
	{
		return this.status;
	}
}
