package com.calvaren.calvaren;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
