/*
 * Finds a root of the subclass's evaluate between two bounds by Brent's method, which mixes
 * interpolation steps with bisection. It returns NaN when the bounds do not bracket a sign change.
 * Otherwise it returns b once the bracket is within tolerance, once f(b) is exactly zero, or after
 * 100 iterations.
 */
package solver;

/**
 * Brent's method root finder.
 */
public abstract class RootFinder
{
    /**
     * Evaluates function.
     */
    public abstract double evaluate(double x);

    public double findRoot(double lowerBound, double upperBound, double accuracy)
    {
        int maxIterations = 100;
        // The relative tolerance is the machine precision, whatever the sign or size of lowerBound.
        double epsilon = Math.ulp(1.0);
        double a = lowerBound, b = upperBound, c = 0, d = 0;
        double e = 0;
        double fa = evaluate(a), fb = evaluate(b), fc = 0, tolerance1, xm, p, q, r, s;

        // A zero at either bound counts as bracketing and passes.
        if ((fa > 0.0d && fb > 0.0d) || (fa < 0.0d && fb < 0.0d))
        {
            return Double.NaN;
        }
        else
        {
            c = b;
            fc = fb;
        }

        for (int i = 0; i < maxIterations; i++)
        {
            // Keeps the root between b and c: when fb and fc share a sign, c moves back to a and
            // the step history resets.
            if ((fb > 0.0d && fc > 0.0d) || (fb < 0.0d && fc < 0.0d))
            {
                c = a;
                fc = fa;
                d = b - a;
                e = d;
            }
            // Swaps so that b holds the smaller residual and stays the best estimate.
            if (Math.abs(fc) < Math.abs(fb))
            {
                a = b;
                b = c;
                c = a;
                fa = fb;
                fb = fc;
                fc = fa;
            }

            // For b = 2 and accuracy 1e-6, this gives about 5e-7, mostly from the absolute term.
            tolerance1 = 2 * epsilon * Math.abs(b) + 0.5 * accuracy;
            xm = 0.5 * (c - b);

            if (Math.abs(xm) <= tolerance1 || fb == 0d)
            {
                return b;
            }
            if (Math.abs(e) >= tolerance1 && Math.abs(fa) > Math.abs(fb))
            {
                s = fb / fa;
                // With only two distinct points the step is a secant step; otherwise it uses
                // inverse quadratic interpolation.
                if (a == c)
                {
                    p = 2 * xm * s;
                    q = 1 - s;
                }
                else
                {
                    q = fa / fc;
                    r = fb / fc;
                    p = s * (2 * xm * q * (q - r) - (b - a) * (r - 1));
                    q = (q - 1) * (r - 1) * (s - 1);
                }

                if (p >= 0)
                {
                    q = -q;
                }

                p = Math.abs(p);

                // accept interpolation, otherwise fall back to bisection.
                if (2 * p < Math.min(3 * xm * q - Math.abs(tolerance1 * q), Math.abs(e * q)))
                {
                    e = d;
                    d = p / q;
                }
                else
                {
                    d = xm;
                    e = d;
                }
            }
            else
            {
                d = xm;
                e = d;
            }

            a = b;
            fa = fb;

            // A step never smaller than tolerance1 toward c, so b always moves.
            if (Math.abs(d) > tolerance1)
            {
                b += d;
            }
            else
            {
                b += Math.copySign(tolerance1, xm);
            }

            fb = evaluate(b);
        }

        return b;
    }
}
