/*
 * Loads images into ImageView widgets by key, using an optional memory cache, an optional disk
 * cache and network requests. The static factories and load helpers build workers with a cache
 * directory, a size and placeholder or error drawables, and return the worker so callers can reuse
 * it. loadImage serves a memory hit at once; on a miss it shows a placeholder, tags the view with
 * the key, registers the view with the worker's listener and sends a GetImage request. When the
 * request finishes, the listener finds each view whose tag still equals the returned name and
 * hands it to setImageDrawable, which caches and displays the bitmap.
 */
package ru.taltavia.faktura.multibank.util.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Set;

import ru.taltavia.faktura.chat.utils.ImageLoader;
import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.RequestManager;
import ru.taltavia.faktura.multibank.api.datadroid.listener.NotVisibleRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetImage;
import ru.taltavia.faktura.multibank.model.BankIcon;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

/**
 * This class contains data prepare and cache function.
 */
public class ImageWorker implements ImageLoader {

    /**
     * Guards disk-cache writes so that background saves started by this worker run one at a time.
     */
    private final Object httpDiskCacheLock = new Object();

    /**
     * Memory cache size handed to ImageCache.getInstance; every worker uses the same value.
     */
    private static final int DEFAULT_MEM_CACHE_SIZE = 3072;
    /**
     * Stays null when no memory cache was requested or no current activity existed at
     * construction, so every use checks for null first.
     */
    private ImageCache imageCache;
    private boolean hasDiskCache;
    private CacheParameters cacheParameters;

    /**
     * Resource shown while a download is pending; it stays 0 unless a factory sets it.
     */
    private int loadingBitmap;
    /**
     * When 0, a failed load leaves the view showing whatever it already shows, because
     * setImageDrawable skips setImageResource.
     */
    private int errorBitmap;
    /**
     * When true, each drawable is mutated before it is set, so a state change on one view's
     * drawable does not spread to other drawables built from the same bitmap.
     */
    private boolean needOwnConstantState;

    /**
     * Static, so one manager is created on the first download and shared by all workers.
     */
    private static RequestManager requestManager;
    /**
     * Created lazily, one per worker, and holds every view still waiting for this worker's
     * downloads.
     */
    private ImageListener imageListener;

    /**
     * The memory cache is created only when hasMemoryCache is set, keyed by the cache parameters'
     * URL.
     */
    protected ImageWorker(CacheParameters cacheParameters, boolean hasDiskCache, boolean hasMemoryCache) {
        this.cacheParameters = cacheParameters;
        this.hasDiskCache = hasDiskCache;
        if (hasMemoryCache) {
            addImageCache(cacheParameters.getUrl());
        }
    }

    /**
     * Memory cache only, no disk cache, with a fallback icon on failure.
     */
    public static ImageWorker freeDocCache(int width) {
        ImageWorker worker = new ImageWorker("img/", width, false);
        worker.errorBitmap = R.drawable.ic_dsf_default;
        return worker;
    }

    /**
     * Disk cache only; with imageCache null, each disk save also prunes the disk directory.
     */
    public static ImageWorker freeDocNewCache() {
        return new ImageWorker(
                new CacheParameters("img/", -1)
                        .setDiskUrl("img/fd/"),
                true, false);
    }

    /**
     * Memory-only worker whose cache parameters use the same value for both dimensions.
     */
    public static ImageWorker bannerSmallCache(int width) {
        ImageWorker worker = new ImageWorker(
                new CacheParameters("img/banner/", width, width, false)
                , false, true);
        worker.errorBitmap = R.drawable.ic_dsf_default;
        return worker;
    }

    public static ImageWorker bannerCache() {
        return new ImageWorker(
                new CacheParameters("img/banner/", -1, -1, false)
                        .setDiskUrl("img/fd/"),
                true, false);
    }

    public static ImageWorker loadCardDesign(ImageWorker imageWorker,
                                             String iconName,
                                             ImageView imageView) {
        // An empty name shows the default card and retags the view with "undefined", so a late
        // result for an earlier name no longer matches this view.
        if (TextUtils.isEmpty(iconName)) {
            imageView.setImageResource(R.drawable.card_product_def);
            imageView.setTag("undefined");
            return imageWorker;
        }
        if (imageWorker == null) {
            Drawable drawable = ContextCompat.getDrawable(imageView.getContext(), R.drawable.card_product_def);
            // The worker is sized to the default drawable's intrinsic size, or -1 in each
            // dimension if that drawable cannot be loaded.
            int width = drawable == null ? -1 : drawable.getIntrinsicWidth();
            int height = drawable == null ? -1 : drawable.getIntrinsicHeight();
            imageWorker = new ImageWorker(
                    new CacheParameters("img/cardDesign/", width, height, false)
                    , false, true);
            imageWorker.errorBitmap = R.drawable.card_product_def;
            imageWorker.loadingBitmap = R.drawable.card_product_ghost;
        }

        imageWorker.loadImage(iconName, imageView);
        return imageWorker;
    }

