/*
 * Works out an eclipse's local circumstances from polynomial models and contact times held in
 * inherited fields. positions[0] and positions[1] bound the event, velocities[0] to velocities[3]
 * are nested inside them, and position is the middle time that contactTime and maxTime start from.
 * initModels must run before anything else: it builds the epoch and frame models at position and
 * then, through initFlags, tests every contact at both poles. For an observer, checkVisibility
 * settles shortLabel from the second computeRiseSet coordinate at a few contacts, or falls back to
 * computePhase. computePhase splits the seven times into up to six EclipseEvent intervals, derives
 * the label from their visibility and fills the seven records.
 */
package eclipse;

import astro.Angle;
import astro.CelestialBody;
import astro.Position;
import ephemeris.BodyEphemeris;
import ephemeris.Landmark;
import ephemeris.VisibilityBoundary;
import solver.RootFinder;
import solver.TargetPosition;
import utils.AstroTypes.Alignment;
import utils.AstroTypes.Visibility;
import utils.EclipseEvent;
import utils.GeoConstants;
import utils.JulianDate;

public class EclipseCalculator extends BaseEphemeris {
   private final double yValue;
   private final double zValue;
   private final double aValue;
   /**
    * contactTime and maxTime start at position in computePhase and move to an interval endpoint
    * when the visible part is cut; every assignment in this class gives both the same value.
    */
   public double contactTime;
   public double maxTime;
   /**
    * Built by initCentre; null until that call succeeds.
    */
   public VisibilityBoundary centre;
   /**
    * 0 when the first candidate time won the penumbralMagnitude comparison in computePhase, 1 when
    * the second won; the VISIBLE_MIG branch leaves it unchanged.
    */
   public int contactIndex;
   /**
    * Index 0 is the last interval whose contact is ACABA; index 1 is the last COMENCA interval
    * seen after an ACABA. Both are meaningful only when computePhase finds a restart.
    */
   private final int[] flagIndices = new int[2];
   /**
    * One entry for each of positions[0] and positions[1]: true when the second coordinate has
    * opposite signs at the North and South Poles.
    */
   public final boolean[] hasFirstLimit = new boolean[2];
   /**
    * The same test for velocities[0] to velocities[3]; an entry stays false when its time is not
    * below 9999999.0, because initFlags skips it.
    */
   public final boolean[] hasSecondLimit = new boolean[4];

   /**
    * Arguments are stored by position, not by name: inclination goes to meanMotion, ascEpoch to
    * deltaT, hValue to ascendingNode. Keep call sites in this order.
    */
   public EclipseCalculator(JulianDate positionDate, JulianDate velocityDate, String labelA, int pA, int pB, int mode,
                            double yIndex, double eccentricity, double inclination, double ascEpoch, double hValue, double zIndex,
                            double aAxis, String labelB) {
      // Seven slots, matching the indices 0 to 6 that drawContact and computePhase write.
      this.records = new EphemerisRecord[7];
      this.position = positionDate;
      this.velocity = velocityDate;
      this.label = labelA;
      this.planetCode = pA;
      this.satelliteCode = pB;
      this.frameCode = mode;
      this.eccentricity = eccentricity;
      this.yValue = yIndex;
      this.meanMotion = inclination;
      this.deltaT = ascEpoch;
      this.ascendingNode = hValue;
      this.zValue = zIndex;
      this.aValue = aAxis;

      // Each slot needs a record before drawContact calls its setters, or those calls would throw
      // NullPointerException.
      for (int v = 0; v < 7; ++v) {
         this.records[v] = new EphemerisRecord();
      }

      this.name = labelB;
      // Called last, once every field above has been assigned.
      this.initPolynomials();
   }

   /**
    * Fills one of the seven record slots (0 to 6) with horizontal coordinates at the given time.
    * The other two polynomials are zeroed. A time of 0.0 resets a slot.
    */
   private void drawContact(byte index, double julianDay, Position observer, byte mode) throws Exception {
      // The sentinel takes the given day even when it is 0.0, so a reset slot still carries a
      // date.
      this.records[index].setSentinel(new JulianDate(julianDay));
      // Only the first two angles of the computeRiseSet result are stored, as the primary and
      // secondary polynomials.
      Angle[] coordinates = this.frame.getCoordinates(julianDay, observer).computeRiseSet(julianDay, observer, false);
      this.records[index].setPrimaryPoly(coordinates[0]);
      this.records[index].setSecondaryPoly(coordinates[1]);
      this.records[index].setTertiaryPoly(new Angle(0.0D));
      this.records[index].setQuaternaryPoly(new Angle(0.0D));
      this.records[index].setMode(mode);
   }

