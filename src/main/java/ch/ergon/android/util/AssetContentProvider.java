/*
 * Exposes files from the app's assets through a content provider, so other code and apps can open
 * them by content URI. When the provider is created, it keeps the asset manager and builds a
 * static base URI from its own authority, which it reads from the package manager. setContentUri
 * can also set that URI directly. Reads go through openAssetFile, which turns the URI path into an
 * asset name. The query, insert, update, delete and type methods return null or 0 and change
 * nothing.
 */
package ch.ergon.android.util;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AssetContentProvider extends ContentProvider {
    private static final AppLog.TagLogger logger = new AppLog.TagLogger(AssetContentProvider.class);

    private AssetManager assetManager;
    /**
     * Static, so every instance shares it. It stays null if the authority lookup fails, because
     * that error is only logged.
     */
    private static Uri contentUri;

    public static void setContentUri(String contentUri) {
        AssetContentProvider.contentUri = Uri.parse(contentUri);
    }

    public void initContentUri() {
        Context applicationContext = getContext().getApplicationContext();
        PackageManager pm = applicationContext.getPackageManager();

        try {
            ProviderInfo info;

            // API level 33 added the overload that takes ComponentInfoFlags; older levels use the
            // int-flags form, where 0 asks for no extra data.
            if (Build.VERSION.SDK_INT >= 33) {
                info = pm.getProviderInfo(
                        new ComponentName(applicationContext, getClass().getName()),
                        PackageManager.ComponentInfoFlags.of(0L)
                );
            } else {
                info = pm.getProviderInfo(
                        new ComponentName(applicationContext, getClass().getName()),
                        0
                );
            }

            AssetContentProvider.setContentUri("content://" + info.authority);
        } catch (PackageManager.NameNotFoundException e) {
            logger.errorWithThrowable(e, "failed to initialize static field contentUri");
        }

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Must be set before openAssetFile runs; onCreate runs before the provider serves any
        // request.
        assetManager = getContext().getAssets();
        initContentUri();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // the asset name is the uri path without its leading slash
        String fileName = uri.getPath().substring(1);
        try {
            // A URI with path /docs/a.pdf opens the asset docs/a.pdf. openFd fails for assets
            // stored compressed, and that failure becomes the FileNotFoundException below.
            return assetManager.openFd(fileName);
        } catch (IOException e) {
            throw new FileNotFoundException("No asset found: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
