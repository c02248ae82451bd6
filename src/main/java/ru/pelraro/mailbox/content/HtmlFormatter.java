package ru.pelraro.mailbox.content;

import android.text.TextUtils;

import java.util.List;

/**
 * Rewrites the HTML of a mail being written.
 */
public class HtmlFormatter {
    public HtmlFormatter(FormatterParams params) {
    }

    /**
     * Points each embedded image at its attachment: a reference to the attachment's local uri
     * becomes "cid:" + its content id. A null body stays null.
     */
    public String replaceAttachesWithCidLinks(String html, List<Attach> attaches) {
        if (html == null || attaches == null) {
            return html;
        }
        for (Attach attach : attaches) {
            if (!TextUtils.isEmpty(attach.getUri()) && !TextUtils.isEmpty(attach.getContentId())) {
                html = html.replace(attach.getUri(), "cid:" + attach.getContentId());
            }
        }
        return html;
    }

    public static class FormatterParams {
    }
}
