package ephemeris;

import utils.AstroTypes;

// Taules d'ordinals per als switch sobre enumeracions
class EventSwitchMap {

    /**
     * The event numbering differs from RiseSetSwitchMap, so each table must only be read by the
     * switch it numbers.
     */
    static final int[] $SwitchMap$utils$AstroTypes$RiseSetEvent = new int[AstroTypes.RiseSetEvent.values().length];
    static final int[] $SwitchMap$utils$AstroTypes$LimbType;

    static {
        // NoSuchFieldError is caught so that a missing constant does not stop the other entries
        // from being filled.
        try {
            $SwitchMap$utils$AstroTypes$RiseSetEvent[AstroTypes.RiseSetEvent.ORTO_I.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetEvent[AstroTypes.RiseSetEvent.OCAS_IV.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetEvent[AstroTypes.RiseSetEvent.EXTREM_NORD.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetEvent[AstroTypes.RiseSetEvent.EXTREM_SUD.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetEvent[AstroTypes.RiseSetEvent.OCAS_I.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$utils$AstroTypes$RiseSetEvent[AstroTypes.RiseSetEvent.ORTO_IV.ordinal()] = 6;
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
