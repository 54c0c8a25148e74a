package ephemeris;

import roots.UnivariateFunction;

/**
 * Difference between the crossing times of event types 1 and 4 as a function of the date,
 * used for root finding.
 * */
class RateDifference implements UnivariateFunction {

	private final HorizonTrack theSource;

	/**
	 * The source supplies the observer and reference date for both crossing searches.
	 */
	public RateDifference(HorizonTrack source) {
		this.theSource = source;
	}

	@Override
	public double evaluate(double jd) throws Exception {
		// Zero where the type-1 and type-4 crossings coincide; the sign shows which comes first.
		return theSource.findCrossingTime(theSource.getObserver(), (byte) 1, jd, theSource.getJulianDate()) -
				theSource.findCrossingTime(theSource.getObserver(), (byte) 4, jd, theSource.getJulianDate());
	}
}
