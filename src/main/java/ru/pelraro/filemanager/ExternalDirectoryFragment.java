/*
 * Lists only the subdirectories of the current folder on external storage and opens a tapped entry
 * by handing its absolute path to the navigator. currentFolder drives everything: setCurrentFolder
 * chooses it, onSaveInstanceState stores it and onCreate restores it. onCreateView then builds the
 * list, adapter and empty view before calling refreshList, which reads currentFolder and fills the
 * adapter. When there is more than one storage root, the path "/" stands for a list of those roots
 * rather than a real directory.
 */
package ru.pelraro.filemanager;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.resources.R;

@LogConfig(logLevel = Level.V, logTag = "ExternalDirectoryBrowserFragment")
public class ExternalDirectoryFragment extends FileBrowserFragment  {
    private static final Log LOG = Log.getLog(ExternalDirectoryFragment.class);

    /**
     * Bundle key under which currentFolder survives recreation; onCreate reads it back.
     */
    private static final String CURRENT_FOLDER = "current_folder";

    /**
     * Either an absolute path or "/" for the list of roots; refreshList dereferences it, so it
     * must be set before onCreateView runs.
     */
    private String currentFolder;

    /**
     * The path travels in the arguments bundle under "extra_folder_path"; nothing in this class
     * reads that key back.
     */
    public static FileBrowserFragment newInstance(String path) {
        FileBrowserFragment fragment = new ExternalDirectoryFragment();

        Bundle args = new Bundle();
        args.putString("extra_folder_path", path);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.currentFolder = savedInstanceState.getString(CURRENT_FOLDER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        ((FileBrowserActivity) getActivity()).updateTitle(currentFolder);
        View rootView = inflater.inflate(R.layout.external_directory_fragment, parent, false);
        setupToolbar();
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        setupRecyclerView(recyclerView);

        // Starts with an empty array so the list has an adapter before refreshList supplies real
        // entries.
        adapter = new FileAdapter(getActivity(), new File[0]);
        recyclerView.setAdapter(adapter);
        setupAdapterListeners();
        emptyView = rootView.findViewById(R.id.folder_empty_view);
        // Runs last because refreshList writes to the adapter and emptyView assigned just above.
        refreshList();
        return rootView;
    }

    @Override
    protected void onFileSelected(File file) {
        navigator.navigateTo(file.getAbsolutePath());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString(CURRENT_FOLDER, currentFolder);
    }

    @Override
    protected void setCurrentFolder(String path) {
        // Example: with roots "sdCard" and one other, a null path becomes "/"; with "sdCard" alone
        // it becomes that root's absolute path. When fewer than two roots exist, one must be keyed
        // "sdCard".
        if (path == null && storageRoots.size() > 1) {
            currentFolder = "/";
        } else if (path == null){
            currentFolder = storageRoots.get("sdCard").getAbsolutePath();
        } else {
            currentFolder = path;
        }
    }

    @Override
    protected void refreshList() {
        File folder;
        if (!currentFolder.equalsIgnoreCase("/")) {
            folder = new File(currentFolder);
        } else if (storageRoots.size() > 1) {
            // Roots appear in the map's iteration order, unsorted, and the empty view is left as
            // it was.
            File[] roots = storageRoots.values().toArray(new File[storageRoots.size()]);
            adapter.setFiles(roots);
            return;
        } else { //displaying only one external storage
            folder = storageRoots.get("sdCard");
        }

        // File.listFiles returns null when the folder cannot be read or is not a directory, so
        // null and empty both lead to the empty view.
        File[] files = listDirectories(folder);
        if (files != null && files.length != 0) {
            emptyView.setVisibility(View.GONE);
            // File.compareTo orders whole pathnames lexicographically and, on Unix-like systems,
            // case-sensitively. For example "/sd/Music" sorts before "/sd/docs" because 'M' is
            // below 'd'.
            Arrays.sort(files, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareFiles((File) o1, (File) o2);
                }

                public int compareFiles(File file1, File file2) {
                    return file1.compareTo(file2);
                }
            });
            adapter.setFiles(files);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private File[] listDirectories(File dir) {
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Every animation frame redraws all rows.
        adapter.notifyDataSetChanged();
    }
}