   /**
    * Both searches use a TargetPosition for the same target (longitude and latitude in radians, as
    * getBounds passes them) with a tolerance of 1e-7 day. The first runs from velocities[0] up to
    * position and the second from position to velocities[3], giving an entry and an exit time. If
    * either search returns NaN the whole result is null, so callers must check for null before
    * indexing.
    */
   private JulianDate[] findBounds(double bound1, double bound2) {
      RootFinder finder = new TargetPosition(this, bound1, bound2);
      double start = finder.findRoot(this.velocities[0].getJulianDay(), this.position.getJulianDay(), 1.0E-7D);
      double end = finder.findRoot(this.position.getJulianDay(), this.velocities[3].getJulianDay(), 1.0E-7D);
      return Double.isNaN(start) || Double.isNaN(end) ? null : new JulianDate[]{new JulianDate(start), new JulianDate(end)};
   }

   /**
    * Called only from initModels, after frame exists, because every step reads frame coordinates
    * at the two pole positions.
    */
   private void initFlags() throws Exception {
      int[] phases = new int[7];
      Angle[] north = this.frame.getCoordinatesArray(this.position.getJulianDay(), GeoConstants.NORTH_POLE, false);
      Angle[] south = this.frame.getCoordinatesArray(this.position.getJulianDay(), GeoConstants.SOUTH_POLE, false);
      phases[0] = (north[1].degrees * south[1].degrees < 0.0D) ? 0 : 1;
      north = this.frame.getCoordinatesArray(this.positions[0].getJulianDay(), GeoConstants.NORTH_POLE, false);
      south = this.frame.getCoordinatesArray(this.positions[0].getJulianDay(), GeoConstants.SOUTH_POLE, false);
      // A negative product means the two poles see the second coordinate on opposite sides of
      // zero; a zero value at either pole gives false.
      this.hasFirstLimit[0] = north[1].degrees * south[1].degrees < 0.0D;
      north = this.frame.getCoordinatesArray(this.positions[1].getJulianDay(), GeoConstants.NORTH_POLE, false);
      south = this.frame.getCoordinatesArray(this.positions[1].getJulianDay(), GeoConstants.SOUTH_POLE, false);
      this.hasFirstLimit[1] = north[1].degrees * south[1].degrees < 0.0D;
      // Times not below 9999999.0 are skipped and leave their hasSecondLimit entry false.
      if (this.velocities[0].getJulianDay() < 9999999.0D) {
         north = this.frame.getCoordinatesArray(this.velocities[0].getJulianDay(), GeoConstants.NORTH_POLE, false);
         south = this.frame.getCoordinatesArray(this.velocities[0].getJulianDay(), GeoConstants.SOUTH_POLE, false);
         this.hasSecondLimit[0] = north[1].degrees * south[1].degrees < 0.0D;
      }

      if (this.velocities[1].getJulianDay() < 9999999.0D) {
         north = this.frame.getCoordinatesArray(this.velocities[1].getJulianDay(), GeoConstants.NORTH_POLE, false);
         south = this.frame.getCoordinatesArray(this.velocities[1].getJulianDay(), GeoConstants.SOUTH_POLE, false);
         this.hasSecondLimit[1] = north[1].degrees * south[1].degrees < 0.0D;
      }

      if (this.velocities[2].getJulianDay() < 9999999.0D) {
         north = this.frame.getCoordinatesArray(this.velocities[2].getJulianDay(), GeoConstants.NORTH_POLE, false);
         south = this.frame.getCoordinatesArray(this.velocities[2].getJulianDay(), GeoConstants.SOUTH_POLE, false);
         this.hasSecondLimit[2] = north[1].degrees * south[1].degrees < 0.0D;
      }

      if (this.velocities[3].getJulianDay() < 9999999.0D) {
         north = this.frame.getCoordinatesArray(this.velocities[3].getJulianDay(), GeoConstants.NORTH_POLE, false);
         south = this.frame.getCoordinatesArray(this.velocities[3].getJulianDay(), GeoConstants.SOUTH_POLE, false);
         this.hasSecondLimit[3] = north[1].degrees * south[1].degrees < 0.0D;
      }

      // Each call may rerun computePhase with labelOnly set, which rebuilds records and
      // auxiliaryData. The boolean results are not kept, so shortLabel ends as the South Pole call
      // leaves it.
      this.checkVisibility(GeoConstants.NORTH_POLE);
      this.checkVisibility(GeoConstants.SOUTH_POLE);
   }

