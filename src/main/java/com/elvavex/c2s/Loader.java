/*
 * Placeholder loader: the constructor and onDestroy do nothing, display always returns null, and
 * status starts at 3.
 */
package com.elvavex.c2s;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Empty sample-loader, do nothing.
 */
public class Loader {
	public int status = 3;

	public Loader(Context context) {}

	protected void onDestroy() {}

	protected Intent display(Activity activity) { return null; }
}
