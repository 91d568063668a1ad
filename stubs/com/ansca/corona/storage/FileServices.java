// Stand-in for the engine's file services: only the MIME type lookup that plugins use.
package com.ansca.corona.storage;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

public class FileServices {
    public FileServices(Context context) {
    }

    /** The MIME type for the extension of the URI's file name, or null when unknown. */
    public String getMimeTypeFrom(Uri uri) {
        String name = uri.getLastPathSegment();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
