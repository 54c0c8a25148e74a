/*
 * Orders double[] rows ascending by element 0 using Double.compare, so NaN sorts last; every row
 * needs at least one element.
 */
package ephemeris;

import java.util.Comparator;

class FirstValueComparator implements Comparator<double[]> {
    final HorizonTrack owner;

    FirstValueComparator(HorizonTrack owner) {
        this.owner = owner;
    }

    @Override
    public int compare(double[] values1, double[] values2) {
        return Double.compare(values1[0], values2[0]);
    }
}
