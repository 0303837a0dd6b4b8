/*
 * Holds one permission name string, C2D_MESSAGE, qualified with the app's package.
 */
package com.calvaren.calvaren;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.calvaren.calvaren.permission.C2D_MESSAGE";
		
	}
}
