package eclipse;

import astro.Angle;
import astro.CelestialBody;
import astro.Position;
import ephemeris.BodyEphemeris;
import ephemeris.EclipseBody;
import ephemeris.HorizonTrack;
import utils.AstroTypes;
import utils.JulianDate;

public class SatelliteTrack extends Pass {
  
  public EclipseBody bodyModel;
  public HorizonTrack centreSolver = null;
  
  public SatelliteTrack(JulianDate startDate, JulianDate endDate, String code, double caratSize, double caratDiameter, double referenceLongitude,
      double spacing, String name) {
    // Five records, each filled below before initialize() runs.
    records = new EphemerisRecord[5];
    
    this.startDate = startDate;
    this.endDate = endDate;
    this.code = code;
    this.scale = caratSize;
    this.offset = caratDiameter;
    this.referenceLongitude = referenceLongitude;
    this.spacing = spacing;
    
    for(int i = 0; i < 5; i++)
      records[i] = new EphemerisRecord();
    
    this.name = name;
    
    // Kept last so it sees every field assigned above.
    initialize();
  }
  
  @Override
  public void setObserver(Position p, double o, double l) throws Exception {
    observer = p;
    observerLatitude = o;
    observerLongitude = l;
    
    // Sun and body positions are computed for startDate only, whatever the later time.
    Angle[] sunLoc = almanac.position.computeRiseSet(startDate.getJulianDay(), p, false);
    almanac.auxPosition = new CelestialBody(sunLoc[0].radians, sunLoc[1].radians);
    
    Angle[] bodyLoc = bodyModel.currentPosition.getCoordinatesArray(startDate.getJulianDay(), p, false);
    bodyModel.referencePosition = new CelestialBody(bodyLoc[0].radians, bodyLoc[1].radians);
  }
  
  @Override
  public void initSolver() throws Exception {
    // building is false only while HorizonTrack is being constructed.
    building = false;
    centreSolver = new HorizonTrack(this, false, AstroTypes.Alignment.CENTRE);
    building = true;
  }
  
  @Override
  public void initModels() {
    // Polynomials 8–10 feed the almanac and 11–13 the body model. Both take their epoch from
    // polynomial 0.
    almanac = new BodyEphemeris(polynomials[0].getEpoch(), polynomials[8], polynomials[9], polynomials[10]);
    almanac.updatePosition(startDate.getJulianDay());
    almanac.setMagnitude(0);
    
    bodyModel = new EclipseBody(polynomials[0].getEpoch(), polynomials[11], polynomials[12], polynomials[13]);
    bodyModel.updatePosition(startDate.getJulianDay());
    // The height depends only on whether code contains "M".
    if(code.contains("M"))
      bodyModel.setHeight(2439700d);
    else
      bodyModel.setHeight(6051900d);
  }
}
