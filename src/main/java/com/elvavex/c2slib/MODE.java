package com.elvavex.c2slib;

/**
 * Supported modes
 */
enum MODE {
	ICC, SIM
}
