/*
 * Builds Android resource namespace URIs: the fixed android one, and one ending in a class's
 * package name, or empty when it has none.
 */
package fr.solrivo.utils;

public class NameSpaces {
	
	private final static String RESOURCE_NS = "http://schemas.android.com/apk/res";
	public final static String ANDROID_NS = String.format("%s/android", RESOURCE_NS);
	
	public static String getResourceNS(Class<?> c) {
		Package p = c.getPackage();
		return String.format("%s/%s", RESOURCE_NS, p == null ? "" : p.getName());
	}

}
