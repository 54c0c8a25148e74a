/*
 * Stores four Angle values, a mode byte, and a sentinel Julian date. sample and evaluate each
 * derive a new date from the current sentinel through Angles helpers: sample shifts it by an
 * offset, and evaluate converts it to universal time. Replacing the sentinel with setSentinel
 * changes what both methods return.
 */
package eclipse;

import astro.Angle;
import utils.Angles;
import utils.JulianDate;

public class EphemerisRecord {
      
  private Angle primaryPoly;
  private Angle secondaryPoly;
  private Angle tertiaryPoly;
  private Angle quaternaryPoly;
  /**
   * The sentinel starts at 9999999.0, so sample and evaluate work from that value until
   * setSentinel replaces it.
   */
  private JulianDate sentinel = new JulianDate(9999999.0);
  private byte mode;
  
  public byte getMode() { return mode; }
  public Angle getPrimaryPoly() { return primaryPoly; }
  public Angle getQuaternaryPoly() { return quaternaryPoly; }        
  public Angle getSecondaryPoly() { return secondaryPoly; }
  public Angle getTertiaryPoly() { return tertiaryPoly; }
  
  // Applies the given offset to the sentinel date
  public JulianDate sample(double offset) {
    return Angles.offsetDate(getSentinel(), offset);
    
  }
    
  public JulianDate getSentinel() { return sentinel; }  
  
  /**
   * Declares Exception, so callers must handle whatever toUniversalTime raises.
   */
  public JulianDate evaluate() throws Exception {
    return Angles.toUniversalTime(getSentinel());
  }
  
  public void setPrimaryPoly(Angle set) { primaryPoly = set; }
  public void setQuaternaryPoly(Angle set) { quaternaryPoly = set; }
  public void setSecondaryPoly(Angle set) { secondaryPoly = set; }  
  public void setTertiaryPoly(Angle set) { tertiaryPoly = set; }
  public void setMode(byte set) { mode = set; }
  public void setSentinel(JulianDate set) { sentinel = set; }
  

}
