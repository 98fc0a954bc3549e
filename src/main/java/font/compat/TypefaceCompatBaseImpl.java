package font.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import font.provider.FontProviderContract.FontInfo;
import font.resources.FontsContract;

/**
 * Base class for the typeface creation implementations.
 */
class TypefaceCompatBaseImpl {

    @SuppressLint("BanConcurrentHashMap")
    private ConcurrentHashMap<Long, FontsContract.Entry> fontCache = new ConcurrentHashMap<>();

    /** Create a typeface object given a font entry. */
    public Typeface createFromFontFamily(Context context, FontsContract.Entry family,
                                         android.content.res.Resources resources, int style) {
        throw null;
    }

    /** Create a typeface from the given font infos. */
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
                                       FontInfo[] fonts, int style) {
        throw null;
    }

    /**
     * Create a typeface from multiple font families.
     *
     * @param context            A context
     * @param cancellationSignal A {@link CancellationSignal} which is used for canceling the typeface
     *                           creation.
     * @param families           A list of fonts for font families.
     * @param style              A font style.
     * @return A newly created Typeface. Maybe null if requested font is not available.
     */
    public Typeface createFromFontFamilies(Context context, CancellationSignal cancellationSignal,
                                           List<FontInfo[]> families, int style) {
        throw null;
    }

    /** Create a typeface object given a resource object. */
    public Typeface createFromResourcesFont(Context context, android.content.res.Resources resources,
                                            int id, String path, int style) {
        throw null;
    }
}
