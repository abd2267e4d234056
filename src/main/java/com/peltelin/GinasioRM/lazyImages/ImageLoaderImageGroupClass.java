package com.peltelin.GinasioRM.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;

import com.peltelin.GinasioRM.library.ClassItem;

/**
 * Images of the group classes, cached under the image's name. The class item gets the bitmap,
 * and its card shows it; when the image can't be had, the card keeps the gym's logo.
 */
public class ImageLoaderImageGroupClass extends ImageLoader {

    public ImageLoaderImageGroupClass(Context context) {
        super(context, null);
    }

    public void DisplayImage(String url, String nomeImagem, final ClassItem item) {
        load(url, nomeImagem == null ? url : nomeImagem, new Receiver() {
            @Override
            public void receive(Bitmap bitmap) {
                if (bitmap != null) {
                    item.setImagem(bitmap);
                }
            }
        });
    }
}
