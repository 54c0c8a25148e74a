package ephemeris;

import utils.AstroTypes;

// Taules d'ordinals per als switch sobre enumeracions
class RiseSetSwitchMap {

    /**
     * Maps each enum ordinal to a case number starting at 1. Entries not listed stay 0, which
     * matches no case.
     */
    static final int[] $SwitchMap$utils$AstroTypes$RiseSetPhaseExtremes = new int[AstroTypes.RiseSetPhaseExtremes.values().length];
    static final int[] $SwitchMap$utils$AstroTypes$Alignment;

    static {
        // NoSuchFieldError is caught so that a constant missing from the enum still leaves the
        // rest of the table built.
        try {
            $SwitchMap$utils$AstroTypes$RiseSetPhaseExtremes[AstroTypes.RiseSetPhaseExtremes.ORTO_I.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetPhaseExtremes[AstroTypes.RiseSetPhaseExtremes.OCAS_I.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetPhaseExtremes[AstroTypes.RiseSetPhaseExtremes.ORTO_IV.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetPhaseExtremes[AstroTypes.RiseSetPhaseExtremes.OCAS_IV.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetPhaseExtremes[AstroTypes.RiseSetPhaseExtremes.EXTREM_NORD.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetPhaseExtremes[AstroTypes.RiseSetPhaseExtremes.EXTREM_SUD.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$utils$AstroTypes$Alignment = new int[AstroTypes.Alignment.values().length];
        try {
            $SwitchMap$utils$AstroTypes$Alignment[AstroTypes.Alignment.CENTRE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$Alignment[AstroTypes.Alignment.INFERIOR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$Alignment[AstroTypes.Alignment.SUPERIOR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
