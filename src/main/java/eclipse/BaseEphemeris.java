/*
 * Holds one body's ephemeris data: identifying codes, state arrays, records, and fourteen
 * polynomial slots that are evaluated at a Julian date. Slots 0 to 7 feed the derived quantities.
 * The radius factor and latitude both use polynomial 2 as an angle in degrees. Each velocity
 * component mixes values and per-hour derivatives of these polynomials, with a selector choosing
 * between the pairs 3/6 and 4/7. initPolynomials must run before setPolynomial or any evaluation,
 * because every slot starts out null.
 */
package eclipse;

import ephemeris.BodyEphemeris;
import utils.EclipseEvent;
import utils.GeoConstants;
import utils.JulianDate;

public abstract class BaseEphemeris implements Cloneable {
  public String name;
  public String label;
  public String shortLabel;
  public int planetCode, satelliteCode, frameCode;
  
  public JulianDate position;
  
  public JulianDate velocity;
  public double deltaT;
  public double ascendingNode;
  public double meanMotion, eccentricity;
  
  /**
   * The array length is fixed at 14, but its slots hold null until initPolynomials fills them, and
   * only indices 0 to 7 are read by the evaluation methods.
   */
  public final Polynomial[] polynomials = new Polynomial[14];
  public JulianDate [] positions;
  public JulianDate [] velocities;

  public double radius;

  public EphemerisRecord [] records = null;
  public EclipseEvent [] auxiliaryData = null;
  public BodyEphemeris epoch;
  public BodyEphemeris frame;
  public byte flags;
  public boolean valid = false;
  public final byte[] buffer = new byte[2];
  public boolean dirty = false;
  
  // Maps the leading letters of a code to its model number; the second argument is not used
  public static byte parseCode(String tplcode, String proit) {
    // Later tests overwrite earlier ones, so the last matching prefix wins. For example, "A*M..."
    // first gets 2 from the "A" test and then 7, "A/TS..." gets 3, and "TL..." gets 4. A code that
    // matches no prefix returns 0. A null code throws NullPointerException at the first
    // startsWith.
    int proitModel = 0;
    if (tplcode.startsWith("T")) {
      if (tplcode.endsWith("S")) {
      }        
    }
    if (tplcode.startsWith("A")) {
      proitModel = 2;
      if (tplcode.startsWith("A/TS")) {
        proitModel = 3;
      }
      else 
        proitModel = 2;
    }
    if (tplcode.startsWith("PS")) proitModel = 1;
    if (tplcode.startsWith("TL")) proitModel = 4;
    if (tplcode.startsWith("PL")) proitModel = 5;
    if (tplcode.startsWith("NL")) proitModel = 6;
    if (tplcode.startsWith("A*M")) proitModel = 7; 
    else if (tplcode.startsWith("PM")) proitModel = 7;   
    if (tplcode.startsWith("A*V")) proitModel = 8;  
    else if (tplcode.startsWith("PV")) proitModel = 8;
    if (tplcode.startsWith("NE")) proitModel = 9;
     
    byte pos =  (byte)proitModel;
    return pos;
  }
  
  // Convenience methods to evaluate a polynomial or its derivative
  // @param jd the Julian Date at which to evaluate the polynomial
  public double evaluatePoly0(double jd) {
    // Each of these helpers throws NullPointerException if initPolynomials has not filled the
    // slot.
    return polynomials[0].evaluate(jd);
  }
  
  public double derivativePoly0(double jd) {
    return polynomials[0].derivative(jd);
  }
  public double evaluatePoly1(double jd) {
    return polynomials[1].evaluate(jd);
  }
  public double derivativePoly1(double jd) {
    return polynomials[1].derivative(jd);
  }
  public double evaluatePoly2(double jd) {
    return polynomials[2].evaluate(jd);
  }
  public double derivativePoly2(double jd) {
    return polynomials[2].derivative(jd);
  }
  public double evaluatePoly3(double jd) {
    return polynomials[3].evaluate(jd);
  }
  public double derivativePoly3(double jd) {
    return polynomials[3].derivative(jd);
  }
  public double evaluatePoly4(double jd) {
    return polynomials[4].evaluate(jd);
  }
  public double derivativePoly4(double jd) {
    return polynomials[4].derivative(jd);
  }
  public double evaluatePoly5(double jd) {
    return polynomials[5].evaluate(jd);
  }
  public double derivativePoly5(double jd) {
    return polynomials[5].derivative(jd);
  }
  public double evaluatePoly6(double jd) {
    return polynomials[6].evaluate(jd);
  }
  public double evaluatePoly7(double jd) {
    return polynomials[7].evaluate(jd);
  }
   
  
  public double computeRadiusFactor(double jd) {
    // polynomials must be initialized before this is called
    double ans;
    // Computes sqrt(1 - e² cos²φ), where φ is polynomial 2 in degrees. At φ = 90° the cosine is 0,
    // so the factor is exactly 1. At φ = 0° it falls to sqrt(1 - e²).
    ans = Math.sqrt(1-(GeoConstants.ECCENTRICITY
                       * GeoConstants.ECCENTRICITY 
                       * Math.cos(Math.toRadians(evaluatePoly2(jd)))  
                       * Math.cos(Math.toRadians(evaluatePoly2(jd)))));                        
    return ans;
  }
  
