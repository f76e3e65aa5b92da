package com.meltanex;

public final class BuildConfig {
	public static final String APPLICATION_ID   = "com.meltanex";
	public static final String BUILD_TYPE       = "release";
	public static final String VERSION_NAME     = "5.02";
	public static final int    VERSION_CODE     = 502;
	public static final boolean DEBUG            = false;
}
