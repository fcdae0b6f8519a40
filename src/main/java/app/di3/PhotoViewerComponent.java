package app.di3;

import static dagger.internal.Preconditions.checkBuilderRequirement;
import static dagger.internal.Preconditions.checkNotNull;
import static dagger.internal.Preconditions.checkNotNullFromProvides;

import app.di.PhotoViewerModule;
import app.photo.PhotoViewerActivityInjector;

import com.zenrenix.obsavan.ui.photo_viewer.PhotoViewerActivity;

/**
 * Holds the builder and injector for the photo viewer screen. It is abstract and is never
 * instantiated itself.
 */
public abstract class PhotoViewerComponent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Impl {
        public final PhotoViewerModule module;

        public Impl(PhotoViewerModule moduleParam) {
            this.module = moduleParam;
        }

        /** The presenter goes in before the view, and both are built from this injector's module. */
        public void inject(PhotoViewerActivity instance) {
            PhotoViewerActivityInjector.setPresenter(instance, checkNotNullFromProvides(module.createPhotoViewerPresenter()));
            PhotoViewerActivityInjector.setView(instance, checkNotNullFromProvides(module.createPhotoViewerView()));
        }
    }

    public static final class Builder {
        public PhotoViewerModule module;

        public Builder photoViewerModule(PhotoViewerModule module) {
            this.module = checkNotNull(module);
            return this;
        }

        public Impl build() {
            checkBuilderRequirement(module, PhotoViewerModule.class);
            return new Impl(module);
        }
    }
}
