package ephemeris;

import utils.AstroTypes;

// Taules d'ordinals per als switch sobre enumeracions
class RiseSetSwitchMap {

    /**
     * Maps each enum ordinal to a case number starting at 1. Entries not listed stay 0, which
     * matches no case.
     */
    static final int[] $SwitchMap$utils$AstroTypes$RiseSetEvent = new int[AstroTypes.RiseSetEvent.values().length];
    static final int[] $SwitchMap$utils$AstroTypes$LimbType;

    static {
        // NoSuchFieldError is caught so that a constant missing from the enum still leaves the
        // rest of the table built.
        try {
            $SwitchMap$utils$AstroTypes$RiseSetEvent[AstroTypes.RiseSetEvent.ORTO_I.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetEvent[AstroTypes.RiseSetEvent.OCAS_I.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetEvent[AstroTypes.RiseSetEvent.ORTO_IV.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetEvent[AstroTypes.RiseSetEvent.OCAS_IV.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetEvent[AstroTypes.RiseSetEvent.EXTREM_NORD.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetEvent[AstroTypes.RiseSetEvent.EXTREM_SUD.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$utils$AstroTypes$LimbType = new int[AstroTypes.LimbType.values().length];
        try {
            $SwitchMap$utils$AstroTypes$LimbType[AstroTypes.LimbType.CENTRE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$LimbType[AstroTypes.LimbType.INFERIOR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$LimbType[AstroTypes.LimbType.SUPERIOR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
