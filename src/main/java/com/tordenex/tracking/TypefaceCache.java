package com.tordenex.tracking;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Typefaces loaded from the app's assets, each loaded once.
 */
public class TypefaceCache {

	private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

	/**
	 * The typeface of the font file at the given asset path, or null when it cannot be loaded.
	 */
	public static Typeface getTypeface(Context context, String assetPath) {
		synchronized (cache) {
			Typeface typeface = cache.get(assetPath);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
				} catch (RuntimeException e) {
					e.printStackTrace();
					return null;
				}
				cache.put(assetPath, typeface);
			}
			return typeface;
		}
	}
}
