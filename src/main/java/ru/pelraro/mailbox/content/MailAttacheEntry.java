package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A local file picked to be attached to a new mail: its uri (file or content) and its size.
 */
public class MailAttacheEntry {
    private final Uri mUri;
    private final long mFileSizeInBytes;

    public MailAttacheEntry(Uri uri, long fileSizeInBytes) {
        mUri = uri;
        mFileSizeInBytes = fileSizeInBytes;
    }

    public long getFileSizeInBytes() {
        return mFileSizeInBytes;
    }

    /**
     * Opens the content on the calling thread; a content uri may have to fetch it first.
     */
    public InputStream getInputStreamBlocking(Context context) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(mUri);
        if (stream == null) {
            throw new FileNotFoundException("Can't open " + mUri);
        }
        return stream;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MailAttacheEntry that = (MailAttacheEntry) o;
        return mFileSizeInBytes == that.mFileSizeInBytes && mUri.equals(that.mUri);
    }

    @Override
    public int hashCode() {
        return 31 * mUri.hashCode() + (int) (mFileSizeInBytes ^ (mFileSizeInBytes >>> 32));
    }
}
