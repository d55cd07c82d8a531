package ru.taltavia.faktura.multibank.util.image;

/**
 * Параметры загрузки картинок: путь на сервере (он же тег кэша в памяти), папка кэша на диске
 * и размер, до которого картинка уменьшается (-1 - исходный размер).
 */
public class CacheParameters {
    private final String url;
    private final int width;
    private final int height;
    private final boolean fitSize;
    private String diskUrl;

    /**
     * @param size ширина и высота, в которые вписывается картинка
     */
    public CacheParameters(String url, int size) {
        this(url, size, size, true);
    }

    /**
     * @param fitSize true - картинка уменьшается до вписывания в width x height; false - только
     *                прореживается (inSampleSize), оставаясь не меньше этих размеров
     */
    public CacheParameters(String url, int width, int height, boolean fitSize) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.fitSize = fitSize;
        diskUrl = url;
    }

    /**
     * Папка кэша на диске, если она отличается от пути на сервере
     */
    public CacheParameters setDiskUrl(String diskUrl) {
        this.diskUrl = diskUrl;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getDiskUrl() {
        return diskUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isFitSize() {
        return fitSize;
    }
}