    public static ImageWorker loadCategoryIcon(ImageWorker imageWorker, String iconName, ImageView view) {
        // Unlike the other helpers, an empty name leaves the current image in place and only
        // retags the view.
        if (TextUtils.isEmpty(iconName)) {
            view.setTag("undefined");
            return imageWorker;
        }
        if (imageWorker == null) {
            imageWorker = new ImageWorker("img/pfm/", -1, true);
        }
        imageWorker.loadImage(iconName, view);
        return imageWorker;
    }

    public static ImageWorker loadPfmIcon(ImageWorker imageWorker, String iconName, ImageView imageView) {
        if (TextUtils.isEmpty(iconName)) {
            imageView.setImageResource(R.drawable.ic_pfm_other);
            imageView.setTag("undefined");
            return imageWorker;
        }
        if (imageWorker == null) {
            imageWorker = getPfmCache();
        }
        imageWorker.loadImage(iconName, imageView);
        return imageWorker;
    }

    public static ImageWorker getPfmCache() {
        ImageWorker worker = new ImageWorker("img/pfm/", Metrics.PFM_IMG_SIZE, true);
        worker.errorBitmap = R.drawable.ic_pfm_other;
        return worker;
    }

    public static ImageWorker loadLoyaltyIcon(ImageWorker imageWorker, String iconName, ImageView imageView) {
        if (TextUtils.isEmpty(iconName)) {
            // An empty name hides the view; it is made visible again before any real load.
            imageView.setVisibility(View.GONE);
            imageView.setTag("undefined");
            return imageWorker;
        }
        imageView.setVisibility(View.VISIBLE);
        if (imageWorker == null) {
            imageWorker = getLoyaltyCache();
        }
        imageWorker.loadImage(iconName, imageView);
        return imageWorker;
    }

    private static ImageWorker getLoyaltyCache() {
        ImageWorker worker = new ImageWorker("img/loyalty/", -1, false);
        worker.needOwnConstantState = true;
        return worker;
    }

    public static ImageWorker loadBankLogo(ImageWorker imageWorker,
                                           ImageView view,
                                           BankIcon bankIcon,
                                           int defaultLogo) {
        // A null bankIcon gives a null name and a transparent color, which leads to the
        // default-logo branch.
        String logoName = bankIcon == null ? null : bankIcon.getSmallIconName();

        int color = bankIcon == null ? UiUtils.TRANSPARENT : bankIcon.getBackgroundColor();
        if (TextUtils.isEmpty(logoName)) {
            view.setImageDrawable(UiUtils.getBankLogo(view.getContext(), color, defaultLogo));
            view.setTag("undefined");
        } else {
            Drawable placeholder = null;
            // The placeholder is built only when the memory cache cannot supply the logo; on a hit
            // loadImage ignores it anyway, and on a miss with a null placeholder it falls back to
            // loadingBitmap.
            if (imageWorker == null || imageWorker.imageCache == null || !imageWorker.imageCache.hasBitmapInMemCache(logoName)) {
                placeholder = UiUtils.getBankLogo(view.getContext(), color, defaultLogo);
            }
            if (imageWorker == null) {
                imageWorker = new ImageWorker("img/bankLogo/", -1, true);
            }
            imageWorker.loadImage(logoName, view, placeholder);
        }
        return imageWorker;
    }

    /**
     * Constructor Class with cache.
     *
     * @param imageDir - path to cache directory
     * @param imageSize - size of the loaded images
     */
    public ImageWorker(String imageDir, int imageSize, boolean hasDiskCache) {
        this(new CacheParameters(imageDir, imageSize), hasDiskCache, true);
    }

    /**
     * Load image from cache by image id(url) into background thread
     *
     * @param data - id (url)
     * @param imageView - view for output image
     */
    @Override
    public void loadImage(String data, ImageView imageView) {
        loadImage(data, imageView, null);
    }

