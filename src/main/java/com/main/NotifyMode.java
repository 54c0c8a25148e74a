/*
 * Three constants for the notification mode: NONE, CORREU and POPUP.
 */
package com.main;

public enum NotifyMode {
	NONE,CORREU,POPUP
}
