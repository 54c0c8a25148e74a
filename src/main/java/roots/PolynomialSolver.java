package roots;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * This class implements several algorithms for determining the roots of
 * a univariate polynomial.
 *
 */
public class PolynomialSolver {

  /** Internal math context for intermediate calculations. */
   private static final MathContext mathContext = new MathContext(150, RoundingMode.HALF_EVEN);

  /** Precision required for intermediate calculations. */
   private static final BigDecimal epsilon = new BigDecimal("1E-145");

  /** When <code>true</code>, information about intermediate calculations is printed. */
   private static boolean debug = false;


   // Define constants for commonly used numerical values.

   private static final BigDecimal zero = new BigDecimal( "0", mathContext);
   private static final BigDecimal one = new BigDecimal( "1", mathContext);
   private static final BigDecimal two = new BigDecimal( "2", mathContext);
   private static final BigDecimal three = new BigDecimal( "3", mathContext);
   private static final BigDecimal four = new BigDecimal( "4", mathContext);
   private static final BigDecimal eight = new BigDecimal( "8", mathContext);
   private static final BigDecimal nine = new BigDecimal( "9", mathContext);
   private static final BigDecimal twelve = new BigDecimal( "12", mathContext);
   private static final BigDecimal sixteen = new BigDecimal( "16", mathContext);
   private static final BigDecimal twentySeven = new BigDecimal( "27", mathContext);
   private static final BigDecimal twoFiftySix = new BigDecimal( "256", mathContext);


   /**
    * Calculate the signed cube root.
    *
    * @param a The number to calculate the cube root of.
    *
    * @return The cube root of 'a', either positive or negative.
    */
   private static double cubeRoot( double a ) {

      // Math.pow gives NaN for a negative base with a fractional exponent, so the sign is split
      // off first; for example -8 gives -2.
      return Math.signum(a) * Math.pow(Math.abs(a), 1./3.);
   }


   /**
    * Evaluates the first derivative of the polynomial with coefficients
    * <code>coeff</code> (<code>coeff[i]</code> belongs to x^i) at <code>x</code>.
    */
   private static double evaluateDerivative(double[] coeff, double x) {
       // Horner's scheme on i*coeff[i]. For coeff {1, 2, 3} at x = 2, dp starts at 6 and becomes
       // 2*6 + 2 = 14, which equals 2 + 6x.
       int n = coeff.length-1;
       double dp = n * coeff[n];
       for (int i=n-1; i>0; --i)
           dp = x*dp + i*coeff[i];
       return dp;
   }


	/**
	 * Routine to find the "radical" of a decimal number.  If the number provided is
	 * negative, its absolute value is used.
	 *
	 * @param n Value to take the square root of.
	 *
	 * @return The square root of the given decimal number.
	 */
   private static BigDecimal squareRoot(BigDecimal n) {
      BigDecimal a = zero;
      if ( n.signum() < 0 ) {
         n = n.negate();
         System.err.println("Negative radicand!");
      }
      // The double estimate leaves Newton's method only the digits beyond double precision to
      // find. A zero radicand returns zero at once without dividing.
      BigDecimal x = BigDecimal.valueOf(Math.sqrt(n.doubleValue()));
      // The loop stops on the residual of x^2, not on the step size.
      while (n.subtract(x.pow(2)).abs().compareTo(epsilon) > 0) {
         a = x.pow(2).subtract(n).divide(x.multiply(two), mathContext);
         x = x.subtract(a);
      }

      if (debug) System.out.println("Approx. precision in root2: " + a.doubleValue());
      return x;
   }


