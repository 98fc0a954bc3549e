package font.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.core.content.res.FontResourcesParserCompat;

/**
 * Base class for the typeface creation implementations.
 */
class TypefaceCompatBaseImpl {

    @SuppressLint("BanConcurrentHashMap")
    private ConcurrentHashMap<Long, FontResourcesParserCompat.FontFamilyFilesResourceEntry> fontCache = new ConcurrentHashMap<>();

    /** Create a typeface object given a font entry. */
    public Typeface createFromFontFamily(Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry family,
                                         android.content.res.Resources resources, int style) {
        // `throw null` raises a NullPointerException, so calling any of these methods on a
        // subclass that does not override it always fails.
        throw null;
    }

    /** Create a typeface from the given font infos. */
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
                                       FontInfo[] fonts, int style) {
        // Same as above: without an override, this throws NullPointerException.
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
        // Same as above: without an override, this throws NullPointerException.
        throw null;
    }

    /** Create a typeface object given a resource object. */
    public Typeface createFromResourcesFont(Context context, android.content.res.Resources resources,
                                            int id, String path, int style) {
        // Same as above: without an override, this throws NullPointerException.
        throw null;
    }
}
