package net.prinono.redbutton.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Utils {

    /**
     * @return the image the bytes hold, or null when they hold none.
     */
    public static Bitmap decodeImage(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
