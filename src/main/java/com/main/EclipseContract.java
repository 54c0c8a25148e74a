/*
 * Shared constants, held as implicitly static final interface fields: language codes, the Julian
 * day of the Unix epoch, the UTC zone, and one instance of each ephemeris theory.
 */
package com.main;

import android.provider.BaseColumns;

import ephemeris.AberrationTheory;
import ephemeris.LunarTheory;
import ephemeris.NutationTheory;
import ephemeris.PlanetSeriesTheory;
import ephemeris.PrecessionTheory;
import ephemeris.SolarTheory;

import utils.JulianDate;

import java.util.TimeZone;

public interface EclipseContract extends BaseColumns
{
	enum Language
	{
		ca,
		es,
		en,
		da,
		pt,
		pl,
		th;
	}
	
	/**
	 * Computed once, when the interface is initialised.
	 */
	double unixEpochJd 						= new JulianDate(1970,1,1,0,0,0.0).getJulianDay();
	TimeZone utcZone 						= TimeZone.getTimeZone("UTC");
	
	SolarTheory solarTheory					= new SolarTheory();
	LunarTheory lunarTheory					= new LunarTheory();	
	PlanetSeriesTheory planetSeriesTheory	= new PlanetSeriesTheory();	
	NutationTheory nutationTheory			= new NutationTheory();
	PrecessionTheory precessionTheory		= new PrecessionTheory();
	AberrationTheory aberrationTheory		= new AberrationTheory();
}