   /**
    * Find a real root of a cubic polynomial by Cardano's method.
    */
   private static BigDecimal cardanoRoot( BigDecimal p, BigDecimal q) {

      // Q = p/3, R = -q/2 and D = Q^3 + R^2. For example p = -6 and q = -9 give D = -8 + 20.25 =
      // 12.25, s = cbrt(8) = 2, t = cbrt(1) = 1, and x = 3.
      BigDecimal Q = p.divide(three, mathContext);
      BigDecimal R = q.divide(two, mathContext).negate();

      if (debug) {
         System.out.println("coeff p = " + p.toPlainString());
         System.out.println("coeff q = " + q.toPlainString());
         System.out.println("Q = " + Q.toPlainString());
         System.out.println("R = " + R.toPlainString());
      }

      BigDecimal s;
      BigDecimal t;
      BigDecimal D = Q.pow(3).add(R.pow(2));
      BigDecimal x;

      // When D >= 0 the sum of the two real cube roots is the real root. When D < 0 all three
      // roots are real and the trigonometric form returns one of them.
      if (D.signum() >= 0) {
         BigDecimal sqrtD = squareRoot(D);
         s = cubeRootDecimal( R.add( sqrtD ) );
         t = cubeRootDecimal( R.subtract( sqrtD ) );
         x = s.add(t);
         if (debug) {
            System.out.println("D >= 0");
            System.out.println("S = " + s.toPlainString());
            System.out.println("T = " + t.toPlainString());
         }
      }
      else {
         // D < 0 forces Q < 0, so both square roots get positive arguments, and R/sqrt(-Q^3) lies
         // in [-1, 1].
         BigDecimal a = cosineCubicRoot(R.divide(squareRoot(Q.pow(3).negate()), mathContext));
         x = two.multiply(squareRoot(Q.negate())).multiply(a);
         if (debug) {
            System.out.println("D < 0");
         }
      }
      if (debug) {
          // Coefficients of x^3 + p*x + q, lowest power first.
          double[] c = {q.doubleValue(), p.doubleValue(), 0, 1};
          BigDecimal r = x;
          boolean ok = isResidualSmall(c, r.doubleValue(), 1.e-8);
          System.out.println("Cardano " + (ok?"OK":"FAILED") + ", root = "+r.toPlainString());
      }
      return x;
   }


   /**
    * Refine a root of the quadratic a*x^2 + b*x + c by Newton's method.
    */
   private static BigDecimal refineQuadraticRoot(BigDecimal a, BigDecimal b, BigDecimal c, BigDecimal x) {

       BigDecimal tmp;
       BigDecimal a2 = two.multiply(a);
       do {
           // Newton step (a*x^2 + b*x + c) / (2*a*x + b). A zero residual ends it undivided: at a
           // double root such as -b/2a the divisor is zero too.
           tmp = x.multiply(a).add(b).multiply(x).add(c);
           if (tmp.signum()!=0) tmp = tmp.divide(a2.multiply(x).add(b),mathContext);
           x = x.subtract(tmp);
       } while (tmp.abs().compareTo(epsilon)>0);
       return x;
   }


   /**
    * Refine a quartic root.
    */
   private static BigDecimal refineQuarticRoot(BigDecimal a, BigDecimal b, BigDecimal c, BigDecimal d, BigDecimal x) {

       BigDecimal tmp;
       BigDecimal as = three.multiply(a);
       BigDecimal bs = two.multiply(b);
       do {
           // Newton step on the monic quartic; the divisor is 4x^3 + 3a*x^2 + 2b*x + c, and as and
           // bs hold the factors 3a and 2b. A zero residual ends it undivided, as in refineQuadraticRoot.
           tmp = x.add(a).multiply(x).add(b).multiply(x).add(c).multiply(x).add(d);
           if (tmp.signum()!=0) tmp = tmp.divide(four.multiply(x).add(as).multiply(x).add(bs).multiply(x).add(c),mathContext);
           x = x.subtract(tmp);
       } while (tmp.abs().compareTo(epsilon)>0);
       return x;
   }


   /**
    * Check whether a given residual is small enough.
    *
    * @param c Coefficient array of the polynomial.
    * @param x Point at which the polynomial is evaluated.
    * @param delta Relative tolerance of the residual.
    *
    * @return <code>True</code> if the absolute value of the polynomial at <code>x</code> is smaller than <code>delta</code> times the absolute value of the first derivative of the polynomial.
    *  Otherwise, return <code>false</code>
    */
   private static boolean isResidualSmall(double[] c, double x, double delta) {
      // Compares |p(x)| with delta*|p'(x)|, so the test is on the size of a Newton step rather
      // than on the raw value.
      return Math.abs(evaluatePolynomial(c, x)) < Math.abs(evaluateDerivative(c, x)*delta);
   }