   /**
    * Returns how deep julianDay lies in the nested windows. It is 0 outside
    * positions[0]..positions[1], 1 inside that window, 2 when it is also inside
    * velocities[0]..velocities[3], and 3 when it is also inside velocities[1]..velocities[2]. The
    * label caps the result: NL at 1, PL at 2, TL at 3, and any other label gives 0. The bounds are
    * strict, so a time equal to a contact counts as outside it. For example, a time between
    * velocities[1] and velocities[2] gives 3 under TL and 2 under PL.
    */
   public int phaseIndex(double julianDay, String phaseLabel) {
      byte kind = -1;
      // hash codes of "NL", "PL" and "TL"
      switch (phaseLabel.hashCode()) {
         case 2494:
            if (phaseLabel.equals("NL")) {
               kind = 0;
            }
            break;
         case 2556:
            if (phaseLabel.equals("PL")) {
               kind = 1;
            }
            break;
         case 2680:
            if (phaseLabel.equals("TL")) {
               kind = 2;
            }
      }

      switch (kind) {
         case 0:
            return julianDay > this.positions[0].getJulianDay() && julianDay < this.positions[1].getJulianDay() ? 1 : 0;
         case 1:
            return julianDay > this.positions[0].getJulianDay() && julianDay < this.positions[1].getJulianDay() ? (julianDay > this.velocities[0].getJulianDay() && julianDay < this.velocities[3].getJulianDay() ? 2 : 1) : 0;
         case 2:
            return julianDay > this.positions[0].getJulianDay() && julianDay < this.positions[1].getJulianDay() ? (julianDay > this.velocities[0].getJulianDay() && julianDay < this.velocities[3].getJulianDay() ? (julianDay > this.velocities[1].getJulianDay() && julianDay < this.velocities[2].getJulianDay() ? 3 : 2) : 1) : 0;
         default:
            return 0;
      }
   }