  // pos == 0 uses polynomials 3 and 6, otherwise polynomials 4 and 7
  public double computeVelocityX(double jd, byte pos) {
    double ans;
    // Any nonzero pos takes the second branch, so only 0 selects polynomials 3 and 6.
    if (pos == 0 ) {
      // The derivatives are per hour of the polynomial's argument. Rates of polynomials 2 and 5
      // are converted from degrees to radians before being multiplied by the other values.
      ans = (-(derivativePoly3(jd)) 
               - (Math.toRadians(derivativePoly5(jd))
                      * evaluatePoly0(jd) 
                      * Math.cos(Math.toRadians(evaluatePoly2(jd))) 
                      * evaluatePoly6(jd)))
            + (evaluatePoly1(jd) * Math.toRadians(derivativePoly2(jd))) * evaluatePoly6(jd);
    } else {
      ans = (-(derivativePoly4(jd)) 
               - (Math.toRadians(derivativePoly5(jd))
                      * evaluatePoly0(jd) 
                      * Math.cos(Math.toRadians(evaluatePoly2(jd))) 
                      * evaluatePoly7(jd)))
            + (evaluatePoly1(jd) * Math.toRadians(derivativePoly2(jd))) * evaluatePoly7(jd);
    }
    
    return ans;
  }
  
  
  
  public double computeVelocityY(double jd, byte pos) {
    double ans;
    if (pos == 0 ) {
      ans = (-(derivativePoly1(jd)) 
               + (Math.toRadians(derivativePoly5(jd))
                      * evaluatePoly0(jd) 
                      * Math.sin(Math.toRadians(evaluatePoly2(jd)))));
      // The first term is added before this one; the order does not change the sum, it only splits
      // the expression.
      ans = ans + (evaluatePoly3(jd) 
                   * Math.toRadians(derivativePoly2(jd)) 
                   * evaluatePoly6(jd));
    } else {
      ans = (-(derivativePoly1(jd)) 
               + (Math.toRadians(derivativePoly5(jd))
                      * evaluatePoly0(jd) 
                      * Math.sin(Math.toRadians(evaluatePoly2(jd)))));
      ans = ans + (evaluatePoly4(jd) 
                   * Math.toRadians(derivativePoly2(jd)) 
                   * evaluatePoly7(jd));
    }
    return ans;
  }
 
  public double computeVelocityZ(double jd, byte pos) {
    double ans;
    if (pos == 0 ) {
      // Unlike the X and Y components, the derivative of polynomial 0 enters with a positive sign
      // here.
      ans = (derivativePoly0(jd) 
             + (Math.toRadians(derivativePoly5(jd))   
               * evaluatePoly1(jd) 
               * Math.sin(Math.toRadians(evaluatePoly2(jd)))));
      ans = ans + ((evaluatePoly3(jd) 
                    * Math.toRadians(derivativePoly5(jd)) 
                    * Math.cos(Math.toRadians(evaluatePoly2(jd)))  
                    * evaluatePoly6(jd)));
    } else {
      ans = (derivativePoly0(jd) 
             + (Math.toRadians(derivativePoly5(jd))   
               * evaluatePoly1(jd) 
               * Math.sin(Math.toRadians(evaluatePoly2(jd)))));
      ans = ans + ((evaluatePoly4(jd) 
                    * Math.toRadians(derivativePoly5(jd)) 
                    * Math.cos(Math.toRadians(evaluatePoly2(jd)))  
                    * evaluatePoly7(jd)));
    }
    return ans;
  }
      
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Object.clone copies fields one by one, so the clone shares the polynomials, state arrays,
    // records and buffer with the original.
    return super.clone();
  }
  
  public double getEccentricity() { return eccentricity; }
  
  public double getMeanMotion() { return meanMotion; }
  
  // Result is in radians
  public double toGeocentricLatitude(double jd) {    
    // Computes atan2(sin φ, sqrt(1 - e²) cos φ) with φ taken from polynomial 2 in degrees. φ = 0
    // gives 0, and φ = 90° gives π/2.
    double grad = Math.atan2(Math.sin(Math.toRadians(evaluatePoly2(jd))), 
                              Math.sqrt(1-(GeoConstants.ECCENTRICITY
                                    * GeoConstants.ECCENTRICITY)) 
                                   * Math.cos(Math.toRadians(evaluatePoly2(jd))));
    return grad;
  }
  
  public void initPolynomials() {
    // Replaces every slot with a fresh Polynomial, so calling this again discards coefficients
    // that were set earlier.
    for (int i = 0; i != polynomials.length; ++i)
      polynomials[i] = new Polynomial();
  }
    
  public void setPolynomial(int num, double [] coeffs, double offset, double baseJD) {
    // The coefficient array is kept as passed and must have at least four entries, since
    // evaluation reads indices 0 to 3. Hours are counted from offset; baseJD is stored as the base
    // value, which evaluate and derivative do not read.
    polynomials[num].setCoefficients(coeffs);
    polynomials[num].setEpoch(offset);
    polynomials[num].setBaseValue(baseJD);
  }
  
  public void setState(JulianDate [] p, JulianDate [] v) {
    // Both arrays are stored as given, and the getters return these same arrays.
    positions = p;
    velocities = v;
  }
  
  public JulianDate [] getPositions() { return positions; }
  public JulianDate [] getVelocities() { return velocities; } 
  
  
}
