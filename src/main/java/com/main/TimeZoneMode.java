package com.main;

/**
 * Case labels come from TimeZoneModeSwitchMap, not from declared order.
 */
public enum TimeZoneMode {
	TU,DEVICE,LOCAL
}
