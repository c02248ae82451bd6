package ru.pelraro.filemanager;

/**
 * Holds the files picked on a screen and tells the screen when the picking changed.
 */
public interface SelectedFilesStore<T> {
    boolean isSelected(T file);

    void setSelected(T file, boolean selected);

    void notifyChanged();
}
