package com.main;

// Maps enum constants to the case indices used by switch statements
// Nothing in the app reads these tables: each switch gets its own from the compiler.
class EnumSwitchMaps {
	/**
	 * Slots are filled from runtime ordinals, so reordering constants keeps switches right. An
	 * unmapped constant stays 0, which matches no case. A constant missing at run time is skipped
	 * through NoSuchFieldError.
	 */
	static final int[] NOTIFY_MODE_CASES = new int[NotifyMode.values().length];
	static final int[] SCREEN_STATE_CASES;

	static {
		try {
			NOTIFY_MODE_CASES[NotifyMode.POPUP.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			NOTIFY_MODE_CASES[NotifyMode.CORREU.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		// Sized from ScreenState.values(); only six of the ten states get a case.
		SCREEN_STATE_CASES = new int[ScreenState.values().length];
		try {
			SCREEN_STATE_CASES[ScreenState.LLISTA_GLOBAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			SCREEN_STATE_CASES[ScreenState.LLISTA_LOCAL.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			SCREEN_STATE_CASES[ScreenState.CGENERALS_SOL.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			SCREEN_STATE_CASES[ScreenState.CGENERALS_LLUNA.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			SCREEN_STATE_CASES[ScreenState.CLOCALS_SOL.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			SCREEN_STATE_CASES[ScreenState.CLOCALS_LLUNA.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
	}
}
