package utils;

import astro.Position;
import ephemeris.CelestialBody;
import roots.RootFinder;

/** Visibilitat d'un cos des d'una posició entre dos instants. */
public class EclipseEvent {
   /**
    * The times stay 0 in the cases that find no root for them.
    */
   public double firstTime;
   public double secondTime;
   public AstroTypes.Visibility contact;

   public EclipseEvent() {
      this.contact = AstroTypes.Visibility.IGNORAR;
   }

   public EclipseEvent(Position pos, double jd1, double jd2, CelestialBody planet) throws Exception {
      AltitudeFunction altitude = new AltitudeFunction(pos, planet);
      // A bracket row starting at 0 is read as no root found. Secant tolerance 1e-8 days is under a
      // millisecond.
      double[][] bracket = RootFinder.findBrackets(altitude, jd1, jd2, 15, 2);
      if (bracket[0][0] == 0 && bracket[1][0] == 0) {
         // Cap arrel: visible o invisible tota l'estona, segons l'altitud al punt mig.
         double altitud = planet.getCoordinates((jd1+jd2)/2,pos).computeRiseSet((jd1+jd2)/2,pos, false)[1].degrees;
         if (altitud > 0.0) {
            this.contact = AstroTypes.Visibility.VISIBLE;
         } else {
            this.contact = AstroTypes.Visibility.INVISIBLE;
         }
      } else if (bracket[1][0] == 0) {
         // Una sola arrel: la visibilitat comença o acaba.
         double altitud = planet.getCoordinates((bracket[0][0]),pos).computeRiseSet((bracket[0][0]),pos, false)[1].degrees;
         this.firstTime = RootFinder.secant(altitude, bracket[0][0], bracket[0][1], 0.0000000100000000);
         // Above the horizon at the bracket start means the crossing is a setting.
         if (altitud > 0.0) {
            this.contact = AstroTypes.Visibility.ACABA;
         } else {
            this.contact = AstroTypes.Visibility.COMENCA;
         }
      } else {
         this.firstTime = RootFinder.secant(altitude, bracket[0][0], bracket[0][1], 0.0000000100000000);
         this.secondTime = RootFinder.secant(altitude, bracket[1][0], bracket[1][1], 0.0000000100000000);
         // Altitude between the two roots tells which side of them the body is up.
         double altitud = planet.getCoordinates((this.firstTime+this.secondTime)/2.0,pos).computeRiseSet((this.firstTime+this.secondTime)/2.0,pos, false)[1].degrees;
         if (altitud > 0.0) {
            this.contact = AstroTypes.Visibility.VISIBLE_MIG;
         } else {
            this.contact = AstroTypes.Visibility.VISIBLE_EXTREMS;
         }
      }
   }
}
