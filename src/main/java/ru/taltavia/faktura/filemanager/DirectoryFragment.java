/*
 * Shows a browsable file list inside a host activity and hands the file the user picks back to
 * that activity. A null current directory means the root screen, built from primary storage, extra
 * mount points read from /proc/mounts and the filesystem root. Any other directory shows its
 * children behind a ".." row. Opening a directory pushes the previous place and its scroll
 * position onto a history stack, and back pops it. The history and the current directory are saved
 * with the instance state and restored before the first listing. The host must implement the
 * delegate interface, which supplies allowed extensions and receives the title and the selected
 * file.
 */
package ru.taltavia.faktura.filemanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.taltavia.faktura.filemanager.model.FileItem;
import ru.taltavia.faktura.filemanager.model.HistoryEntry;
import ru.taltavia.faktura.filemanager.ui.DirectoryAdapter;
import ru.taltavia.faktura.filemanager.ui.EmptyRecyclerView;
import ru.taltavia.faktura.filemanager.utils.FileUtilities;

public class DirectoryFragment extends Fragment implements DirectoryAdapter.OnItemClickListener {

    /**
     * Set in onAttach from the host activity; updateContent calls it, so it must be set before the
     * first listing in onCreateView.
     */
    private ChooseFileActivityDelegate delegate;

    /**
     * Backing list shared with the adapter; it is cleared and refilled in place and then the
     * adapter is notified, so the adapter keeps the same list object.
     */
    private ArrayList<FileItem> items = new ArrayList<>();
    /**
     * Stack of earlier places, newest last; a null entry stands for the root screen, pushed when a
     * directory is opened from it.
     */
    private ArrayList<HistoryEntry> history = new ArrayList<>();

    /**
     * Directory being shown, or null for the root screen.
     */
    private FileItem currentDir;
    private DirectoryAdapter listAdapter;
    private LinearLayoutManager layoutManager;
    private EmptyRecyclerView list;
    /**
     * Extensions accepted for selection; null or empty lets every readable non-empty file through.
     */
    private List<String> allowedExt;

