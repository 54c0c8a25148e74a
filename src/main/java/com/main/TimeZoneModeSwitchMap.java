package com.main;

// Maps enum constants to the case indices used by switch statements
class TimeZoneModeSwitchMap {
	/**
	 * Case labels differ from declared order: TU 1, LOCAL 2, DEVICE 3. Slots are filled from
	 * runtime ordinals.
	 */
	static final int[] $SwitchMap$com$main$TimeZoneMode = new int[TimeZoneMode.values().length];

	static {
		try {
			$SwitchMap$com$main$TimeZoneMode[TimeZoneMode.TU.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$main$TimeZoneMode[TimeZoneMode.LOCAL.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$main$TimeZoneMode[TimeZoneMode.DEVICE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
