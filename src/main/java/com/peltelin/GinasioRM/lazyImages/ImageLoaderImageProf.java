package com.peltelin.GinasioRM.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Photos of trainers and employees: the bitmap goes into the given view, unless another URL was
 * asked for that view meanwhile. When the photo can't be had, the view keeps what it shows.
 */
public class ImageLoaderImageProf extends ImageLoader {

    private final Map<ImageView, String> imageViews = new WeakHashMap<ImageView, String>();

    public ImageLoaderImageProf(Context context) {
        super(context, null);
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        imageViews.put(imageView, url);
        load(url, url, new Receiver() {
            @Override
            public void receive(Bitmap bitmap) {
                if (bitmap != null && url.equals(imageViews.get(imageView))) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }
}
