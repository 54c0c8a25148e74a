/*
 * Four constants naming kinds of screen: C_GENERALS, INFO, LOCALITAT and OMBRA.
 */
package com.main;

public enum ScreenType {
	C_GENERALS, INFO, LOCALITAT, OMBRA
}
