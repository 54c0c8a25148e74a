/*
 * Orders double[] rows ascending by element 0 using Double.compare, so NaN sorts last; every row
 * needs at least one element.
 */
package ephemeris;

import java.util.Comparator;

class FirstColumnComparator implements Comparator<double[]> {
    final VisibilityBoundary owner;

    FirstColumnComparator(VisibilityBoundary owner) {
        this.owner = owner;
    }

    @Override
    public int compare(double[] v1, double[] v2) {
        return Double.compare(v1[0], v2[0]);
    }
}
