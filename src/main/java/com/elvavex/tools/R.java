package com.elvavex.tools;

public final class R {
	private R() {
	}
}
