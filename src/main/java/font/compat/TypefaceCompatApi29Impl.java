/*
 * Builds android.graphics.Typeface objects on the platform Font, FontFamily and
 * Typeface.CustomFallbackBuilder APIs, from three sources: parsed font-resource entries,
 * font-provider FontInfo arrays, or a single font resource. Each create method first assembles a
 * FontFamily. It then picks the member whose weight and slant are nearest to the requested style
 * bits through findClosestFont and styleDistance, and gives that member's style to the Typeface. A
 * single font that fails with IOException is skipped. Any other exception is logged and the method
 * returns null, as it does when no font at all could be loaded.
 */
package font.compat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.core.content.res.FontResourcesParserCompat;

/**
 * Typeface creation for API 29 and later, based on the Font and FontFamily builders.
 */
public class TypefaceCompatApi29Impl extends TypefaceCompatBaseImpl {

    @Override
    public Typeface createFromFontFamily(Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry entry,
                                         Resources resources, int style) {

        // The builder is created lazily from the first font that loads, because FontFamily.Builder
        // takes a font in its constructor; it stays null if every entry fails.
        FontFamily.Builder family = null;
        try {
            FontResourcesParserCompat.FontFileResourceEntry[] fontData = entry.getEntries();
            for (FontResourcesParserCompat.FontFileResourceEntry itemData : fontData) {
                try {
                    // Each font takes its weight, italic flag, TTC index and variation settings
                    // from its parsed entry, so one family can hold several styles of the same
                    // typeface.
                    Font font = new Font.Builder(resources, itemData.getResourceId())
                        .setWeight(itemData.getWeight())
                        .setSlant(itemData.isItalic() ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                        .setTtcIndex(itemData.getTtcIndex())
                        .setFontVariationSettings(itemData.getVariationSettings())
                        .build();
                    if (family == null) {
                        family = new FontFamily.Builder(font);
                    } else {
                        family.addFont(font);
                    }
                } catch (IOException e) {
                    // Skip fonts that cannot be loaded.
                }
            }
            // An empty entry list, or one where every font threw IOException, yields no family and
            // is reported as null rather than as an exception.
            if (family == null) {
                return null;
            }

            FontFamily font = family.build();
            // The requested style only selects which member's style the Typeface reports; the
            // whole family is still handed to the builder.
            Font bestFont = findClosestFont(font, style);
            return new Typeface.CustomFallbackBuilder(font)
                    .setStyle(bestFont.getStyle())
                    .build();
        } catch (Exception e) {
            // Runtime failures, for example from building the family or the typeface, end here and
            // the method falls through to return null.
            Log.w("TypefaceCompatApi29Impl", "Font load failed", e);
        }
        return null;
    }

    @Override
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
                                       FontInfo[] fonts, int style) {
        final ContentResolver resolver = context.getContentResolver();
        try {
            // buildFontFamily returns null when none of the URIs could be opened and loaded.
            final FontFamily family =
                    buildFontFamily(cancellationSignal, fonts, resolver);
            if (family == null) {
                return null;
            }

            final Font font = findClosestFont(family, style);
            return new Typeface.CustomFallbackBuilder(family)
                    .setStyle(font.getStyle())
                    .build();
        } catch (Exception e) {
            Log.w("TypefaceCompatApi29Impl", "Font load failed", e);
        }
        return null;
    }

    @Override
    public Typeface createFromFontFamilies(Context context, CancellationSignal cancellationSignal,
                                           List<FontInfo[]> fontFamilies, int style) {
        final ContentResolver resolver = context.getContentResolver();
        try {
            // Only the first element becomes the primary family whose closest font sets the style.
            // An empty list makes get(0) throw, and the catch below turns that into null.
            final FontFamily family =
                    buildFontFamily(cancellationSignal, fontFamilies.get(0), resolver);
            // If the primary family cannot be built the whole result is null, even when later
            // families would load.
            if (family == null) {
                return null;
            }

            Typeface.CustomFallbackBuilder builder = new Typeface.CustomFallbackBuilder(family);
            // The remaining families are appended as custom fallbacks in list order. A family that
            // yields no fonts is skipped, so one unreadable family does not fail the whole
            // typeface.
            for (int i = 1; i < fontFamilies.size(); i++) {
                FontInfo[] info = fontFamilies.get(i);
                FontFamily fallback = buildFontFamily(cancellationSignal, info, resolver);
                if (fallback == null) {
                    continue;
                }
                builder.addCustomFallback(fallback);
            }
            // The style is matched against the primary family only; fallback families play no part
            // in the choice.
            final Font font = findClosestFont(family, style);
            return builder.setStyle(font.getStyle())
                    .build();
        } catch (Exception e) {
            Log.w("TypefaceCompatApi29Impl", "Font load failed", e);
        }
        return null;
    }


