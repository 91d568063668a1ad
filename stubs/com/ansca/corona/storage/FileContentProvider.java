// Stand-in for the engine's content provider: serves, read-only, an absolute file path or a file
// of the app's assets through a content URI, so that other apps can open it.
package com.ansca.corona.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Builds content URIs whose single encoded path segment is the file name, which openFile decodes
 * back and opens read-only, copying a relative name's asset into the cache first; getType defers
 * to FileServices.
 */
public class FileContentProvider extends ContentProvider {
    public static Uri createContentUriForFile(Context context, String fileName) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".files")
                .appendPath(fileName).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return new FileServices(getContext()).getMimeTypeFrom(uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String fileName = uri.getLastPathSegment();
        File file = new File(fileName);
        if (!file.isAbsolute()) {
            // An asset is served from a copy in the cache folder.
            file = new File(getContext().getCacheDir(), fileName);
            file.getParentFile().mkdirs();
            try (InputStream asset = getContext().getAssets().open(fileName)) {
                Files.copy(asset, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new FileNotFoundException(fileName);
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