   public void computePhase(Position observer, boolean update, boolean labelOnly) throws Exception {
      for(int i = 0; i < 7; ++i) {
         this.records[i] = new EphemerisRecord();
      }

      this.shortLabel = this.label;
      // Index 3 is position. Going outward, indices 2 and 4 hold velocities[1] and velocities[2],
      // indices 1 and 5 hold velocities[0] and velocities[3], and indices 0 and 6 hold the two
      // positions. Interval i of auxiliaryData always spans times[i] to times[i+1] or a merge of
      // such spans.
      double[] times = new double[]{this.getPositions()[0].getJulianDay(), this.getVelocities()[0].getJulianDay(), this.getVelocities()[1].getJulianDay(), this.position.getJulianDay(), this.getVelocities()[2].getJulianDay(), this.getVelocities()[3].getJulianDay(), this.getPositions()[1].getJulianDay()};
      this.contactTime = times[3];
      this.maxTime = times[3];
      // Every slot first gets a default event so that slots the PL and NL branches do not rebuild
      // are never null in the loops below.
      this.auxiliaryData = new EclipseEvent[6];

      for(int i = 0; i < this.auxiliaryData.length; ++i) {
         this.auxiliaryData[i] = new EclipseEvent();
      }

      // This mapping runs the reverse way to phaseIndex and checkVisibility: here TL is 0, PL is 1
      // and NL is 2.
      byte kind = -1;
      // hash codes of "NL", "PL" and "TL"
      switch (this.label.hashCode()) {
         case 2494:
            if (this.label.equals("NL")) {
               kind = 2;
            }
            break;
         case 2556:
            if (this.label.equals("PL")) {
               kind = 1;
            }
            break;
         case 2680:
            if (this.label.equals("TL")) {
               kind = 0;
            }
      }

      switch (kind) {
         case 0:
            // TL uses all six gaps between consecutive times.
            for(int i = 0; i < 6; ++i) {
               this.auxiliaryData[i] = new EclipseEvent(observer, times[i], times[i + 1], this.frame);
            }

            // The label is the deepest phase with some visible interval. It is NE if all six
            // intervals are INVISIBLE or IGNORAR, NL if only intervals 1 to 4 are, PL if only
            // intervals 2 and 3 are, and TL otherwise. For example, intervals 0 and 5 visible with
            // the rest hidden gives NL.
            if ((this.auxiliaryData[0].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[0].contact.equals(Visibility.IGNORAR)) && (this.auxiliaryData[1].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[1].contact.equals(Visibility.IGNORAR)) && (this.auxiliaryData[2].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[2].contact.equals(Visibility.IGNORAR)) && (this.auxiliaryData[3].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[3].contact.equals(Visibility.IGNORAR)) && (this.auxiliaryData[4].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[4].contact.equals(Visibility.IGNORAR)) && (this.auxiliaryData[5].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[5].contact.equals(Visibility.IGNORAR))) {
               this.shortLabel = "NE";
            } else if ((this.auxiliaryData[1].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[1].contact.equals(Visibility.IGNORAR)) && (this.auxiliaryData[2].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[2].contact.equals(Visibility.IGNORAR)) && (this.auxiliaryData[3].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[3].contact.equals(Visibility.IGNORAR)) && (this.auxiliaryData[4].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[4].contact.equals(Visibility.IGNORAR))) {
               this.shortLabel = "NL";
            } else if ((this.auxiliaryData[2].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[2].contact.equals(Visibility.IGNORAR)) && (this.auxiliaryData[3].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[3].contact.equals(Visibility.IGNORAR))) {
               this.shortLabel = "PL";
            } else {
               this.shortLabel = "TL";
            }
            break;
         case 1:
            // PL merges times[1]..times[3] into slot 2 and times[3]..times[5] into slot 4, so
            // slots 1 and 3 keep their default events.
            this.auxiliaryData[0] = new EclipseEvent(observer, times[0], times[1], this.frame);
            this.auxiliaryData[2] = new EclipseEvent(observer, times[1], times[3], this.frame);
            this.auxiliaryData[4] = new EclipseEvent(observer, times[3], times[5], this.frame);
            this.auxiliaryData[5] = new EclipseEvent(observer, times[5], times[6], this.frame);
            if ((this.auxiliaryData[0].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[0].contact.equals(Visibility.IGNORAR)) && (this.auxiliaryData[2].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[2].contact.equals(Visibility.IGNORAR)) && (this.auxiliaryData[4].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[4].contact.equals(Visibility.IGNORAR)) && (this.auxiliaryData[5].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[5].contact.equals(Visibility.IGNORAR))) {
               this.shortLabel = "NE";
            } else if ((this.auxiliaryData[2].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[2].contact.equals(Visibility.IGNORAR)) && (this.auxiliaryData[4].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[4].contact.equals(Visibility.IGNORAR))) {
               this.shortLabel = "NL";
            } else {
               this.shortLabel = "PL";
            }
            break;
         case 2:
            // NL keeps only the two halves around times[3]; slot 2 is the same object as slot 0,
            // so the loops below visit that event twice.
            this.auxiliaryData[0] = new EclipseEvent(observer, times[0], times[3], this.frame);
            this.auxiliaryData[5] = new EclipseEvent(observer, times[3], times[6], this.frame);
            this.auxiliaryData[2] = this.auxiliaryData[0];
            if ((this.auxiliaryData[0].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[0].contact.equals(Visibility.IGNORAR)) && (this.auxiliaryData[5].contact.equals(Visibility.INVISIBLE) || this.auxiliaryData[5].contact.equals(Visibility.IGNORAR))) {
               this.shortLabel = "NE";
            } else {
               this.shortLabel = "NL";
            }
      }

      // When labelOnly is set, as checkVisibility does, only shortLabel and auxiliaryData change
      // and no record is drawn.
      if (!labelOnly) {
         // Slots 2, 4, 1 and 5 are reset with time 0.0 and mode 3 first, so any slot that no
         // branch below redraws stays cleared.
         this.drawContact((byte)2, 0.0D, observer, (byte)3);
         this.drawContact((byte)4, 0.0D, observer, (byte)3);
         this.drawContact((byte)1, 0.0D, observer, (byte)3);
         this.drawContact((byte)5, 0.0D, observer, (byte)3);
         byte restarted = 0;
         boolean ended = false;
         this.valid = false;

         // look for an eclipse that ends and then begins again within the window
         int i;
         for(i = 0; i < this.auxiliaryData.length; ++i) {
            // COMENCA is tested before ACABA, so a restart needs an ACABA in an earlier interval,
            // not the same one.
            if (this.auxiliaryData[i].contact.equals(Visibility.COMENCA) && ended) {
               restarted = 1;
               this.flagIndices[1] = i;
            }

            if (this.auxiliaryData[i].contact.equals(Visibility.ACABA)) {
               ended = true;
               this.flagIndices[0] = i;
            }
         }

         if (restarted != 0) {
            this.valid = true;
            // Of the two candidates, the one with the larger penumbralMagnitude wins. contactIndex
            // records which one: 0 for the first, 1 for the second.
            if (this.penumbralMagnitude(this.auxiliaryData[this.flagIndices[0]].firstTime) > this.penumbralMagnitude(this.auxiliaryData[this.flagIndices[1]].firstTime)) {
               this.contactTime = this.auxiliaryData[this.flagIndices[0]].firstTime;
               this.maxTime = this.auxiliaryData[this.flagIndices[0]].firstTime;
               this.contactIndex = 0;
            } else {
               this.contactTime = this.auxiliaryData[this.flagIndices[1]].firstTime;
               this.maxTime = this.auxiliaryData[this.flagIndices[1]].firstTime;
               this.contactIndex = 1;
            }
         }

         // Slot i+1 receives the end of interval i, slot 0 the start of the visible part and slot
         // 6 its end. Later intervals overwrite earlier ones in the same slot.
         for(i = 0; i < this.auxiliaryData.length; ++i) {
            switch (this.auxiliaryData[i].contact) {
               // The whole interval is visible. The first interval also draws slot 0 at times[0],
               // since no earlier interval supplies that start.
               case VISIBLE:
                  this.drawContact((byte)(i + 1), times[i + 1], observer, (byte)0);
                  if (i == 0) {
                     this.drawContact((byte)0, times[0], observer, (byte)0);
                  }
                  break;
               case VISIBLE_EXTREMS:
                  this.drawContact((byte)(i + 1), times[i + 1], observer, (byte)0);
                  if (i == 0) {
                     this.drawContact((byte)0, times[0], observer, (byte)0);
                  }

                  // An event that is visible at both extremes marks the result valid and moves
                  // contactTime to whichever of its two times has the larger penumbral magnitude.
                  this.valid = true;
                  if (this.penumbralMagnitude(this.auxiliaryData[i].firstTime) > this.penumbralMagnitude(this.auxiliaryData[i].secondTime)) {
                     this.contactTime = this.auxiliaryData[i].firstTime;
                     this.maxTime = this.auxiliaryData[i].firstTime;
                     this.contactIndex = 0;
                  } else {
                     this.contactTime = this.auxiliaryData[i].secondTime;
                     this.maxTime = this.auxiliaryData[i].secondTime;
                     this.contactIndex = 1;
                  }
                  break;
               // Intervals 0 to 2 end at or before times[3] in every branch, and 3 to 5 start at
               // or after it. That is why the slot 0 and slot 6 modes are 1 and 5 before the
               // middle time and 4 and 2 after it. Slot 6 has no i+1 draw when i is 5.
               case VISIBLE_MIG:
                  if (i < 5) {
                     this.drawContact((byte)(i + 1), times[i + 1], observer, (byte)3);
                  }

                  if (i < 3) {
                     this.drawContact((byte)0, this.auxiliaryData[i].firstTime, observer, (byte)1);
                     this.drawContact((byte)6, this.auxiliaryData[i].secondTime, observer, (byte)5);
                  } else {
                     this.drawContact((byte)0, this.auxiliaryData[i].firstTime, observer, (byte)4);
                     this.drawContact((byte)6, this.auxiliaryData[i].secondTime, observer, (byte)2);
                  }

                  if (this.penumbralMagnitude(this.auxiliaryData[i].firstTime) > this.penumbralMagnitude(this.auxiliaryData[i].secondTime)) {
                     this.contactTime = this.auxiliaryData[i].firstTime;
                     this.maxTime = this.auxiliaryData[i].firstTime;
                  } else {
                     this.contactTime = this.auxiliaryData[i].secondTime;
                     this.maxTime = this.auxiliaryData[i].secondTime;
                  }
                  break;
               // The visible part begins inside this interval: slot 0 takes the event's firstTime
               // and slot i+1 the interval end with mode 0.
               case COMENCA:
                  if (i < 3) {
                     this.drawContact((byte)0, this.auxiliaryData[i].firstTime, observer, (byte)1);
                  } else {
                     this.drawContact((byte)0, this.auxiliaryData[i].firstTime, observer, (byte)4);
                  }

                  this.drawContact((byte)(i + 1), times[i + 1], observer, (byte)0);
                  break;
               // Mode 7 marks hidden interval ends only when a restart was found and this is not
               // the first interval; otherwise mode 3 is used. IGNORAR and any other contact value
               // fall through without drawing.
               case INVISIBLE:
                  if (i < 5) {
                     if (restarted != 0 && i != 0) {
                        this.drawContact((byte)(i + 1), times[i + 1], observer, (byte)7);
                     } else {
                        this.drawContact((byte)(i + 1), times[i + 1], observer, (byte)3);
                     }
                  }
                  break;
               // The visible part ends inside this interval at firstTime, which goes to slot 6.
               // Slot 0 is drawn at the interval start only for the first interval.
               case ACABA:
                  if (i == 0) {
                     this.drawContact((byte)i, times[i], observer, (byte)0);
                  }

                  if (i < 5) {
                     if (restarted != 0) {
                        this.drawContact((byte)(i + 1), times[i + 1], observer, (byte)7);
                     } else {
                        this.drawContact((byte)(i + 1), times[i + 1], observer, (byte)3);
                     }
                  }

                  if (i < 3) {
                     this.drawContact((byte)6, this.auxiliaryData[i].firstTime, observer, (byte)5);
                  } else {
                     this.drawContact((byte)6, this.auxiliaryData[i].firstTime, observer, (byte)2);
                  }
            }
         }

         // A valid result replaces slots 0 and 6 with the outer times, times[0] and times[6],
         // overriding any endpoint drawn in the loop.
         if (this.valid) {
            this.drawContact((byte)0, times[0], observer, (byte)0);
            this.drawContact((byte)6, times[6], observer, (byte)0);
         }

         // These tests read the original label, not shortLabel. PL has no separate
         // velocities[0]..velocities[1] or velocities[2]..velocities[3] intervals, so slots 2 and
         // 4 are cleared again.
         if (this.label.equals("PL")) {
            this.drawContact((byte)2, 0.0D, observer, (byte)3);
            this.drawContact((byte)4, 0.0D, observer, (byte)3);
         }

         // NL keeps only slots 0, 3 and 6.
         if (this.label.equals("NL")) {
            this.drawContact((byte)1, 0.0D, observer, (byte)3);
            this.drawContact((byte)2, 0.0D, observer, (byte)3);
            this.drawContact((byte)4, 0.0D, observer, (byte)3);
            this.drawContact((byte)5, 0.0D, observer, (byte)3);
         }
      }

   }

