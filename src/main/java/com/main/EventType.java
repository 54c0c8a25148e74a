/*
 * Three constants classifying an event: ECL_SOL, ECL_LLUNA and TRANSIT.
 */
package com.main;

public enum EventType {
	ECL_SOL,ECL_LLUNA,TRANSIT
}
