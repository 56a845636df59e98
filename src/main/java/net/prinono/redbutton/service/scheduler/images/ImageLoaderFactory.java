package net.prinono.redbutton.service.scheduler.images;

import android.content.Context;

/**
 * Hands out ImageLoaders. They keep no state of their own, so any of them may finish what another
 * started.
 */
public class ImageLoaderFactory {

    public static ImageLoader get(Context context) {
        return new ImageLoader(context.getApplicationContext());
    }
}
