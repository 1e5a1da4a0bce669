package com.ralmeza.edgelib;

public final class R {
	/**
	 * Empty resource holder; this library defines no attributes.
	 */
	public static final class attr {
	}

	public static final class string {
		/**
		 * Resource identifier generated for the library's app name string.
		 */
		public static int app_name=0x7f020000;
	}
}
