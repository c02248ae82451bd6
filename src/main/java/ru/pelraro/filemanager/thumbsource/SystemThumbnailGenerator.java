package ru.pelraro.filemanager.thumbsource;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Asks the system to scan a media file, which makes its thumbnails for later loads.
 */
public class SystemThumbnailGenerator {

    public void generate(Context context, Thumbnail thumbnail) {
        MediaScannerConnection.scanFile(context, new String[]{thumbnail.getFile().getPath()}, null, null);
    }
}
