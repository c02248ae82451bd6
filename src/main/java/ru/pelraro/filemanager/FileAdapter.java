/*
 * Shows one text row per file name in an array. Each row's holder listens for taps and passes the
 * file at its current adapter position to the listener, if one is set.
 */
package ru.pelraro.filemanager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

/**
 * Rows of file names; a tap hands the row's file to the listener.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileHolder> {

    public interface OnFileClickListener {
        void onFileClick(File file);
    }

    private final LayoutInflater mInflater;
    private File[] mFiles;
    private OnFileClickListener mListener;

    public FileAdapter(Context context, File[] files) {
        mInflater = LayoutInflater.from(context);
        // The array must not be null, since getItemCount reads its length.
        mFiles = files;
    }

    public void setFiles(File[] files) {
        mFiles = files;
        // Rebinds every row, since no item-level change is known.
        notifyDataSetChanged();
    }

    public void setOnFileClickListener(OnFileClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mFiles.length;
    }

    @Override
    public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the platform's one-line row layout; its text1 view receives the file name.
        return new FileHolder(mInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(FileHolder holder, int position) {
        holder.mName.setText(mFiles[position].getName());
    }

    /**
     * This is an inner class, so a tap reads the adapter's current array and listener, and later
     * setFiles or setOnFileClickListener calls reach rows that already exist.
     */
    class FileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView mName;

        FileHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // The position is NO_POSITION while a row is being removed or the data changes before
            // the next layout; skipping it avoids indexing the array with -1.
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onFileClick(mFiles[position]);
            }
        }
    }
}
