/*
 * Exposes a fixed version stamp and build stamp through static getters; both are constants
 * compiled into the class.
 */
package Ivory;

/**
 * Web Service Build Control Class
 * 
 */
public class BuildControl3270ws {
      private static final String versionStamp = "4.12";
      private static final String buildStamp = "20090714";

	public static String getBuildStamp() {
		return buildStamp;
	}

	public static String getVersionStamp() {
		return versionStamp;
	}
}
