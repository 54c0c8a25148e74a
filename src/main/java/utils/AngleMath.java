package utils;

class AngleMath {
    /** Projecció Y de Mercator clàssica: ln(tan(π/4 + φ/2)). */
    static double mercatorY(double latRad) {
        return Math.log(Math.tan(Math.PI / 4.0 + 0.5 * latRad));
    }

    /** Mòdul no negatiu (l'operador % de Java pot retornar negatiu). */
    private static double mod(double v, double m) {
        // Example: mod(-30, 360) gives -30 + 360 = 330, then 330 % 360 = 330.
        return (v % m + m) % m;
    }

    /** Normalitza {@code angle} a l'interval [{@code min}, {@code max}). */
    static double normalizeAngle(double angle, double min, double max) {
        // In-range angles are returned unchanged. normalizeAngle(-30, 0, 360) gives 330.
        return (angle >= min && angle < max) ? angle : mod(angle - min, max - min) + min;
    }
}
