package ru.pelraro.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Builds the subject of a reply: "Re: " before the original subject.
 */
public class SubjectBuilder {
    // Leading "Re:", "Re[2]:", "Fwd:" or "Fw:" prefixes, any case, repeated.
    private static final Pattern PREFIXES = Pattern.compile("^((re|fwd?)(\\[\\d+\\])?:\\s*)+", Pattern.CASE_INSENSITIVE);

    private String mSubject;
    private String mEmptySubstitute;

    public SubjectBuilder(String subject) {
        mSubject = subject == null ? "" : subject.trim();
    }

    /**
     * Used in place of an empty original subject.
     */
    public SubjectBuilder setEmptySubstitute(String emptySubstitute) {
        mEmptySubstitute = emptySubstitute;
        return this;
    }

    /**
     * Drops the reply and forward prefixes the original already has, so they do not pile up.
     */
    public SubjectBuilder normalize() {
        mSubject = PREFIXES.matcher(mSubject).replaceFirst("");
        return this;
    }

    public String build() {
        String subject = mSubject;
        if (TextUtils.isEmpty(subject) && mEmptySubstitute != null) {
            subject = mEmptySubstitute;
        }
        return "Re: " + subject;
    }
}
