package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images from the MIDlet's resources, keeping those asked to be cached.
 */
public final class ImageLoader {

	private static Hashtable	cache	= null;

	private ImageLoader() {
	}

	/**
	 * @param path resource path of the image
	 * @param useCache when true the image is kept, and a later call returns the kept one
	 * @return the image, or null when it can't be read
	 */
	public static Image load(final String path, final boolean useCache) {
		if (useCache) {
			prepareCache();
			if (cache.containsKey(path)) {
				return (Image)cache.get(path);
			}
		}
		Image img = null;
		try {
			img = Image.createImage(path);
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
		if (useCache) {
			cache.put(path, img);
		}
		return img;
	}

	// drops every kept image, so the memory can be reclaimed
	public static void clearCache() {
		cache = null;
	}

	// makes an empty cache ready when none is held
	public static void prepareCache() {
		if (cache == null) {
			cache = new Hashtable();
		}
	}
}
