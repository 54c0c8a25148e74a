package com.main;

// Maps enum constants to the case indices used by switch statements
class EnumSwitchMaps {
	/**
	 * Slots are filled from runtime ordinals, so reordering constants keeps switches right. An
	 * unmapped constant stays 0, which matches no case. A constant missing at run time is skipped
	 * through NoSuchFieldError.
	 */
	static final int[] $SwitchMap$com$main$NotifyMode = new int[NotifyMode.values().length];
	static final int[] $SwitchMap$com$main$ScreenState;

	static {
		try {
			$SwitchMap$com$main$NotifyMode[NotifyMode.POPUP.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$main$NotifyMode[NotifyMode.CORREU.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		// Sized from ScreenState.values(); only six of the ten states get a case.
		$SwitchMap$com$main$ScreenState = new int[ScreenState.values().length];
		try {
			$SwitchMap$com$main$ScreenState[ScreenState.LLISTA_GLOBAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$main$ScreenState[ScreenState.LLISTA_LOCAL.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$main$ScreenState[ScreenState.CGENERALS_SOL.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$main$ScreenState[ScreenState.CGENERALS_LLUNA.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$main$ScreenState[ScreenState.CLOCALS_SOL.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$main$ScreenState[ScreenState.CLOCALS_LLUNA.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
	}
}
