/*
 * Builds two tables that map the ordinals of AstroTypes.RiseSetPhaseExtremes and
 * AstroTypes.Alignment to case numbers counting up from 1. Each entry is set in its own try block,
 * so a constant that cannot be resolved at run time skips only that one entry.
 */
package ephemeris;

import utils.AstroTypes;

// Taules d'ordinals per als switch sobre enumeracions
// Nothing in the app reads these tables: each switch gets its own from the compiler.
class EventSwitchMap {

    /**
     * Sized from values() so that every ordinal is a valid index; ordinals not listed below keep
     * the value 0.
     */
    static final int[] RISE_SET_PHASE_CASES = new int[AstroTypes.RiseSetPhaseExtremes.values().length];
    static final int[] ALIGNMENT_CASES;

    static {
        try {
            // The phase numbering here runs ORTO_I, OCAS_IV, EXTREM_NORD, EXTREM_SUD, OCAS_I,
            // ORTO_IV, which differs from the order in RiseSetSwitchMap.
            RISE_SET_PHASE_CASES[AstroTypes.RiseSetPhaseExtremes.ORTO_I.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            RISE_SET_PHASE_CASES[AstroTypes.RiseSetPhaseExtremes.OCAS_IV.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            RISE_SET_PHASE_CASES[AstroTypes.RiseSetPhaseExtremes.EXTREM_NORD.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            RISE_SET_PHASE_CASES[AstroTypes.RiseSetPhaseExtremes.EXTREM_SUD.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            RISE_SET_PHASE_CASES[AstroTypes.RiseSetPhaseExtremes.OCAS_I.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            RISE_SET_PHASE_CASES[AstroTypes.RiseSetPhaseExtremes.ORTO_IV.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // Assigned inside the static block, after the phase table is filled, because a final
        // static field must be assigned exactly once before class initialization ends.
        ALIGNMENT_CASES = new int[AstroTypes.Alignment.values().length];
        try {
            ALIGNMENT_CASES[AstroTypes.Alignment.CENTRE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ALIGNMENT_CASES[AstroTypes.Alignment.INFERIOR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ALIGNMENT_CASES[AstroTypes.Alignment.SUPERIOR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
