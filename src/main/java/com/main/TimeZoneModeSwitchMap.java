package com.main;

// Maps enum constants to the case indices used by switch statements
// Nothing in the app reads these tables: each switch gets its own from the compiler.
class TimeZoneModeSwitchMap {
	/**
	 * Case labels differ from declared order: TU 1, LOCAL 2, DEVICE 3. Slots are filled from
	 * runtime ordinals.
	 */
	static final int[] TIME_ZONE_MODE_CASES = new int[TimeZoneMode.values().length];

	static {
		try {
			TIME_ZONE_MODE_CASES[TimeZoneMode.TU.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			TIME_ZONE_MODE_CASES[TimeZoneMode.LOCAL.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			TIME_ZONE_MODE_CASES[TimeZoneMode.DEVICE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
