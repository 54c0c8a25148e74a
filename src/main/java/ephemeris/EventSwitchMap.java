package ephemeris;

import utils.AstroTypes;

// Taules d'ordinals per als switch sobre enumeracions
class EventSwitchMap {

    /**
     * The event numbering differs from RiseSetSwitchMap, so each table must only be read by the
     * switch it numbers.
     */
    static final int[] $SwitchMap$utils$AstroTypes$RiseSetPhaseExtremes = new int[AstroTypes.RiseSetPhaseExtremes.values().length];
    static final int[] $SwitchMap$utils$AstroTypes$Alignment;

    static {
        // NoSuchFieldError is caught so that a missing constant does not stop the other entries
        // from being filled.
        try {
            $SwitchMap$utils$AstroTypes$RiseSetPhaseExtremes[AstroTypes.RiseSetPhaseExtremes.ORTO_I.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetPhaseExtremes[AstroTypes.RiseSetPhaseExtremes.OCAS_IV.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetPhaseExtremes[AstroTypes.RiseSetPhaseExtremes.EXTREM_NORD.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetPhaseExtremes[AstroTypes.RiseSetPhaseExtremes.EXTREM_SUD.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetPhaseExtremes[AstroTypes.RiseSetPhaseExtremes.OCAS_I.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetPhaseExtremes[AstroTypes.RiseSetPhaseExtremes.ORTO_IV.ordinal()] = 6;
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
