package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;

import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.IOUtils;
import ru.taltavia.faktura.multibank.util.image.CacheParameters;
import ru.taltavia.faktura.multibank.util.image.DiskCache;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Загрузка картинки с сервера банка (путь из {@link CacheParameters} + id картинки) с уменьшением
 * до нужного размера. Если есть дисковый кэш, сначала картинка ищется в нем.
 */
public class GetImage extends Request {
    private static final String IMAGE_NAME = "img_name";

    private String imageId;
    private String diskUrl;
    private int width;
    private int height;
    private boolean fitSize;

    public GetImage(String imageId, CacheParameters parameters, boolean hasDiskCache) {
        super(parameters.getUrl() + imageId, NetworkConnection.Method.GET);
        setContentType(CONTENT_IMAGE);
        this.imageId = imageId;
        diskUrl = parameters.getDiskUrl();
        width = parameters.getWidth();
        height = parameters.getHeight();
        fitSize = parameters.isFitSize();
        if (hasDiskCache) {
            addActions(REQUIRED);
        }
    }

    public String getImageId() {
        return imageId;
    }

    /**
     * Картинка из дискового кэша: сохранять ее повторно не нужно
     */
    @Override
    public Bundle preprocess() {
        Bitmap bitmap = DiskCache.open(diskUrl).get(imageId);
        if (bitmap == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        putImage(bundle, bitmap);
        bundle.putBoolean("need_save", false);
        return bundle;
    }

    @Override
    public boolean parseIs(InputStream is, Bundle bundle) {
        try {
            putImage(bundle, decode(IOUtils.streamToByteArray(is)));
            return true;
        } catch (IOException e) {
            FakturaApp.crashlytics.recordException(e);
            return false;
        }
    }

    private void putImage(Bundle bundle, Bitmap bitmap) {
        bundle.putString(IMAGE_NAME, imageId);
        bundle.putParcelable("saved_bundle_data", bitmap);
    }

    private Bitmap decode(byte[] data) {
        boolean sized = width > 0 && height > 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (sized) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap != null && sized && fitSize && (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
            float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(imageId);
        dest.writeString(diskUrl);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeByte((byte) (fitSize ? 1 : 0));
    }

    private GetImage(Parcel in) {
        super(in);
        imageId = in.readString();
        diskUrl = in.readString();
        width = in.readInt();
        height = in.readInt();
        fitSize = in.readByte() == 1;
    }

    public static final Parcelable.Creator<GetImage> CREATOR = new Parcelable.Creator<GetImage>() {
        @Override
        public GetImage createFromParcel(Parcel in) {
            return new GetImage(in);
        }

        @Override
        public GetImage[] newArray(int size) {
            return new GetImage[size];
        }
    };
}
