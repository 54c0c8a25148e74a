/*
 * Orders double[] rows ascending by element 2 using Double.compare, so NaN sorts last; every row
 * needs at least three elements.
 */
package ephemeris;

import java.util.Comparator;

class ThirdColumnComparator implements Comparator<double[]> {
    final VisibilityBoundary owner;

    ThirdColumnComparator(VisibilityBoundary owner) {
        this.owner = owner;
    }

    @Override
    public int compare(double[] v1, double[] v2) {
        return Double.compare(v1[2], v2[2]);
    }
}