    public static final String HISTORY_STATE = "fm_history_state";
    public static final String CURRENT_DIR_STATE = "fm_current_dir_state";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fm_files_list, container, false);

        listAdapter = new DirectoryAdapter(items);

        View emptyView = root.findViewById(R.id.directory_empty_view);
        list = root.findViewById(R.id.directory_recycler_view);
        layoutManager = new LinearLayoutManager(getContext());

        list.setLayoutManager(layoutManager);
        list.setAdapter(listAdapter);

        list.setEmptyView(emptyView);

        listAdapter.setOnItemClickListener(this);

        // On recreation, restore the place and history written by onSaveInstanceState before
        // listing, so the user sees the same directory again.
        if (savedInstanceState != null) {
            currentDir = savedInstanceState.getParcelable(CURRENT_DIR_STATE);
            history = savedInstanceState.getParcelableArrayList(HISTORY_STATE);
        }
        updateCurrentDir();

        return root;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting throws ClassCastException if the host activity does not implement
        // ChooseFileActivityDelegate.
        delegate = (ChooseFileActivityDelegate) getActivity();
        allowedExt = delegate.getAllowedExt();
    }

    public void updateCurrentDir() {
        updateContent(currentDir);
    }

    /**
     * Lists the item's directory, or the root screen for null, then records it as current and
     * sends its title to the toolbar; HistoryEntry objects also pass through here because they are
     * FileItems.
     */
    private void updateContent(FileItem item) {
        if (item != null) {
            listFiles(item.getFile());
        } else {
            listRoots();
        }
        this.currentDir = item;
        delegate.updateToolBarName(getCurrentTitle());
    }

    public String getCurrentTitle() {
        return currentDir == null ? getString(R.string.fm_choose_a_file) : currentDir.getTitle();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Clicks with a position outside the current list are ignored.
        if (position < 0 || position >= items.size())
            return;

        FileItem item = items.get(position);
        File file = item.getFile();
        // Only the ".." row has no file, so clicking it acts like back.
        if (file == null) {
            onBackPressed();
        } else if (file.isDirectory()) {
            // Save where the user was: the first visible row and its top pixel offset, so back can
            // scroll to the same spot; from the root screen the entry stays null, and back turns
            // that into the root listing again.
            HistoryEntry historyEntry = null;
            if (currentDir != null) {
                historyEntry = new HistoryEntry(currentDir, layoutManager.findFirstVisibleItemPosition(), list.getChildAt(0).getTop());
            }
            history.add(historyEntry);
            // If the directory cannot be listed, a toast is shown and the current list stays as it
            // was.
            if (!listFiles(file)) {
                return;
            }
            updateContent(item);
            // A newly opened directory starts at the top.
            layoutManager.scrollToPosition(0);
        } else if (!file.canRead()) {
            Toast.makeText(getContext(), "AccessError", Toast.LENGTH_SHORT).show();
            return;
        } else if (file.length() == 0) {
            return;
        } else {
            // A file is refused only when it has a non-empty extension that is absent from the
            // allowed list; files without an extension are passed on.
            if (allowedExt != null && !allowedExt.isEmpty()) {
                String ext = FileUtilities.getExtension(file.getName());
                if (ext != null && ext.length() > 0 && !allowedExt.contains(ext))
                {
                    Toast.makeText(getContext(), R.string.fm_not_allowed_file, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            delegate.selectFile(file);
        }
    }

    /**
     * Rebuilds items from the directory's children; returns false and leaves items untouched when
     * FileUtilities returns null.
     */
    private boolean listFiles(File dir) {
        List<File> files = FileUtilities.getFileListByDirPath(dir);
        if (files == null) {
            Toast.makeText(getContext(), "UnknownError", Toast.LENGTH_SHORT).show();
            return false;
        }
        items.clear();
        // The ".." row is always position 0 of a directory listing.
        items.add(FileItem.getBackItem());

        for (File f : files) {
            // Names starting with a dot are hidden.
            if (f.getName().startsWith(".")){
                continue;
            }
            items.add(new FileItem(f));
        }
        listAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Builds the root screen in a fixed order: primary storage first, then other storage mount
     * points, then the filesystem root.
     */
    private void listRoots() {
        items.clear();

        String internalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        items.add(FileItem.getRootItem(getContext(), internalRoot));
        try {
            // Mount points sharing a device with the primary storage are skipped
            BufferedReader bufReader = new BufferedReader(new FileReader("/proc/mounts"));
            // Mount points grouped by device (first field of a /proc/mounts line), plus every
            // accepted mount point (second field) in file order.
            HashMap<String, ArrayList<String>> uniqNodes = new HashMap<>();
            ArrayList<String> validLines = new ArrayList<>();
            String activeRoot = null;
            String line;
            while ((line = bufReader.readLine()) != null) {
                // Keep only lines that mention common storage paths, and drop asec, tmpfs and none
                // entries.
                if ((line.contains("/mnt") ||
                        line.contains("/storage") ||
                        line.contains("/sdcard")) &&
                        !line.contains("asec") &&
                        !line.contains("tmpfs") &&
                        !line.contains("none")) {
                    String[] info = line.split(" ");
                    if (!uniqNodes.containsKey(info[0])) {
                        uniqNodes.put(info[0], new ArrayList<String>());
                    }
                    uniqNodes.get(info[0]).add(info[1]);
                    // Record the device mounted at the primary storage path so that all its other
                    // mount points can be dropped.
                    if (info[1].equals(internalRoot)) {
                        activeRoot = info[0];
                    }
                    validLines.add(info[1]);
                }
            }
            bufReader.close();

            // Example: device A is mounted at the primary path and at /mnt/a, device B at
            // /storage/b; A's paths are removed, so only /storage/b is added. If the primary path
            // never appears, no extra entries are added.
            if (activeRoot != null) {
                ArrayList<String> activeSubNodes = uniqNodes.get(activeRoot);
                if (activeSubNodes != null) {
                    validLines.removeAll(activeSubNodes);
                }
                for (String lineItem : validLines) {
                    // One entry that fails is logged and skipped without losing the rest.
                    try {
                        items.add(FileItem.getExternalItem(getContext(), lineItem));
                    } catch (Exception e) {
                        Log.e("Choose file ex", e.toString());
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Choose file ex", e.toString());
        }

        // Added even after a read failure, so the root screen always shows primary storage and the
        // system root.
        items.add(FileItem.getSystemRoot());
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Pops the newest history entry and shows it with its saved scroll; a null entry brings back
     * the root screen at the top. Returns false when the stack is empty, so the caller can handle
     * back itself.
     */
    public boolean onBackPressed() {
        if(history.size() > 0) {
            HistoryEntry entry = history.remove(history.size() - 1);
            updateContent(entry);

            int itemPosition = entry == null ? 0 : entry.getScrollItem();
            int itemOffset = entry != null ? entry.getScrollOffset() : 0;
            layoutManager.scrollToPositionWithOffset(itemPosition, itemOffset);

            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both values are read back in onCreateView under the same keys.
        outState.putParcelableArrayList(HISTORY_STATE, history);
        outState.putParcelable(CURRENT_DIR_STATE, currentDir);
    }

    /**
     * Implemented by the host activity: it supplies allowed extensions and receives title changes
     * and the final selected file.
     */
    public interface ChooseFileActivityDelegate {
        void updateToolBarName(String name);
        void selectFile(File file);
        List<String> getAllowedExt();
    }

}
