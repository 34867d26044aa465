/*
 * Loads typefaces from the assets fonts folder by file name and caches them in a static map,
 * reusing each after its first successful load.
 */
package fr.solrivo.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefaceHelper {

	private static Map<String, Typeface>	sTypefaces	= new HashMap<String, Typeface>();

	public static Typeface getTypeface(Context c, String name) {
		if (!sTypefaces.containsKey(name)) {
			sTypefaces.put(name, Typeface.createFromAsset(c.getAssets(), String.format("fonts/%s", name)));
		}
		return sTypefaces.get(name);
	}
}
