package net.prinono.redbutton.service.scheduler.images;

import android.content.Context;

/**
 * Hands out the app's one ImageLoader.
 */
public class ImageLoaderFactory {

    private static ImageLoader loader;

    public static synchronized ImageLoader get(Context context) {
        if (loader == null)
            loader = new ImageLoader(context.getApplicationContext());
        return loader;
    }
}