   /**
    * Returns true when the observer sees any part of the event, and sets shortLabel to the phase
    * that is visible. Coordinates are computed with frame's model at the observer. A second
    * coordinate that is NaN fails every >= 0 test, so it counts as below. The label switch here
    * uses the same order as phaseIndex: NL 0, PL 1, TL 2.
    */
   public boolean checkVisibility(Position observer) throws Exception {
      // If the coordinate at position is at or above zero, the checks are skipped and the full
      // label stands (the return at the end).
      if (!(this.frame.getCoordinates(this.position.getJulianDay(), observer).computeRiseSet(this.position.getJulianDay(), observer, false)[1].degrees >= 0.0D)) {
         byte kind = -1;
         // hash codes of "NL", "PL" and "TL"
         switch (this.label.hashCode()) {
            case 2494:
               if (this.label.equals("NL")) {
                  kind = 0;
               }
               break;
            case 2556:
               if (this.label.equals("PL")) {
                  kind = 1;
               }
               break;
            case 2680:
               if (this.label.equals("TL")) {
                  kind = 2;
               }
         }

         switch (kind) {
            case 0:
               // For NL, both outer contacts below zero send the decision to computePhase. If
               // either is at or above zero, the code falls through to keep NL.
               if (!(this.frame.getCoordinates(this.positions[0].getJulianDay(), observer).computeRiseSet(this.positions[0].getJulianDay(), observer, false)[1].degrees >= 0.0D)
                     && !(this.frame.getCoordinates(this.positions[1].getJulianDay(), observer).computeRiseSet(this.positions[1].getJulianDay(), observer, false)[1].degrees >= 0.0D)) {
                  this.computePhase(observer, false, true);
                  return !this.shortLabel.equals("NE");
               }
               break;
            case 1:
               // For PL, velocities[0] and velocities[3] both below zero rule out PL. A visible
               // outer contact then gives NL; otherwise computePhase decides.
               if (!(this.frame.getCoordinates(this.velocities[0].getJulianDay(), observer).computeRiseSet(this.velocities[0].getJulianDay(), observer, false)[1].degrees >= 0.0D)
                     && !(this.frame.getCoordinates(this.velocities[3].getJulianDay(), observer).computeRiseSet(this.velocities[3].getJulianDay(), observer, false)[1].degrees >= 0.0D)) {
                  if (this.frame.getCoordinates(this.positions[0].getJulianDay(), observer).computeRiseSet(this.positions[0].getJulianDay(), observer, false)[1].degrees >= 0.0D) {
                     this.shortLabel = "NL";
                     return true;
                  }

                  if (this.frame.getCoordinates(this.positions[1].getJulianDay(), observer).computeRiseSet(this.positions[1].getJulianDay(), observer, false)[1].degrees >= 0.0D) {
                     this.shortLabel = "NL";
                     return true;
                  }

                  this.computePhase(observer, false, true);
                  return !this.shortLabel.equals("NE");
               }
               break;
            case 2:
               // For TL, velocities[1] and velocities[2] both below zero rule out TL. The code
               // tries PL through velocities[0] or velocities[3], then NL through the positions,
               // and only then runs computePhase.
               if (!(this.frame.getCoordinates(this.velocities[1].getJulianDay(), observer).computeRiseSet(this.velocities[1].getJulianDay(), observer, false)[1].degrees >= 0.0D)
                     && !(this.frame.getCoordinates(this.velocities[2].getJulianDay(), observer).computeRiseSet(this.velocities[2].getJulianDay(), observer, false)[1].degrees >= 0.0D)) {
                  if (this.frame.getCoordinates(this.velocities[0].getJulianDay(), observer).computeRiseSet(this.velocities[0].getJulianDay(), observer, false)[1].degrees >= 0.0D) {
                     this.shortLabel = "PL";
                     return true;
                  }

                  if (this.frame.getCoordinates(this.velocities[3].getJulianDay(), observer).computeRiseSet(this.velocities[3].getJulianDay(), observer, false)[1].degrees >= 0.0D) {
                     this.shortLabel = "PL";
                     return true;
                  }

                  if (this.frame.getCoordinates(this.positions[0].getJulianDay(), observer).computeRiseSet(this.positions[0].getJulianDay(), observer, false)[1].degrees >= 0.0D) {
                     this.shortLabel = "NL";
                     return true;
                  }

                  if (this.frame.getCoordinates(this.positions[1].getJulianDay(), observer).computeRiseSet(this.positions[1].getJulianDay(), observer, false)[1].degrees >= 0.0D) {
                     this.shortLabel = "NL";
                     return true;
                  }

                  this.computePhase(observer, false, true);
                  return !this.shortLabel.equals("NE");
               }
               break;
            // A label other than NL, PL or TL always goes through computePhase.
            default:
               this.computePhase(observer, false, true);
               return !this.shortLabel.equals("NE");
         }
      }

      // Reached when position is visible or a label's deciding contacts are not all below zero.
      this.shortLabel = this.label;
      return true;
   }

