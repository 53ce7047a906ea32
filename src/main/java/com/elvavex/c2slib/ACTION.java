package com.elvavex.c2slib;

/**
 * Supported actions
 */
enum ACTION {
	/**
	 * Package-private, so only code in com.elvavex.c2slib can use these actions.
	 */
	DELETE, ADD, CAPACITY, TEST, READ, DUMP
}
