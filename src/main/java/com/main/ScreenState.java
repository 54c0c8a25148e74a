/*
 * Ten constants, one for each screen state the app can be in.
 */
package com.main;

public enum ScreenState {
	INTRO,CGENERALS_SOL,CLOCALS_SOL,CGENERALS_LLUNA,CLOCALS_LLUNA,MAPA,MAPA_NEW,LLISTA_LOCAL,LLISTA_GLOBAL,SELECCIO_LOCALITAT
}
