/*
 * Three constants selecting a time zone mode: TU, DEVICE and LOCAL.
 */
package com.main;

public enum TimeZoneMode {
	TU,DEVICE,LOCAL
}
