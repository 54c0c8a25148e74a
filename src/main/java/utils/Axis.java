package utils;

/**
 * Tipus enumerat per als eixos cartesians (X, Y, Z).
 */
public enum Axis {
    /**
     * Declaration order gives ordinals 0, 1, 2 for X, Y, Z.
     */
    X,
    Y,
    Z
}
