/*
 * Shows a list of FileItem rows in a RecyclerView, inflating fm_item for each row and filling its
 * icon, title and subtitle from the item at that position. Row clicks go from each view holder to
 * one OnItemClickListener, which the adapter hands to a holder when it creates it. The listener
 * must therefore be set before the first holder is made, because a later call does not reach
 * holders that already exist.
 */
package ru.taltavia.faktura.filemanager.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.filemanager.R;
import ru.taltavia.faktura.filemanager.model.FileItem;

public class DirectoryAdapter
        extends RecyclerView.Adapter<DirectoryAdapter.DirectoryViewHolder> {

    /**
     * The list is kept by reference, not copied, and getItemCount and binding read it directly, so
     * changes to it show only after the RecyclerView is notified.
     */
    private List<FileItem> mFiles;

    public DirectoryAdapter(List<FileItem> files) {
        this.mFiles = files;
    }

    private LayoutInflater inflater;

    @Override
    public DirectoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created from the first parent's context and reused for every later row.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        View v = inflater.inflate(R.layout.fm_item, parent, false);
        return new DirectoryViewHolder(v, mOnItemClickListener);
    }

    @Override
    public void onBindViewHolder(DirectoryViewHolder holder, int position) {
        FileItem fileItem = mFiles.get(position);
        holder.mFileImage.setImageResource(fileItem.getFileType().getIcon());
        holder.mFileSubtitle.setText(fileItem.getSubtitle(holder.itemView.getContext()));
        holder.mFileTitle.setText(fileItem.getTitle());
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    public static class DirectoryViewHolder extends RecyclerView.ViewHolder {
        private ImageView mFileImage;
        private TextView mFileTitle;
        private TextView mFileSubtitle;

        public DirectoryViewHolder(View itemView, final OnItemClickListener clickListener) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition gives the row's position in the adapter at click time,
                    // not the one it was bound with, so the listener indexes the same list that
                    // binding reads.
                    clickListener.onItemClick(view, getAdapterPosition());
                }
            });
            mFileImage = itemView.findViewById(R.id.item_file_image);
            mFileTitle = itemView.findViewById(R.id.item_file_title);
            mFileSubtitle = itemView.findViewById(R.id.item_file_subtitle);
        }
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