   /**
    * Returns null whenever findBounds does, so callers must check before reading the entry and
    * exit dates.
    */
   public JulianDate[] getBounds(Landmark landmark) {
      return this.findBounds(landmark.position.getLongitude().radians, landmark.position.getLatitude().radians);
   }

   /**
    * dirty stays false if the boundary constructor throws.
    */
   public void initCentre() throws Exception {
      this.dirty = false;
      this.centre = new VisibilityBoundary(this, false, Alignment.CENTRE);
      this.dirty = true;
   }

   public double getSeparation() {
      // The longitude is brought into [0, 2π] by at most one turn; for example, -0.5 becomes
      // 5.7832.
      double longitude = this.frame.position.getLongitude().radians;
      if (longitude > 2.0D * Math.PI) {
         longitude -= 2.0D * Math.PI;
      }

      if (longitude < 0.0D) {
         longitude += 2.0D * Math.PI;
      }

      CelestialBody body = new CelestialBody(longitude, this.frame.position.getLatitude().radians);
      // The comparison point is opposite the epoch position: its longitude is shifted by π and its
      // latitude negated. For example, longitude 4.0 gives 7.1416 - 2π = 0.8584.
      double antipode = this.epoch.position.getLongitude().radians + Math.PI;
      if (antipode > 2.0D * Math.PI) {
         antipode -= 2.0D * Math.PI;
      }

      if (antipode < 0.0D) {
         antipode += 2.0D * Math.PI;
      }

      CelestialBody opposite = new CelestialBody(antipode, -this.epoch.position.getLatitude().radians);
      // Degrees of separation, with the sign of meanMotion, which holds the constructor's
      // inclination argument. A zero meanMotion gives 0. For example, frame at longitude 1.0 and
      // epoch at 4.0, both on latitude 0, give an antipode at 0.8584 and about 8.11 degrees.
      return Math.signum(this.meanMotion) * body.angularDistanceTo(opposite).degrees;
   }

