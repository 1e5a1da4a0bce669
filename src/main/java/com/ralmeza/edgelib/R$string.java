package com.ralmeza.edgelib;

public final class R$string {
	/**
	 * Resource identifier generated for the library's app name string.
	 */
	public static int app_name=0x7f020000;
}