    private void loadImage(String data, ImageView imageView, Drawable drawable) {
        // Returns quietly on null key or view; the view's tag and image are not changed.
        if (data == null || imageView == null) {
            return;
        }

        Bitmap bitmap = imageCache != null ? imageCache.getBitmapFromMemCache(data) : null;
        if (bitmap != null) {
            Drawable b = new BitmapDrawable(imageView.getContext().getResources(), bitmap);
            imageView.setImageDrawable(needOwnConstantState ? b.mutate() : b);
        } else {
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            } else {
                imageView.setImageResource(loadingBitmap);
            }

            // The tag must be set before the request goes out, because the listener compares it
            // with the returned name to decide which views get the result.
            imageView.setTag(data);
            if (imageListener == null) {
                imageListener = new ImageListener();
            }
            imageListener.add(imageView);
            downloadUrlToStream(data, imageListener);
        }
    }

    /**
     * Load a bitmap from cache
     *
     * @param data  Key for lookup the image
     * @return a bitmap
     */
    public Bitmap getImageDrawable(String data) {
        if (data != null && imageCache != null) {
            return imageCache.getBitmapFromMemCache(data);
        }
        return null;
    }

    /**
     * Create the memory cache
     *
     * @param mTag Cache tag
     */
    private void addImageCache(String mTag) {
        // The memory cache depends on the activity that is current at construction; without one,
        // the worker runs with no memory cache.
        FragmentActivity activity = FakturaApp.getInstance().getCurrentBaseActivity();
        if (activity != null) {
            imageCache = ImageCache.getInstance(activity.getSupportFragmentManager(), DEFAULT_MEM_CACHE_SIZE, mTag);
        }
    }

    /**
     *
     * @param data image url
     * @param imageView
     * @param bitmap
     */
    protected void setImageDrawable(String data, ImageView imageView, Bitmap bitmap, boolean saveInDB) {
        // A failed download arrives here with a null bitmap; the error drawable is shown only if
        // one was configured.
        if (bitmap == null) {
            if (errorBitmap != 0) {
                imageView.setImageResource(errorBitmap);
            }
            return;
        }

        // The bitmap is cached before it is displayed, so the next loadImage for this key is a
        // memory hit.
        saveImageInCache(data, bitmap, saveInDB);

        Drawable b = new BitmapDrawable(imageView.getContext().getResources(), bitmap);
        imageView.setImageDrawable(needOwnConstantState ? b.mutate() : b);
    }

    /**
     * Save image to memory cache and, if needed, to disk cache
     * @param data image url
     * @param bitmap
     */
    public void saveImageInCache(String data, Bitmap bitmap, boolean saveInDB) {
        if (imageCache != null) {
            imageCache.addBitmapToCache(data, bitmap);
        }

        // Disk writes need both the caller's flag and a disk-enabled worker, and run on a new
        // thread so the UI thread does not block on file I/O.
        if (saveInDB && hasDiskCache) {
            new Thread(() -> {
                // Add to disk cache
                synchronized (httpDiskCacheLock) {
                    try {
                        DiskCache diskCache = DiskCache.open(cacheParameters.getDiskUrl());
                        diskCache.save(data, bitmap);
                        // Disk-only workers prune the disk directory after each save.
                        if (imageCache == null) {
                            DiskCache.deleteLastsInCache(cacheParameters.getDiskUrl(), 5);
                        }
                    } catch (IOException e) {
                        // An I/O failure is reported and the save is dropped; the image already
                        // shown stays in place.
                        FakturaApp.crashlytics.recordException(e);
                        e.printStackTrace();
                    }
                    httpDiskCacheLock.notifyAll();
                }
            }).start();
        }
    }

    /**
     * Load image from url in background
     *
     * @param urlString String addition
     * @param requestListener Request listener
     */
    public void downloadUrlToStream(String urlString, RequestListener requestListener) {
        // The request gets the cache parameters and the disk flag; results come back through
        // requestListener.
        Request imagesRequest = new GetImage(urlString, cacheParameters, hasDiskCache)
                .addListener(requestListener);
        if (requestManager == null) {
            requestManager = RequestManager.from();
        }
        requestManager.execute(imagesRequest);
    }

    private class ImageListener extends NotVisibleRequestListener {
        /**
         * Soft references let views that are no longer in use be collected while a download is
         * pending; cleared entries are removed during the next setImage pass.
         */
        private final Set<SoftReference<ImageView>> imageViewReferences = new ArraySet<>();

        protected void add(ImageView imageView) {
           imageViewReferences.add(new SoftReference<>(imageView));
        }

        private void setImage(Bundle bundle, String imageId) {
            Iterator<SoftReference<ImageView>> refIter = imageViewReferences.iterator();
            while (refIter.hasNext()) {
                ImageView imageView = refIter.next().get();
                if (imageView == null) {
                    refIter.remove();
                    continue;
                }

                String tag = String.valueOf(imageView.getTag());
                // A success takes the name from the "img_name" bundle entry, and an error takes
                // the request's image id. For example, a view tagged "a.png" and then reused for
                // "b.png" skips the "a.png" result and stays registered until "b.png" arrives.
                String arg = bundle == null ? imageId : bundle.getString("img_name");
                if (arg != null && arg.equals(tag)) {
                    // On error the bitmap is null, so setImageDrawable shows the error drawable.
                    Bitmap bitmap = bundle != null ? (Bitmap) bundle.getParcelable("saved_bundle_data") : null;
                    // Defaults to true when the bundle lacks "need_save", and is false on error.
                    boolean needSave = bundle != null && bundle.getBoolean("need_save", true);

                    ImageWorker.this.setImageDrawable(arg, imageView, bitmap, needSave);
                    // Only matched views are removed; views waiting for other keys stay
                    // registered.
                    refIter.remove();
                }
            }
        }

        @Override
        public void setBundle(Bundle bundle) {
            setImage(bundle, null);
        }

        @Override
        public void onError(Request request) {
            // A request that is not a GetImage yields a null id, so no view matches and nothing
            // changes.
            setImage(null, request instanceof GetImage ?
                    ((GetImage) request).getImageId() : null);
        }
    }
}