   public double getZ() {
      return this.zValue;
   }

   public double getA() {
      return this.aValue;
   }

   public double getY() {
      return this.yValue;
   }

   public double getEccentricity() {
      return this.eccentricity;
   }

   public int getPlanetCode() {
      return this.planetCode;
   }

   public void initModels() {
      // polynomials[0] supplies the shared epoch. Polynomials 8 to 10 feed epoch and 11 to 13 feed
      // frame.
      this.epoch = new BodyEphemeris(this.polynomials[0].getEpoch(), this.polynomials[8], this.polynomials[9], this.polynomials[10]);
      // Both models are set to position so that initFlags and later queries start from the middle
      // time.
      this.epoch.updatePosition(this.position.getJulianDay());
      this.frame = new BodyEphemeris(this.polynomials[0].getEpoch(), this.polynomials[11], this.polynomials[12], this.polynomials[13]);
      this.frame.updatePosition(this.position.getJulianDay());
      this.frame.setMagnitude(0.0D);
      // The Moon's radius in metres, as CelestialBody.initRadius gives it: the lunar screens take
      // the semidiameter from frame.getHorizontalParallax.
      this.frame.radius = 1737400.0D;
      // The Sun's, for its semidiameter in the global circumstances.
      this.epoch.radius = 696000000.0D;

      // A failure in initFlags is printed and not rethrown. initModels still returns, possibly
      // with only some hasFirstLimit and hasSecondLimit entries set.
      try {
         this.initFlags();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads shortLabel, so the answer reflects the last computePhase or checkVisibility call. For
    * example, a shortLabel of NL keeps the result at 0 or 1.
    */
   public int phaseAt(double julianDay) {
      return this.phaseIndex(julianDay, this.shortLabel);
   }

   /**
    * Umbral magnitude. x and y are taken as radians and converted to arcseconds. The result is
    * (poly4 + s - distance) / (2 s), s the Moon's semidiameter (poly2, arcseconds).
    */
   public double umbralMagnitude(double julianDay) throws Exception {
      double x = this.evaluatePoly0(julianDay);
      double y = this.evaluatePoly1(julianDay);
      double distance = Math.toDegrees(Math.sqrt(x * x + y * y)) * 3600.0D;
      double shadowRadius = this.evaluatePoly4(julianDay);
      // Dividing by 3600 here and multiplying back below leaves poly2 in arcseconds. A zero poly2
      // makes the division yield an infinity or NaN, not an exception.
      double semidiameter = this.evaluatePoly2(julianDay) / 3600.0D;
      // For example, a distance of 1800 arcseconds, poly4 of 2400 and poly2 of 900 give (2400 +
      // 900 - 1800) / 1800 = 0.833.
      return (shadowRadius + semidiameter * 3600.0D - distance) / (semidiameter * 2.0D * 3600.0D);
   }

   /**
    * Penumbral magnitude: same as umbralMagnitude but uses poly3. Larger values are what computePhase prefers when choosing
    * contactTime.
    */
   public double penumbralMagnitude(double julianDay) throws Exception {
      // x and y are the same polynomial values umbralMagnitude reads, so the two results differ
      // only by poly3 against poly4.
      double x = this.evaluatePoly0(julianDay);
      double y = this.evaluatePoly1(julianDay);
      double distance = Math.toDegrees(Math.sqrt(x * x + y * y)) * 3600.0D;
      double shadowRadius = this.evaluatePoly3(julianDay);
      double semidiameter = this.evaluatePoly2(julianDay) / 3600.0D;
      // For example, a distance of 1800 arcseconds, poly3 of 3600 and poly2 of 900 give (3600 +
      // 900 - 1800) / 1800 = 1.5. A value at or below zero means the distance reaches poly3 plus
      // the semidiameter.
      return (shadowRadius + semidiameter * 3600.0D - distance) / (semidiameter * 2.0D * 3600.0D);
   }
}