	/**
	 * Finds the real roots of a quadratic equation.  The roots are found
	 * by the quadratic formula and refined afterwards.
	 *
	 * @param a Coefficient of the squared term.
	 * @param b Coefficient of the linear term.
	 * @param c Constant term; always independent of x.
	 *
	 * @return The real roots of the quadratic equation.
	 */
   public static double[] solveQuadratic( double a, double b, double c ) {

      // new BigDecimal(double) keeps the exact binary value of the argument, not its shortest
      // decimal form.
      BigDecimal ba = new BigDecimal(a);
      BigDecimal bb = new BigDecimal(b);
      BigDecimal bc = new BigDecimal(c);
      if (ba.signum()==0) {
         // Degenerate case.  Linear equation.
         if (bb.signum()!=0)
             return new double[]{bc.negate().divide(bb,mathContext).doubleValue()};
         else
             return new double[]{};
      }
      BigDecimal den = two.multiply(ba);

      BigDecimal disc = bb.pow(2).subtract(four.multiply(ba).multiply(bc));
      int signum = disc.signum();
      if (signum > 0) {
          // Two real roots
          disc = squareRoot(disc);
          // Each value from the formula is refined against the original coefficients. For a > 0
          // the smaller root comes first.
          return new double[]{refineQuadraticRoot(ba, bb, bc, disc.negate().subtract(bb).divide(den,mathContext)).doubleValue(),
                  refineQuadraticRoot(ba, bb, bc, disc.subtract(bb).divide(den,mathContext)).doubleValue()};
      } else if (signum == 0) {
          // One real root
          return new double[]{refineQuadraticRoot(ba, bb, bc, bb.negate().divide(den,mathContext)).doubleValue()};
      }
      // No real roots
      return new double[]{};
   }


   /**
    * Find the real roots of the monic quartic x^4 + a1*x^3 + b1*x^2 + c1*x + d1.
    */
   private static double[] solveQuarticRoots(double a1, double b1, double c1, double d1) {

      BigDecimal a = new BigDecimal(a1);
      BigDecimal b = new BigDecimal(b1);
      BigDecimal c = new BigDecimal(c1);
      BigDecimal d = new BigDecimal(d1);
      // The substitution x = y - a/4 gives the depressed quartic y^4 + p*y^2 + q*y + r.
      BigDecimal p = b.subtract( three.multiply(a.pow(2).divide(eight,mathContext)));
      BigDecimal q = c.subtract( a.multiply(b).divide(two,mathContext) ).add( a.pow(3).divide(eight,mathContext));
      BigDecimal r = d.subtract( a.multiply(c).divide(four,mathContext) ).add( a.pow(2).multiply(b).divide(sixteen,mathContext) ).subtract( three.multiply(a.pow(4)).divide(twoFiftySix,mathContext) );
      // Resolvent cubic z^3 + 2p*z^2 + (p^2 - 4r)*z - q^2. With m^2 = z, the quartic factors into
      // (y^2 - m*y + A)(y^2 + m*y + B), where A and B are (p + z)/2 plus and minus q/(2m).
      final BigDecimal z = solveCubicRoot(two.multiply(p), p.pow(2).subtract(four.multiply(r)), q.pow(2).negate());
      final BigDecimal m = squareRoot(z);
      // Halving always has a finite decimal result, so no math context is needed.
      final BigDecimal halfSum = p.add(z).divide(two);
      // A biquadratic (q zero) may leave z zero, to the working precision, and m with it: then AB = r
      // gives q/(2m) as sqrt(((p + z)/2)^2 - r); for y^4 - 1 the factors are y^2 + 1 and y^2 - 1.
      final BigDecimal halfDiff = q.signum()==0 && z.abs().compareTo(epsilon)<=0 ? squareRoot(halfSum.pow(2).subtract(r)) : q.divide(two.multiply(m),mathContext);
      BigDecimal[] roots12 = quadraticRoots(one, m.negate(), halfSum.add(halfDiff));
      BigDecimal[] roots34 = quadraticRoots(one, m, halfSum.subtract(halfDiff));

      // Shift all roots
      BigDecimal shift = a.divide(four,mathContext);

      // Holds zero to four roots, in the order of the two factors. They are not sorted.
      double[] roots = new double[roots12.length+roots34.length];
      int j = 0;
      for (BigDecimal root : roots12) {
         roots[j] = refineQuarticRoot(a, b, c, d, root.subtract(shift)).doubleValue(); j++;
      }
      for (BigDecimal root : roots34) {
         roots[j] = refineQuarticRoot(a, b, c, d, root.subtract(shift)).doubleValue(); j++;
      }
      return roots;

   }


