package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * An attachment of a mail. A local uri is set while it is being written; the content id names it
 * inside an HTML body.
 */
public class Attach implements Serializable {
    private String mPartId;
    private String mName;
    private long mSize;
    private String mContentType;
    private String mUri;
    private String mContentId;

    public Attach(String partId, String name, long size, String contentType) {
        mPartId = partId;
        mName = name;
        mSize = size;
        mContentType = contentType;
    }

    public String getPartId() {
        return mPartId;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    public String getContentId() {
        return mContentId;
    }
}
