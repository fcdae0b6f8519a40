/*
 * Static setters let an outside wiring step place the presenter, typed PhotoViewerView, and the
 * view, typed PhotoViewerCallback, into a PhotoViewerActivity.
 */
package app.photo;

import com.zenrenix.obsavan.ui.photo_viewer.PhotoViewerActivity;

import com.zenrenix.obsavan.ui.photo_viewer.PhotoViewerView;

/**
 * Writes directly into PhotoViewerActivity fields.
 */
public abstract class PhotoViewerActivityInjector {

    public static void setPresenter(PhotoViewerActivity instance, PhotoViewerView presenter) {
        instance.presenter = presenter;
    }

    public static void setView(PhotoViewerActivity instance, PhotoViewerCallback view) {
        instance.view = view;
    }
}