   /**
    * Find the real roots of a quartic polynomial.
    * <code>coeff[i]</code> is the coefficient of x^i.  If a fifth, nonzero coefficient
    * is given, the array is divided by it in place; otherwise the leading coefficient
    * is taken as 1.
    *
    * @param  coeff An array of coefficients specifying the polynomial of interest.
    *
    * @return An array containing the real roots.
    *
    */
   public static double[] solvePolynomial(double[] coeff) {

      double a;
      double b;
      double c;
      double d;

      if (coeff.length <= 4) {
         a = coeff[3];
         b = coeff[2];
         c = coeff[1];
         d = coeff[0];
      } else {
        // The caller's array is changed when a fifth coefficient is nonzero. When it is zero, the
        // quartic term is taken as 1 rather than dropped.
        a = coeff[4];
        if (a != 0) {
            for (int i=0; i<coeff.length; ++i)
                coeff[i] /= a;
        }
        a = coeff[3];
        b = coeff[2];
        c = coeff[1];
        d = coeff[0];
      }

      return solveQuarticRoots(a, b, c, d);
   }

   private static double[] toDoubleArray(BigDecimal[] bd) {
      double[] res = new double[bd.length];
      for (int i=0;i<bd.length;i++) res[i] = bd[i].doubleValue();
      return res;
   }


   /**
    * Finds the roots of a quadratic equation.  The roots are found
    * by direct application of the quadratic formula.
    *
    * @param a The constant that is the coefficient of the squared term.
    * @param b The constant that is the coefficient of the linear term.
    * @param c The constant term; always independent of x.
    *
    * @return An array of the real roots of the quadratic polynomial.
    */
   private static BigDecimal[] quadraticRoots( BigDecimal a, BigDecimal b, BigDecimal c ) {

      BigDecimal[] troot = null;

      if (a.signum()==0) { // Degenerate case.  Linear equation.
          if (b.signum()!=0)
              troot = new BigDecimal[]{c.negate().divide(b,mathContext)};
          else
              troot = new BigDecimal[]{};
      } else {
         BigDecimal den = two.multiply(a);
         BigDecimal disc = b.pow(2).subtract(four.multiply(a).multiply(c));
         int discAsInt = disc.signum();
         if ( discAsInt > 0 ) {
            // Two real roots
            disc = squareRoot(disc);
            troot = new BigDecimal[]{disc.negate().subtract(b).divide(den,mathContext),disc.subtract(b).divide(den,mathContext)};
         } else if (discAsInt == 0) {
            // One real root
            troot = new BigDecimal[]{b.negate().divide(den,mathContext)};
         } else {
            // No real roots
            troot = new BigDecimal[]{};
         }
      }
      if (debug) {
          double a1 = a.doubleValue();
          double b1 = b.doubleValue();
          double c1 = c.doubleValue();
          double[] dval = {c1,b1,a1};
          double x;
          for (BigDecimal bx : troot) {
              x = bx.doubleValue();
              System.out.print("x="+x);
              if (!isResidualSmall(dval, x, 1.e-8)) System.out.print(" ERR ");
              System.out.print(" ");
          }
          System.out.println();
      }

      return troot;
   }


