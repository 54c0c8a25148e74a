/*
 * Holds a closed range of longitude with its event kind; contains includes both ends and is false
 * for every value when start exceeds end.
 */
package ephemeris;

import utils.AstroTypes;

public class Interval {
    public final double start;
    public final double end;
    public final AstroTypes.RiseSetPhaseExtremes kind;

    public Interval(double start, double end, AstroTypes.RiseSetPhaseExtremes kind) {
        this.start = start;
        this.end = end;
        this.kind = kind;
    }

    public boolean contains(double value) {
        return value >= start && value <= end;
    }
}
