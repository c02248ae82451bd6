/*
 * Shows one gallery folder as a grid of media thumbnails and lets the user select items. The
 * selection itself lives in the hosting GalleryActivity, which is used as a SelectedFilesStore.
 * onAttach checks the host and reads the layouts from the theme. onCreateView then builds the
 * grid, its GridAdapter and a scroll observer, and thumbnail lists arrive later through
 * showThumbnails. The folder must be given through setFolder or restored from the saved bundle
 * before onResume, getBucketIds or navigateBack run. The scroll observer is registered with the
 * activity's observable only between onResume and onPause.
 */
package ru.pelraro.filemanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.filemanager.loaders.AsyncThumbnailLoader;
import ru.pelraro.filemanager.thumbsource.Thumbnail;
import ru.pelraro.filemanager.widget.CheckableView;
import ru.pelraro.filemanager.widget.CropCenterAndRotateImageView;
import ru.pelraro.uikit.scroll.observer.ScrollListener;
import ru.pelraro.uikit.scroll.observer.ScrollObservable;
import ru.pelraro.uikit.scroll.listener.RecyclerScrollListener;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.resources.R;

@LogConfig(logLevel = Level.V, logTag = "GalleryBrowserMediaFragment")
public class GalleryMediaFragment extends BaseGalleryFragment {
    private static final Log LOG = Log.getLog(GalleryMediaFragment.class);

    private GridAdapter adapter;
    /**
     * Display name and bucket ids of the folder shown; it is serialized into the saved-state
     * bundle under "folder".
     */
    private FolderData folder;
    /**
     * The host activity itself, assigned in onAttach; all tap and toggle handling reads and writes
     * selection through it.
     */
    private SelectedFilesStore<SelectedFileInfo> selection;

