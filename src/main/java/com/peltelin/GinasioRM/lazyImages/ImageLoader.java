/*
 * Fetches images on a pool of three worker threads. Each image is looked up first in an in-memory
 * map, then in a file under the app's cache directory, and is downloaded only when both miss; the
 * result is handed to a Receiver callback. DisplayImage routes an exercise's image into the
 * SubPlanoTreino, onto the first exercise's button and into the exercise list adapter. load is the
 * shared entry point the subclasses call with their own keys. Bitmaps are decoded at a
 * power-of-two sample size so the longest side over that size is at most MAX_SIZE.
 */
package com.peltelin.GinasioRM.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;

import com.peltelin.GinasioRM.R;
import com.peltelin.GinasioRM.VirtualGymListExercisesActivity;
import com.peltelin.GinasioRM.library.SubPlanoTreino;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images off the main thread, keeps them in a memory and a file cache, and hands each
 * bitmap over on the main thread. Used for the exercise images of a training plan; the trainer
 * photos and the class images use the same engine through its subclasses.
 */
public class ImageLoader {

    /** Longest side kept, so that a bitmap stays small enough for lists and Intent extras. */
    private static final int MAX_SIZE = 400;

    /**
     * Called on the main thread after a background load, or directly on the caller's thread on a
     * memory hit. A null bitmap means the image couldn't be had.
     */
    interface Receiver {
        void receive(Bitmap bitmap);
    }

    /**
     * Synchronized because worker threads put into it while the calling thread reads. It is never
     * trimmed, only emptied by clearCache.
     */
    private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * At most three loads run at once, and further ones queue.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final File cacheDir;
    protected final Context context;
    /**
     * The only exercise whose bitmap also goes on the button passed to DisplayImage, matched by
     * identity.
     */
    private final SubPlanoTreino firstExercise;

    public ImageLoader(Context context, SubPlanoTreino firstExercise) {
        this.context = context;
        this.firstExercise = firstExercise;
        cacheDir = new File(context.getCacheDir(), "imagens");
        cacheDir.mkdirs();
    }

    /**
     * The exercise gets the image, or the no_exercise picture when it can't be had, and the
     * list on screen is refreshed.
     */
    public void DisplayImage(String url, final SubPlanoTreino exercise, final ImageButton button) {
        load(url, url, new Receiver() {
            @Override
            public void receive(Bitmap bitmap) {
                // A failed load falls back to the no_exercise drawable, so the exercise always
                // gets a bitmap.
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_exercise);
                }
                exercise.setImageExercise(bitmap);
                if (button != null && exercise == firstExercise) {
                    button.setImageBitmap(bitmap);
                }
                // The static adapter is null when the list screen isn't up, but the bitmap is
                // still kept on the exercise.
                if (VirtualGymListExercisesActivity.adapter != null) {
                    VirtualGymListExercisesActivity.adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /** Hands the bitmap of url (null when it fails) to the receiver on the main thread. */
    void load(final String url, final String key, final Receiver receiver) {
        // A hit is delivered before load returns. A miss always goes to the pool, so the same key
        // asked for twice before the first load finishes is queued twice.
        Bitmap cached = memoryCache.get(key);
        if (cached != null) {
            receiver.receive(cached);
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(url, key);
                // Failures are not cached in memory, so a later call tries again.
                if (bitmap != null) {
                    memoryCache.put(key, bitmap);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.receive(bitmap);
                    }
                });
            }
        });
    }

    private Bitmap getBitmap(String url, String key) {
        // The file is named by the key's hashCode; for example, the key "a" is stored as file 97.
        File file = new File(cacheDir, String.valueOf(key.hashCode()));
        Bitmap bitmap = decodeFile(file);
        if (bitmap != null) {
            return bitmap;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            // Any status other than 200 returns null without creating the file. Redirects are
            // followed before this check.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(file);
            Utils.CopyStream(is, os);
            os.close();
            is.close();
            conn.disconnect();
            bitmap = decodeFile(file);
            // A downloaded file that doesn't decode is deleted, so the next call downloads it
            // again rather than failing on the same file.
            if (bitmap == null) {
                file.delete();
            }
            return bitmap;
        } catch (Throwable ex) {
            file.delete();
            return null;
        }
    }

    private static Bitmap decodeFile(File file) {
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // The bounds-only decode allocates no pixels, and a file that isn't an image reports no
        // size and gives null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int scale = 1;
        // For example, with a 1000×700 image, 1000/1 and 1000/2 exceed 400 but 1000/4 = 250 does
        // not, so the scale is 4 and the image decodes to about 250×175.
        while (Math.max(bounds.outWidth, bounds.outHeight) / scale > MAX_SIZE) {
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * Queued or running loads are not stopped and can fill both caches again.
     */
    public void clearCache() {
        memoryCache.clear();
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