	/**
	 * This method evaluates a polynomial with real coefficients at a value of its
	 * variable using Horner's scheme.
	 *
	 * @param coef Array of the coefficients; <code>coef[i]</code> belongs to x^i.
	 * @param x Value of the variable.
	 *
	 * @return The value of the polynomial.
	 */
   private static double evaluatePolynomial( double[] coef, double x ) {
      // For example coef {1, 2, 3} at x = 2: 3, then 8, then 17.
      int k = coef.length-1; // Degree of polynomial.
      double c = coef[k];
      k--;
      while (k>=0) {
         c = c * x + coef[k];
         k--;
      }
      return c;
   }


   /**
    * Calculate the cube root of a decimal number.  If the number is
    * negative, compute the cube root for the absolute value of the
    * number then negate the result.
    *
    * @param n The number to calculate the cube root of.
    *
    * @return The cube root of the given decimal number.
    */
   private static BigDecimal cubeRootDecimal( BigDecimal n ) {

      boolean isNeg = (n.signum()<0);
      if (isNeg) {
         n = n.negate();
      }

      // Starting a at one makes the loop run at least once; a zero estimate (n zero, its own cube
      // root) skips it, as Newton's divisor 3x^2 is then zero.
      BigDecimal a = one;
      BigDecimal x = BigDecimal.valueOf(cubeRoot(n.doubleValue()));
      while (x.signum()!=0 && a.abs().compareTo(epsilon)>0) {
         a = x.pow(3).subtract(n).divide(x.pow(2).multiply(three),mathContext);
         x = x.subtract(a);
      }

      if (debug) System.out.println("Approx. precision in root3: " + a.doubleValue());

      if (isNeg)
         return x.negate();
      else
         return x;
   }


   /**
    * Find a real root of the monic cubic x^3 + c1*x^2 + c2*x + c3.
    *
    * <table><tr><td valign="top"><b>c1</b></td><td>Coefficient of the quadratic term.</td></tr>
    * <tr><td valign="top"><b>c2</b></td><td>Coefficient of the linear term.</td></tr>
    * <tr><td valign="top"><b>c3</b></td><td>Constant term.</td></tr></table>
    */
   private static BigDecimal solveCubicRoot( BigDecimal c1, BigDecimal c2, BigDecimal c3 ) {

      // Substitute x = y - b/3a to eliminate quadric term: x^3 +px + q.

      BigDecimal p = three.multiply(c2).subtract(c1.pow(2)).divide(three,mathContext);
      // Depressed form x^3 + p*x + q with p = (3c2 - c1^2)/3 and q = (2c1^3 - 9c1*c2)/27 + c3; the
      // root is shifted back by c1/3.
      BigDecimal q = two.multiply(c1.pow(3)).subtract(nine.multiply(c1).multiply(c2)).divide(twentySeven,mathContext).add(c3);
      BigDecimal x = cardanoRoot(p, q).subtract(c1.divide(three,mathContext));

      if (debug) {
          System.out.println("a = 1, b = " + c1.doubleValue() + ", c = " + c2.doubleValue() + ", d = "+c3.doubleValue());       
          double[] c = {c3.doubleValue(), c2.doubleValue(), c1.doubleValue(), 1};
          BigDecimal r = x;
          boolean ok = isResidualSmall(c, r.doubleValue(), 1.e-8);
          System.out.println("3R " + (ok?"OK":"FAILED") + ", root = "+r.toPlainString());
      }

      return x;
   }


   /**
    * Find a real root of a reduced cubic equation using the cosine method.
    */
   private static BigDecimal cosineCubicRoot( BigDecimal cos ) {

      BigDecimal x, a;

      // The argument must lie in [-1, 1]; otherwise acos yields NaN and BigDecimal.valueOf throws
      // NumberFormatException.
      x = BigDecimal.valueOf(Math.cos(Math.acos(cos.doubleValue()) / 3.0));

      do {
         // Newton on 4x^3 - 3x = cos, the triple-angle identity, with derivative 12x^2 - 3.
         a = four.multiply(x.pow(3)).subtract(three.multiply(x)).subtract(cos).divide(twelve.multiply(x.pow(2)).subtract(three),mathContext);
         x = x.subtract(a);
      } while (a.abs().compareTo(epsilon)>0);

      if (debug) System.out.println("Precision in cos(\u00cf\u00b4/3): " + a.doubleValue());
      return x;
   }
}
