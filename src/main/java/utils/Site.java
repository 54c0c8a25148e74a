/*
 * Holds a named site's coordinates and fixed attributes, plus a position angle and event angles
 * set after construction.
 */
package utils;

import astro.Angle;

public class Site
{
	public double latitude;
	public double longitude;
	public final double altitude;
	public final double radius;
	public final int code;
	public final String name;
	public final byte kind;
	public final int level;

	public Angle position;

	private Angle[] events;

	public Site(double lat, double lng, double alt, double r, int cod, int lev, String n, byte typ)
	{
		this.latitude = lat;
		this.longitude = lng;
		this.altitude = alt;
		this.radius = r;
		this.code = cod;
		this.name = n;
		this.kind = typ;
		this.level = lev;
	}

	public void setLatitude(float lat) {
		this.latitude = lat;
	}

	public void setPosition(Angle angle) {
		this.position = angle;
	}

	public void setEvents(Angle[] events) {
		this.events = events;
	}

	/**
	 * Reads index 0 of the array given to setEvents, so setEvents must run first; getSunset
	 * likewise reads index 1.
	 */
	public Angle getSunrise() {
		return this.events[0];
	}

	public void setLongitude(float lng) {
		this.longitude = lng;
	}

	public Angle getSunset() {
		return this.events[1];
	}
}
