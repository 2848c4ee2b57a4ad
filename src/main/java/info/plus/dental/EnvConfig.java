/*
 * Fixed app settings: server host names, a twelve-hour span in milliseconds, item ids, and the
 * names used for preferences, the image cache and price files.
 */
package info.plus.dental;

public final class EnvConfig
{
    public static final String HOSTNAME_PHOTO = "http://dental-app.example";
    public static final String HOSTNAME = HOSTNAME_PHOTO + "/z_app";

    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms, which is twelve hours.
     */
    public static final long stopTimeMilli = 12 * 60 * 60 * 1000;
    public static final String[] arrItemIds = { "coin_1000", "coin_2000", "coin_4000"};

    public static final String SHAREDPREFERENCES_NAME = "atlas";

    public static final String IMAGE_CACHE_NAME = "atlas_imagecache";

    public static final int IMAGE_CACHE_MAX_SIZE_KB = 20480;

    public static final String unitPriceInfoFileExtention = "dentplan";

    public static final String priceFileDirName = "AtlasUnitPrice";
}
