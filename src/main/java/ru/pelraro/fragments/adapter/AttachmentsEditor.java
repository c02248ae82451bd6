/*
 * Keeps its own copy of the attachment list and hands out a read-only view of it. Two editors are
 * equal when they are of the same class and hold equal lists, whatever their listeners, and
 * hashCode follows the list to match.
 */
package ru.pelraro.fragments.adapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.AttachInformation;

/**
 * The files attached to a mail being written, with the listener of the screen that edits them.
 */
public class AttachmentsEditor {
    private final List<AttachInformation> mAttaches;
    private Listener mListener;

    public AttachmentsEditor() {
        this(Collections.<AttachInformation>emptyList());
    }

    public AttachmentsEditor(List<AttachInformation> attaches) {
        // The list is copied, so later changes to the caller's list do not reach the editor.
        mAttaches = new ArrayList<>(attaches);
    }

    /**
     * Copies the list, not the listener.
     */
    public AttachmentsEditor(AttachmentsEditor editor) {
        this(editor.mAttaches);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public List<AttachInformation> getAttaches() {
        return Collections.unmodifiableList(mAttaches);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return mAttaches.equals(((AttachmentsEditor) o).mAttaches);
    }

    @Override
    public int hashCode() {
        return mAttaches.hashCode();
    }

    public interface Listener {
    }
}
