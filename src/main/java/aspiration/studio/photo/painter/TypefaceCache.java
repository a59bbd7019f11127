package aspiration.studio.photo.painter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * <p>The typeface cache that store the loaded typeface resources for
 * later re-use</p>
 *
 */
public final class TypefaceCache {
    
    /**
     * <p>The hash table that used to store the typeface</p>
     */
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    /**
     * <p>Get the reference to the desired typeface object</p>
     * 
     * @param context the reference to the context of the application
     * @param name the name of the typeface resource
     * @return the reference to the desired typeface object, or null if it
     *         could not be loaded
     */
	public static Typeface getTypeface(final Context context,
			final String name) {
    	// The whole lookup and load runs under the table's lock, so two threads can never load the
    	// same font at once.
    	synchronized (cache) {
        if (!cache.containsKey(name)) {
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), name);
                    // Only successful loads are cached; a failed name is tried again on every
                    // call.
                    cache.put(name, t);
                } catch (Exception e) {
                	Log.e("Typefaces", "Could not get typeface '" + name + "' because "
                            + e.getMessage());
                    // A failed load returns null, so callers must handle a missing typeface.
                    return null;
                }
        }
        return cache.get(name);
    	}
	}
}
