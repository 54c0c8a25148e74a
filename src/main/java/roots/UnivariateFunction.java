package roots;

/**
 * This interface establishes the format of a univariate function, a functional relationship
 * between the independent real variable x and a real dependent variable, f(x).  Each function
 * requires a class implementing it.  An instance of that object may then be passed to one of
 * the function evaluators.
 *
 * @see roots.RealFunction
 */
public interface UnivariateFunction extends RealFunction {

	/**
	 * This method converts a real input argument x to the real-valued output, f(x).
	 */
   public double evaluate( double x ) throws Exception;
}
