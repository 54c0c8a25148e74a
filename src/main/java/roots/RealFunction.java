package roots;

/** A real function of one real variable; {@link UnivariateFunction} gives its evaluate method. */
public interface RealFunction {
}
