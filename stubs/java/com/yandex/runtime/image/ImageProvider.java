// Stand-in for the Yandex MapKit SDK (not served by the registries): keeps the state the app sets, draws nothing.
package com.yandex.runtime.image;

import android.graphics.Bitmap;

public class ImageProvider {
    private final Bitmap image;
    private final String id;

    private ImageProvider(Bitmap image, String id) {
        this.image = image;
        this.id = id;
    }

    public static ImageProvider fromBitmap(Bitmap image) {
        return new ImageProvider(image, String.valueOf(System.identityHashCode(image)));
    }

    public static ImageProvider fromBitmap(Bitmap image, boolean cacheable, String id) {
        return new ImageProvider(image, id);
    }

    public String getId() {
        return id;
    }

    public Bitmap getImage() {
        return image;
    }
}