    @Override
    public Typeface createFromResourcesFont(Context context, android.content.res.Resources resources,
                                            int id, String path, int style) {
        try {
            // The style argument is not used here; the typeface takes whatever style the single
            // loaded font reports.
            final Font font = new Font.Builder(resources, id).build();
            FontFamily family = new FontFamily.Builder(font).build();
            return new Typeface.CustomFallbackBuilder(family)
                    .setStyle(font.getStyle())
                    .build();
        } catch (Exception e) {
            Log.w("TypefaceCompatApi29Impl", "Font load failed", e);
        }
        return null;
    }

    /**
     * Opens each FontInfo URI read-only under the cancellation signal and builds a Font from the
     * descriptor with that info's weight, slant and TTC index. The try-with-resources block closes
     * each descriptor after its font is built. A null descriptor or an IOException skips that
     * font, and null is returned when none loaded.
     */
    private static FontFamily buildFontFamily(CancellationSignal cancellationSignal,
                                              FontInfo[] fonts, ContentResolver resolver) {
        FontFamily.Builder b = null;
        for (FontInfo font : fonts) {
            try (ParcelFileDescriptor pfd =
                         resolver.openFileDescriptor(font.getUri(), "r", cancellationSignal)) {
                if (pfd == null) {
                    continue;
                }
                final Font f = new Font.Builder(pfd).setWeight(font.getWeight())
                        .setSlant(font.isItalic() ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                        .setTtcIndex(font.getTtcIndex())
                        .build();
                if (b == null) {
                    b = new FontFamily.Builder(f);
                } else {
                    b.addFont(f);
                }
            } catch (IOException e) {
                // Continue building FontFamily.
                Log.w("TypefaceCompatApi29Impl", "Font load failed", e);
            }
        }
        if (b == null) {
            return null;
        }
        return b.build();
    }

    /**
     * Maps the Typeface BOLD and ITALIC bits to a target of weight 700 or 400 with italic or
     * upright slant, then scans every member linearly. Only a strictly smaller distance replaces
     * the current pick, so on a tie the earlier font wins. Callers must pass a non-empty family,
     * because getFont(0) is read first.
     */
    private Font findClosestFont(FontFamily fontFamily, int style) {
        final int weight =
                (style & Typeface.BOLD) != 0
                        ? FontStyle.FONT_WEIGHT_BOLD
                        : FontStyle.FONT_WEIGHT_NORMAL;
        final int slant =
                (style & Typeface.ITALIC) != 0 ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT;
        final FontStyle desiredStyle = new FontStyle(weight, slant);
        Font closestFont = fontFamily.getFont(0);
        int minDistance = styleDistance(desiredStyle, closestFont.getStyle());

        for (int i = 1; i < fontFamily.getSize(); ++i) {
            final Font candidate = fontFamily.getFont(i);
            final int candidateDistance = styleDistance(desiredStyle, candidate.getStyle());
            if (candidateDistance < minDistance) {
                minDistance = candidateDistance;
                closestFont = candidate;
            }
        }
        return closestFont;
    }

    /**
     * The distance is the weight gap in whole hundreds (integer division) plus 2 for a slant
     * mismatch. For a bold-italic request (700, italic), regular upright 400 scores 3 + 2 = 5 and
     * bold upright 700 scores 0 + 2 = 2, so bold upright is chosen. A 50-unit weight gap counts as
     * 0.
     */
    private static int styleDistance(FontStyle a, FontStyle b) {
        return Math.abs(a.getWeight() - b.getWeight()) / 100 +
            (a.getSlant() == b.getSlant() ? 0 : 2);
    }
}
