package net.prinono.redbutton.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.prinono.redbutton.fragment.PromotionOverviewFragment;

import org.apache.commons.codec.binary.Base64;

/**
 * A disk cache of promotion images: one file per promotion name, named by the name's URL-safe
 * Base64, in the app's cache folder. It is closed until opened, and again after close(); a closed
 * cache holds nothing.
 */
public class ImageCache {

    private static final String TAG = ImageCache.class.getSimpleName();

    private static final String CACHE_FOLDER = "images";

    private static ImageCache instance;

    private File folder;

    public static synchronized ImageCache getInstance() {
        if (instance == null)
            instance = new ImageCache();
        return instance;
    }

    public synchronized void open(Context context) {
        folder = PromotionOverviewFragment.getCacheDir(context, CACHE_FOLDER);
        folder.mkdirs();
    }

    public synchronized boolean isClosed() {
        return folder == null;
    }

    public synchronized boolean contains(String name) {
        return folder != null && file(name).isFile();
    }

    /**
     * @return the image bytes stored for the name, or null when there are none.
     */
    public synchronized byte[] get(String name) {
        if (!contains(name))
            return null;
        File file = file(name);
        byte[] data = new byte[(int) file.length()];
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < data.length)
                    read += in.read(data, read, data.length - read);
            } finally {
                in.close();
            }
            return data;
        } catch (IOException e) {
            Log.e(TAG, "Error reading " + name + ": " + e);
            return null;
        }
    }

    public synchronized void put(String name, byte[] data) {
        if (folder == null)
            return;
        try {
            FileOutputStream out = new FileOutputStream(file(name));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + name + ": " + e);
        }
    }

    /**
     * Deletes every stored image.
     */
    public synchronized void clear() {
        File[] files = folder == null ? null : folder.listFiles();
        if (files != null)
            for (File file : files)
                file.delete();
    }

    public synchronized void close() throws IOException {
        folder = null;
    }

    private File file(String name) {
        return new File(folder, Base64.encodeBase64URLSafeString(name.getBytes()));
    }
}
