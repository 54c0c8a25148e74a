package eclipse;

import astro.Angle;
import astro.CelestialBody;
import astro.Position;
import ephemeris.BodyEphemeris;
import ephemeris.EclipseBody;
import ephemeris.HorizonTrack;
import utils.AstroTypes;
import utils.JulianDate;

public class SatelliteTrack extends SolarEclipse {
  
  public EclipseBody bodyModel;
  public HorizonTrack centreSolver = null;
  
  public SatelliteTrack(JulianDate startDate, JulianDate endDate, String code, double caratSize, double caratDiameter, double referenceLongitude,
      double spacing, String name) {
    // Five records, each filled below before initPolynomials() runs.
    records = new EphemerisRecord[5];
    
    this.position = startDate;
    this.velocity = endDate;
    this.label = code;
    this.scale = caratSize;
    this.offset = caratDiameter;
    this.referenceLongitude = referenceLongitude;
    this.spacing = spacing;
    
    for(int i = 0; i < 5; i++)
      records[i] = new EphemerisRecord();
    
    this.name = name;
    
    // Kept last so it sees every field assigned above.
    initPolynomials();
  }
  
  @Override
  public void setObserver(Position p, double o, double l) throws Exception {
    observer = p;
    observerLatitude = o;
    observerLongitude = l;
    
    // Sun and body positions are computed for position only, whatever the later time.
    Angle[] sunLoc = epoch.position.computeRiseSet(position.getJulianDay(), p, false);
    epoch.auxPosition = new CelestialBody(sunLoc[0].radians, sunLoc[1].radians);
    
    Angle[] bodyLoc = bodyModel.currentPosition.computeRiseSet(position.getJulianDay(), p, false);
    bodyModel.referencePosition = new CelestialBody(bodyLoc[0].radians, bodyLoc[1].radians);
  }
  
  /**
   * A transit's axis follows the planet's heliocentric direction, which leaves the Sun's by a
   * fraction of a degree within hours: the Sun's place comes from its own elements (epoch).
   */
  @Override
  protected double[] sunHorizontal(double jd, Position p, double lat, double d, double h) {
    try {
      Angle[] sun = epoch.getCoordinatesArray(jd, p, false);
      return new double[] {sun[1].radians, Math.toRadians(sun[0].degrees)};
    } catch (Exception e) {
      return super.sunHorizontal(jd, p, lat, d, h);
    }
  }

  @Override
  public void initCentre() throws Exception {
    // dirty is false only while HorizonTrack is being constructed.
    dirty = false;
    centreSolver = new HorizonTrack(this, false, AstroTypes.Alignment.CENTRE);
    dirty = true;
  }
  
  @Override
  public void initModels() {
    // Polynomials 8–10 feed epoch and 11–13 the body model. Both take their epoch from
    // polynomial 0.
    epoch = new BodyEphemeris(polynomials[0].getEpoch(), polynomials[8], polynomials[9], polynomials[10]);
    epoch.updatePosition(position.getJulianDay());
    epoch.setMagnitude(0);
    epoch.radius = 696000000;
    
    bodyModel = new EclipseBody(polynomials[0].getEpoch(), polynomials[11], polynomials[12], polynomials[13]);
    bodyModel.updatePosition(position.getJulianDay());
    // The height depends only on whether label contains "M".
    if(label.contains("M"))
      bodyModel.setHeight(2439700d);
    else
      bodyModel.setHeight(6051900d);
  }
}