    /**
     * Item layout id read from the theme in readStyleAttributes, falling back to the default
     * gallery item layout.
     */
    private int itemLayoutRes;
    private int fragmentLayoutRes;
    private GridLayoutManager layoutManager;
    /**
     * Created in onCreateView and null before then; it is added to and removed from the activity's
     * scroll observable in onResume and onPause.
     */
    private BaseBrowser.BrowserScrollObserver browserObserver;
    private View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            folder = (FolderData) savedInstanceState.getSerializable("folder");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the action-bar work is guarded; the listener registration below runs whether or not
        // the fragment is added.
        if (isAdded()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_as_up);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(folder.getFolderName());
            GalleryActivity act = (GalleryActivity) getActivity();
            // Sets the activity's selection mode to its present value, so whatever
            // setSelectionMode applies runs again on every resume.
            act.setSelectionMode(act.isSelectionMode());
        }
        ((BaseBrowser)getActivity()).getScrollObservable().addListener(getBrowserObserver());
    }

    private ScrollListener getBrowserObserver() {
        return browserObserver;
    }

    @Override
    public void onPause() {
        // Undoes the registration from onResume, so a paused fragment receives no scroll events.
        super.onPause();
        ((BaseBrowser)getActivity()).getScrollObservable().removeListener(getBrowserObserver());
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putSerializable("folder", folder);
    }

    public void setFolder(FolderData folder) {
        this.folder = folder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The inherited galleryParams keeps its previous value when the fragment has no
            // arguments.
            galleryParams = (GalleryBaseFragment.GalleryParams) getArguments().getSerializable("GALLERY_SHOW_EXTRA_PARAMS");
        }
        // fragmentLayoutRes is already known here because onAttach, which reads the theme, runs
        // before onCreateView.
        View ret = inflater.inflate(fragmentLayoutRes, parent, false);
        setRecyclerView((RecyclerView)ret.findViewById(R.id.recycler_view));
        layoutManager = new GridLayoutManager(getActivity(), getSpanCount());
        getRecyclerView().setLayoutManager(layoutManager);
        adapter = new GridAdapter(getActivity());
        // Stable ids come from getItemId, which returns each thumbnail's media id, so the ids in
        // one list must be unique.
        adapter.setHasStableIds(true);
        setupRecyclerView(getRecyclerView(), layoutManager, adapter);
        // Built from the same layout manager and adapter that the grid uses, so scroll
        // notifications act on what is on screen.
        browserObserver = new BaseBrowser.BrowserScrollObserver(layoutManager, adapter);
        emptyView = ret.findViewById(R.id.media_empty_view);

        getRecyclerView().setAdapter(adapter);
        ScrollObservable observable = ((BaseBrowser)getActivity()).getScrollObservable();
        // Grid scrolls are forwarded to the activity's observable, where browserObserver listens
        // while the fragment is resumed.
        getRecyclerView().setOnScrollListener(new RecyclerScrollListener(getActivity(), observable));

        return ret;
    }

    @Override
    protected View getEmptyView() {
        return emptyView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected int getItemSpacing() {
        return getResources().getDimensionPixelSize(R.dimen.gallery_item_spacing);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is needed twice: as GalleryActivity for navigation and selection mode, and as
        // the SelectedFilesStore below.
        if (!(activity instanceof GalleryActivity)) {
            throw new IllegalStateException(activity + " must extends GalleryActivity");
        }

        selection = (GalleryActivity)activity;
        readStyleAttributes();
    }

    private void readStyleAttributes() {
        TypedArray typedArray = null;
        try {
            // A null attribute set means only the current theme supplies values. The finally block
            // recycles the TypedArray even if a lookup throws.
            typedArray = getActivity().getTheme().obtainStyledAttributes(null, R.styleable.GalleryMediaFragment, 0, 0);
            fragmentLayoutRes = typedArray.getResourceId(R.styleable.GalleryMediaFragment_fragmentLayout, R.layout.gallery_media_fragment);
            itemLayoutRes = typedArray.getResourceId(R.styleable.GalleryMediaFragment_itemLayout, R.layout.gallery_media_item);
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    @Override
    public void navigateBack() {
        GalleryActivity activity = (GalleryActivity)getActivity();
        if (activity != null) {
            // There are three outcomes. A non-root folder without bucket ids closes the activity.
            // An empty back stack shows a freshly built gallery fragment. Otherwise the previous
            // back-stack entry is restored.
            if (!isRootFolder() && getBucketIds() == null) {
                activity.finish();
            } else {
                FragmentManager fm = activity.getSupportFragmentManager();
                if (fm.getBackStackEntryCount() == 0) {
                    // When the intent carries no "GALLERY_SHOW_EXTRA_PARAMS", the factory receives
                    // null.
                    GalleryBaseFragment.GalleryParams galleryParams = null;
                    if (activity.getIntent().getSerializableExtra("GALLERY_SHOW_EXTRA_PARAMS") != null) {
                        galleryParams = (GalleryBaseFragment.GalleryParams) activity.getIntent().getSerializableExtra("GALLERY_SHOW_EXTRA_PARAMS");
                    }
                    activity.showFragment(GalleryFragmentFactory.createGalleryFragment(galleryParams), false);
                } else {
                    fm.popBackStack();
                    // Runs the pop now instead of at the next scheduled pass, so the fragment
                    // change is complete when navigateBack returns.
                    fm.executePendingTransactions();
                }
            }
        }
    }

    @Override
    protected Collection<Long> getBucketIds() {
        // An empty set maps to null, which navigateBack reads as "no buckets". Example: {} gives
        // null, while {12, 40} returns that same live set, not a copy.
        return folder.getFolderBucketIds().isEmpty() ? null : folder.getFolderBucketIds();
    }

    @Override
    protected void showThumbnails(List<Thumbnail> thumbnailList) {
        // Replaces the whole list; GridAdapter.setThumbnails then redraws every cell.
        adapter.setThumbnails(thumbnailList);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public SelectedFilesStore<SelectedFileInfo> getSelection() {
        return selection;
    }

    // Selects every shown item, or clears them all if all are already selected.
    @Override
    public void toggleSelection() {
        // Items are compared by media id only, because SelectedFileInfo equality ignores the path.
        // Before the folder's thumbnails arrive there is nothing shown, as with an empty list.
        List<Thumbnail> thumbnails = adapter.getThumbnails() != null ? adapter.getThumbnails() : new ArrayList<Thumbnail>();
        List<SelectedFileInfo> selectedFileInfoList = new ArrayList<>(thumbnails.size());
        for (Thumbnail thumbnail : thumbnails) {
            selectedFileInfoList.add(SelectedFileInfo.fromThumbnail(thumbnail));
        }
        int selectedCount = 0;

        // Counting happens before any change, so the decision reflects the selection as it was
        // when the toggle began.
        for (SelectedFileInfo fileInfo : selectedFileInfoList) {
            if (selection.isSelected(fileInfo)) {
                selectedCount++;
            }
        }
        // Example: with 5 shown and 3 selected, 3 != 5, so the 2 missing items are selected. With
        // 5 of 5 selected, all are cleared. An empty grid gives 0 == 0 and clears nothing.
        if (selectedCount != thumbnails.size()) {
            for (SelectedFileInfo fileInfo : selectedFileInfoList) {
                if (!selection.isSelected(fileInfo)) {
                    selection.setSelected(fileInfo, true);
                }
            }
        } else {
            for (SelectedFileInfo fileInfo : selectedFileInfoList) {
                selection.setSelected(fileInfo, false);
            }
        }
        adapter.notifyDataSetChanged();
        // The store is notified once, after the whole batch of setSelected calls.
        selection.notifyChanged();
    }

    @LogConfig(logLevel = Level.V, logTag = "GridAdapter")
    public class GridAdapter extends RecyclerView.Adapter<GridAdapter.ItemHolder> {
        private final Log LOG = Log.getLog(GridAdapter.class);
        /**
         * Null until the first setThumbnails; getItemCount reports 0 in that state.
         */
        private List<Thumbnail> thumbnails;
        private final LayoutInflater inflater;
        private int thumbSize;
        private long cacheSize;
        private PlaceholderProvider placeholder;
        private Context context;

        public GridAdapter(Context context) {
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.thumbSize = getThumbSize();
            // The cache is sized for one screen of cells plus 5 spare. Example: 3 columns and 4
            // rows give 17 items.
            this.cacheSize = getCacheSize(getSpanCount() * getRowCount() + 5);
            this.placeholder = new PlaceholderProvider(getPlaceholderConfig());
            this.context = context;
        }

        public void setThumbnails(List<Thumbnail> thumbnails) {
            this.thumbnails = thumbnails;
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return thumbnails == null ? 0 : thumbnails.size();
        }

        public Thumbnail getThumbnail(int position) {
            // The null result applies only when no list is set. With a list, an out-of-range
            // position throws.
            return thumbnails != null ? thumbnails.get(position) : null;
        }

        /**
         * Linear search by media id, returning -1 when the id is absent or no list is set.
         * Example: ids [7, 9, 12] and a file with id 9 give 1.
         */
        public int indexOfFile(SelectedFileInfo file) {
            if (thumbnails != null) {
                for (int i = 0; i < thumbnails.size(); i++) {
                    if (thumbnails.get(i).getMediaId() == file.getId()) {
                        return i;
                    }
                }
            }
            return -1;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LOG.d("onCreateViewHolder");
            return new ItemHolder(parent);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            Thumbnail thumbnail = getThumbnail(position);
            holder.thumbnail = thumbnail;
            LOG.d("onBindViewHolder, holder.item.mediaId = " + holder.thumbnail.getMediaId() + ", position = " + position + ", view = " + holder.thumbnailView.getTag());
            // The badge container is visible only for thumbnails that carry a badge.
            holder.container.setVisibility(thumbnail.getBadge() != null ? View.VISIBLE : View.GONE);
            holder.thumbnailView.setBackgroundDrawable(getPlaceholderConfig().getDrawable());
            // The placeholder background and cleared image come before the asynchronous load, so a
            // reused holder never shows the previous item's picture while the new one loads.
            holder.thumbnailView.setImageDrawable(null);
            AsyncThumbnailLoader.getInstance(context).loadThumbnail(thumbnail, holder.thumbnailView, thumbSize, thumbSize, placeholder, cacheSize);
            // The checkbox is matched through SelectedFileInfo equality, which compares media ids
            // only.
            holder.checkBox.setChecked(selection.isSelected(SelectedFileInfo.fromThumbnail(thumbnail)));
        }

        @Override
        public void onViewDetachedFromWindow(ItemHolder holder) {
            super.onViewDetachedFromWindow(holder);
            LOG.d("onViewDetached, holder.item.mediaId = " + holder.thumbnail.getMediaId() + ", position = " + holder.getAdapterPosition()  + ", view = " + holder.itemView);
        }

        @Override
        public void onViewRecycled(ItemHolder holder) {
            super.onViewRecycled(holder);
            // Dropping the image on recycle keeps a stale picture from reappearing when the holder
            // is bound to another item.
            holder.thumbnailView.setImageDrawable(null);
            LOG.d("onViewRecycled, holder.item.mediaId = " + holder.thumbnail.getMediaId() + ", position = " + holder.getAdapterPosition()  + ", view = " + holder.itemView);
        }

        @Override
        public void onViewAttachedToWindow(ItemHolder holder) {
            super.onViewAttachedToWindow(holder);
        }

        @Override
        public long getItemId(int position) {
            // Returns the media id that backs the stable ids; the 0 branch applies only when no
            // list is set, where the item count is also 0.
            return thumbnails != null ? thumbnails.get(position).getMediaId() : 0;
        }

        public List<Thumbnail> getThumbnails() {
            return thumbnails;
        }

        public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            Thumbnail thumbnail;
            CropCenterAndRotateImageView thumbnailView;
            CheckableView checkBox;
            ImageView icon;
            View container;

            public ItemHolder(ViewGroup parent) {
                // Uses the adapter's inflater and the theme-chosen item layout; the whole item
                // view receives taps.
                super(inflater.inflate(itemLayoutRes, parent, false));
                itemView.setOnClickListener(this);
                thumbnailView = (CropCenterAndRotateImageView)itemView.findViewById(R.id.thumbnail);
                thumbnailView.initialize();

                checkBox = (CheckableView)itemView.findViewById(R.id.checkbox);
                icon = (ImageView)itemView.findViewById(R.id.icon);

                // Only some item layouts contain the icon view, so its absence is allowed.
                if (icon != null) {
                    icon.setImageDrawable(VectorDrawableCompat.create(GalleryMediaFragment.this.getResources(), R.drawable.ic_media_icon, null));
                }
                container = itemView.findViewById(R.id.badge_container);
            }

            @Override
            public void onClick(View view) {
                // The adapter position is used so the click maps to the current data, not to a
                // stale layout position. A tap before the next layout pass has none and does nothing.
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                SelectedFileInfo file = SelectedFileInfo.fromThumbnail(getThumbnail(position));
                // In selection mode a tap simply flips this item's state.
                if (((GalleryActivity) getActivity()).isSelectionMode()) {
                    boolean selected = selection.isSelected(file);
                    selection.setSelected(file, !selected);
                } else {
                    // Refresh the items that were selected before this click
                    final List<SelectedFileInfo> selectedFileInfos= ((GalleryActivity) getActivity()).getSelectedFileInfos();
                    selection.setSelected(file, true);
                    for (SelectedFileInfo prevFile : selectedFileInfos) {
                        // Rows of previously selected files that are in this grid are redrawn;
                        // files from other folders give -1 and are skipped.
                        final int prevPosition = adapter.indexOfFile(prevFile);
                        if (prevPosition >= 0) {
                            adapter.notifyItemChanged(prevPosition);
                        }
                    }
                }
                // A non-null payload marks this as a partial change, so RecyclerView's default
                // animator rebinds the same holder instead of cross-fading to a new one.
                adapter.notifyItemChanged(getRecyclerView().getChildAdapterPosition(view), new Object());
                // Listeners of the store are told about the change only after all rows have been
                // marked for redraw.
                selection.notifyChanged();
            }
        }
    }

    /**
     * A serializable pair of a display name and bucket ids, kept in the fragment's saved-state
     * bundle.
     */
    public static class FolderData implements Serializable {
        private final String mFolderName;
        /**
         * A HashSet, so duplicate ids collapse: [3, 3, 8] becomes {3, 8}. The getter returns this
         * live set.
         */
        private Set<Long> mFolderBucketIds = new HashSet<>();

        public FolderData(String folderName, Collection<Long> folderBucketIds) {
            mFolderName = folderName;
            // The constructor copies the given ids, so later changes to the caller's collection do
            // not affect this object. A null collection throws at addAll.
            mFolderBucketIds.addAll(folderBucketIds);
        }

        public String getFolderName() {
            return mFolderName;
        }

        public Set<Long> getFolderBucketIds() {
            return mFolderBucketIds;
        }
    }
}
