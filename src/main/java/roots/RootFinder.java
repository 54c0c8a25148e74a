package roots;

/**
 * This class implements several numerical algorithms for determining the roots of
 * a univariate, real-valued function.
 *
 * @see roots.RealFunction
 * @see roots.UnivariateFunction
 */
public class RootFinder {


	/**
	 * This method returns the roots of a univariate function using the method of
	 * bisection.  The function provided must have opposite signs at the endpoints.
	 * If not, the function returns 0.0.  The lower bound <code>x1</code> should not
	 * be greater than the upper bound <code>x2</code>.
	 */
   public static double bisect( UnivariateFunction f, double x1, double x2, double eps )
                                                               throws Exception {
      // The product is positive only when both ends have the same sign, so a zero at either
      // endpoint still passes and the search goes on.
      double fl = f.evaluate( x1 );
      if ( ( fl * f.evaluate( x2 ) ) > 0.0 )
         return 0.0;

      double dx;
      double x, xmid;
      double fmid;

      // Orient the search so that f is never positive at x and x + dx points toward the other end;
      // a midpoint value of at most zero then means the root lies beyond xmid.
      if ( fl < 0.0 ) {
         x = x1;
         dx = x2 - x1;
      }
      else {
         x = x2;
         dx = x1 - x2;
      }

      // Fifty halvings shrink the step by 2^50, about 1e-15 of the starting width; a smaller eps
      // cannot be met and the method falls through to 0.0.
      for ( int j = 1; j <= 50; ++j ) {
         dx *= 0.5;
         xmid = x + dx;
         fmid = f.evaluate( xmid );
         if ( fmid <= 0.0 )
            x = xmid;
         if ( Math.abs( dx ) < eps || fmid == 0.0 )
            return x;
      }
      // The same 0.0 is returned when the endpoints are not bracketed, so a root at zero cannot be
      // told apart from failure.
      return 0.0;
   }

 	/**
	 * Subdivide the interval between <code>x1</code> and <code>x2</code> into
	 * <code>k</code> equal subintervals, and find roots of the function <code>f</code>
	 * that lie within each interval.  At most <code>numberOfBrackets</code> brackets
	 * are returned; unused rows stay zero.
	 */
   public static double[][] findBrackets( UnivariateFunction f, double x1, double x2,
                                       int k, int numberOfBrackets ) throws Exception {
      double[][] xbRoots = new double[numberOfBrackets][2];
      double fc, fp;
      double dx;
      int nb = 0;

      // For example x1 = 0, x2 = 1 and k = 4 give dx = 0.25 and the subintervals [0, 0.25] up to
      // [0.75, 1].
      dx = ( x2 - x1 ) / k;
      fp = f.evaluate( x1 );
      for (int i=0; i<k; ++i) {
         x1 = x1 + dx;
         fc = f.evaluate( x1 );
         // A zero value at a grid point counts as a sign change. With the rule below, such a point
         // may also start the next bracket.
         if ( fc * fp <= 0.0 ) {
            xbRoots[nb][0] = x1 - dx;
            xbRoots[nb][1] = x1;
            ++nb;
            // numberOfBrackets must be positive, or the first sign change writes past the array.
            if ( nb == numberOfBrackets )
               return xbRoots;
            // The reference value only changes when a sign change was found.
            fp = fc;
         }
      }
      return xbRoots;
   }

	/**
	 * Find a root of a univariate function using the secant method, starting from
	 * <code>x1</code> and <code>x2</code>.  Returns 9999.9 if no root is found
	 * within 30 iterations.
	 */
   public static double secant( UnivariateFunction f, double x1, double x2, double eps )
                                                                 throws Exception {
      double dterm;
      double fc, fa, fb;
      double a, b, root;

      fa = f.evaluate( x1 );
      fb = f.evaluate( x2 );

      // b is the point with the smaller function value.
      if ( Math.abs( fa ) < Math.abs( fb ) ) {
         a = x2;
         b = x1;
         fc = fa;
         fa = fb;
         fb = fc;
      }
      else {
         a = x1;
         b = x2;
      }

      for ( int it=1; it<=30; ++it ) {
         // Secant step: the zero of the line through (a, fa) and (b, fb).
         dterm = ( a - b ) * fb / ( fb - fa );
         root = b + dterm;
         fc = f.evaluate( root );
         if ( Math.abs( dterm ) < eps || fc == 0.0 )
            return root;
         a = b;
         b = root;
         fa = fb;
         fb = fc;
      }

      return 9999.9;
   }

}
