/*
 * Lowercases text and, when java.text.Normalizer can be loaded, strips accents through NFD
 * decomposition; whether it loads is probed once and cached.
 */
package fr.solrivo.utils;

import java.text.Normalizer;

public class StringNormalizer {
		
		/**
		 * -1 means not yet probed, 0 unavailable, 1 available.
		 */
		static int		sNormalizerAvailable = -1;
		
		public static String normalize(String s) {
			if (-1 == sNormalizerAvailable) {
				try {
					sNormalizerAvailable = 0;
					Normalizer.normalize("foo", Normalizer.Form.NFD);
					sNormalizerAvailable = 1;
				} catch(NoClassDefFoundError e) {}
			}
			return 1 == sNormalizerAvailable ? Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase() : s.toLowerCase(); 
		}
}
