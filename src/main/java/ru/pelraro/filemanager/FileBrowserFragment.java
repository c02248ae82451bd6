/*
 * Base for a folder page. It finds the storage roots, then lets the subclass set the folder to
 * show from its arguments; the subclass owns the adapter, the empty view and refreshing the list.
 * File taps flow from FileAdapter into onFileSelected, and opening another folder goes through the
 * hosting activity as Navigator.
 */
package ru.pelraro.filemanager;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A page of the file browser showing one folder ("extra_folder_path" argument; none: the top).
 * The storage roots are keyed "sdCard" for the primary one and by volume for the others.
 */
public abstract class FileBrowserFragment extends Fragment implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Opens another folder of the browser.
     */
    public interface Navigator {
        void navigateTo(String path);
    }

    protected FileAdapter adapter;
    protected View emptyView;
    protected Navigator navigator;
    protected Map<String, File> storageRoots;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement Navigator, or this cast throws ClassCastException on
        // attach.
        navigator = (Navigator) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Roots are found before setCurrentFolder, so the subclass can resolve the path against
        // them.
        storageRoots = findStorageRoots();
        setCurrentFolder(getArguments() != null ? getArguments().getString("extra_folder_path") : null);
    }

    private Map<String, File> findStorageRoots() {
        // LinkedHashMap keeps the primary root first and the other volumes in the order the system
        // lists them.
        Map<String, File> roots = new LinkedHashMap<>();
        roots.put("sdCard", Environment.getExternalStorageDirectory());
        // StorageVolume.getDirectory exists only from API 30, so older devices list just the
        // primary root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager storageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                File directory = volume.getDirectory();
                // Skips the primary volume, already stored under "sdCard", as well as volumes
                // without an accessible directory and those not mounted read-write; read-only
                // media fail the MEDIA_MOUNTED test.
                if (!volume.isPrimary() && directory != null && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    roots.put(directory.getAbsolutePath(), directory);
                }
            }
        }
        return roots;
    }

    /**
     * Needs an action bar on the activity. Taps on the up arrow reach the activity's options
     * handler, which goes back.
     */
    protected void setupToolbar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * The adapter must be assigned before this call, or it throws NullPointerException.
     */
    protected void setupAdapterListeners() {
        adapter.setOnFileClickListener(new FileAdapter.OnFileClickListener() {
            @Override
            public void onFileClick(File file) {
                onFileSelected(file);
            }
        });
    }

    protected abstract void onFileSelected(File file);

    protected abstract void setCurrentFolder(String path);

    protected abstract void refreshList();
}
