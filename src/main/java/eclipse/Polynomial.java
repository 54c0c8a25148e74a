package eclipse;

public class Polynomial {
  private double baseValue;
  private double epoch;
  private double [] coefficients = new double[5];

  public void setBaseValue(double set) { baseValue = set; }
  public void setEpoch(double set) { epoch = set; }
  public void setCoefficients(double [] set) { coefficients = set; }

  public double getBaseValue() { return baseValue; }
  public double getEpoch() { return epoch; }

  // Cubic polynomial in the hours elapsed since the epoch
  public double evaluate(double jd) {
    double result = 0;
    // jd is in days, so 0.5 days past the epoch gives hours = 12.
    double hours = (jd - epoch)*24;
    // Reads indices 0 to 3 only, so any array set here needs at least four entries.
    for (int i=0; i<4; ++i)
      result += coefficients[i]*Math.pow(hours, i);
    return result;
  }


  // First derivative of the cubic polynomial with respect to hours
  public double derivative(double jd) {
    double result = 0;
    double hours = (jd - epoch)*24;
    for (int i=1; i<4; ++i)
      result += i*coefficients[i]*Math.pow(hours, i-1);
    return result;
  }
  
  
}
