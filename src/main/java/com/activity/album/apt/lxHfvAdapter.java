/*
 * Feeds a sectioned grid from album groups. setData and setSdGroups only store the local and
 * camera lists; setFilter, removePaths and deleteSelected call rebuild, which copies the chosen
 * list's matching files into sections, sorts them and tells the grid and the count listener. The
 * adapter callbacks then read only sections, so every shown header has at least one file under it.
 * Each item holder hangs its changeListener on the bound MediaFile, so progress reported from
 * another thread redraws the cell on the UI thread. Selection flags sit on the files themselves,
 * so selectAll, the counts and the delete walk the shown sections.
 */
package com.activity.album.apt;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mjx.holystone.R;
import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.AlbumGroup;
import unnamed.FileManager;
import unnamed.FileUtils;
import unnamed.MediaFile;
import unnamed.SdCardCommander;

/**
 * Album grid: one header row per group (a date, "Album" or "SD Card") followed by the group's
 * files as square cells. It holds the local groups and the camera's SD groups, and shows one of
 * them, filtered to photos or videos, by setFilter. Selection lives on the MediaFile objects.
 */
public class lxHfvAdapter extends SectionedRecyclerViewAdapter<lxHfvAdapter.MyHeaderViewHolder, lxHfvAdapter.MyItemViewHolder, RecyclerView.ViewHolder> {
    public static final String TAG = "lxHfvAdapter";

    /**
     * section and position are indexes into sections as they were when the view was bound.
     */
    public interface ItemListener {
        void onItemClick(lxHfvAdapter adapter, MyItemViewHolder holder, AlbumGroup group, int section, MediaFile file, int position);

        void onHeaderClick(lxHfvAdapter adapter, MyHeaderViewHolder holder, AlbumGroup group, int section);
    }

    /**
     * Called with the shown file count at the end of every rebuild, so after each filter change,
     * removal or delete.
     */
    public interface CountListener {
        void onCountChanged(int count);
    }

    /**
     * A shown group: the group and those of its files that pass the filter, newest first.
     */
    public static class Section {
        public final AlbumGroup group;
        /**
         * Filled by rebuild with the files AlbumGroup.matches accepts for mediaType, then sorted
         * by the files' natural order; rebuild keeps the Section only when this list is not empty.
         */
        public final List<MediaFile> files = new ArrayList<>();

        public Section(AlbumGroup group) {
            this.group = group;
        }
    }

    public static class MyHeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;

        public MyHeaderViewHolder(TextView titleText) {
            super(titleText);
            this.titleText = titleText;
        }
    }

    /**
     * Not static, so the cell can read the adapter's context, spacing and selectMode.
     */
    public class MyItemViewHolder extends RecyclerView.ViewHolder {
        public final ImageView thumbView;
        public final ImageView playView;
        public final ImageView checkView;
        public final TextView stateText;
        /**
         * The file shown; bind moves changeListener from the previous file to this one.
         */
        public MediaFile file = null;
        /** The image file shown, so progress updates do not reload it. */
        public String thumbPath = null;
        /** Given to the bound file: its download runs off the UI thread. */
        public final Runnable changeListener = new Runnable() {
            @Override
            public void run() {
                // Posting puts updateState on the UI thread whichever thread calls run; it reads
                // file when it runs, so a recycled holder draws its newer file.
                itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateState();
                    }
                });
            }
        };

        public MyItemViewHolder(FrameLayout cell) {
            super(cell);
            // Half the gap on each side, so two neighbouring cells together leave the full
            // spacing; e.g. spacing 8 gives padding 4.
            int pad = (int) (spacing / 2);
            cell.setPadding(pad, pad, pad, pad);
            thumbView = new ImageView(context);
            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(thumbView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            playView = new ImageView(context);
            playView.setImageResource(R.mipmap.file_playbtn_def);
            // bind replaces these sizes with a third of the cell, so the play icon sits centred at
            // that size.
            cell.addView(playView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            checkView = new ImageView(context);
            checkView.setScaleType(ImageView.ScaleType.FIT_END);
            // bind sizes the tick to a quarter of the cell, in the top end corner.
            cell.addView(checkView, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP | Gravity.END));
            stateText = new TextView(context);
            stateText.setTextColor(0xFFFFFFFF);
            stateText.setGravity(Gravity.CENTER);
            stateText.setShadowLayer(2, 0, 0, 0xFF000000);
            // A strip along the bottom; bind sets its height to a quarter of the cell.
            cell.addView(stateText, new FrameLayout.LayoutParams(-1, -1, Gravity.BOTTOM));
        }

        public void bind(MediaFile file) {
            // Only clears the old file's listener while it is still this holder's, so a file bound
            // by another holder since keeps that holder's listener.
            if (this.file != null && this.file.changeListener == changeListener) {
                this.file.changeListener = null;
            }
            this.file = file;
            file.changeListener = changeListener;
            // Forgetting the path makes updateState load the image for the new file even if the
            // path is the same.
            thumbPath = null;
            // onBindItemViewHolder sets this height just before, so icons and text scale with the
            // cell; e.g. a 240 px cell gives an 80 px play icon, a 60 px tick and strip, and 30 px
            // text.
            int size = itemView.getLayoutParams().height;
            playView.getLayoutParams().width = size / 3;
            playView.getLayoutParams().height = size / 3;
            checkView.getLayoutParams().width = size / 4;
            checkView.getLayoutParams().height = size / 4;
            stateText.getLayoutParams().height = size / 4;
            stateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 8.0F);
            updateState();
        }

        /**
         * Redraws the cell from its file. A local copy (status 2) shows the photo or the video's
         * preview; a file only on the card shows its fetched preview, dimmed, with the download
         * progress while it loads.
         */
        public void updateState() {
            MediaFile f = file;
            if (f == null) {
                return;
            }
            playView.setVisibility(f.isVideo() ? View.VISIBLE : View.GONE);
            checkView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            checkView.setImageResource(f.selected ? R.mipmap.albumallsel_sel : R.mipmap.albumallsel_nor);

            // Order of choice: a local photo itself, else a preview file on disk, else a local
            // video's own file; a card-only file without a preview gets nothing.
            String path = null;
            if (f.status == 2 && f.isPhoto()) {
                path = f.path;
            } else if (new File(f.getPreviewPath()).exists()) {
                path = f.getPreviewPath();
            } else if (f.status == 2) {
                path = f.path;
            }
            // Clearing keeps a recycled cell from showing the last file's picture.
            if (path == null) {
                Glide.with(context.getApplicationContext()).clear(thumbView);
            } else if (!path.equals(thumbPath)) {
                FileManager.getInstance().load(new File(path)).centerCrop().into(thumbView);
            }
            thumbPath = path;

            thumbView.setAlpha(f.status == 2 ? 1.0F : 0.5F);
            if (f.status == 1) {
                // progress is a fraction: 0.375 shows "37%", since the cast truncates.
                stateText.setText(String.format(Locale.ENGLISH, "%d%%", (int) (f.progress * 100)));
            } else if (f.status == 0) {
                stateText.setText("...");
            } else {
                stateText.setText("");
            }
        }
    }

    public final Context context;
    public final RecyclerView recyclerView;
    public final int spanCount;
    /** Gap between cells in pixels. */
    public final float spacing;
    public final int textColor;
    public final ItemListener itemListener;
    public final CountListener countListener;
    /**
     * A copy of the list given to setData; removePaths removes files from the lists the groups'
     * getFiles returns.
     */
    public final List<AlbumGroup> localGroups = new ArrayList<>();
    /** The camera's own list, locked while read or changed. */
    public List<AlbumGroup> sdGroups = new ArrayList<>();
    /**
     * Rebuilt only by rebuild; every adapter callback, count and selection walk reads it.
     */
    public final List<Section> sections = new ArrayList<>();
    public boolean sdMode = false;
    /** 0 photos, 1 videos. */
    public int mediaType = 0;
    public boolean selectMode = false;

    /**
     * spanCount must be above zero, since cell sizes divide the grid width by it.
     */
    public lxHfvAdapter(Context context, RecyclerView recyclerView, int spanCount, float spacing, int textColor, ItemListener itemListener, CountListener countListener) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.textColor = textColor;
        this.itemListener = itemListener;
        this.countListener = countListener;
    }

    public int getSpanCount() {
        return spanCount;
    }

    /** The local groups; setFilter shows them. */
    public void setData(List<AlbumGroup> groups) {
        // The caller's list is copied and nothing is redrawn; the change shows at the next
        // setFilter or removePaths.
        localGroups.clear();
        localGroups.addAll(groups);
    }

    /** The camera's SD groups; setFilter shows them in SD mode. */
    public void setSdGroups(List<AlbumGroup> groups) {
        // Kept by reference, since rebuild and removePaths lock on this same list; like setData it
        // waits for setFilter to show.
        sdGroups = groups;
    }

    /** Shows the SD groups or the local ones, with photos (0) or videos (1). */
    public void setFilter(boolean sdMode, int mediaType) {
        this.sdMode = sdMode;
        this.mediaType = mediaType;
        rebuild();
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Clears only the shown files; files hidden by the source or filter keep their flags.
        if (!selectMode) {
            selectAll(false);
        }
        // Redraws every cell so the ticks appear or vanish.
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void selectAll(boolean selected) {
        for (Section section : sections) {
            for (MediaFile file : section.files) {
                file.selected = selected;
            }
        }
        // Touches only the files of the current sections.
        notifyDataSetChanged();
    }

    /** Files shown. */
    public int getFileCount() {
        int count = 0;
        for (Section section : sections) {
            count += section.files.size();
        }
        return count;
    }

    public int getSelectedCount() {
        int count = 0;
        for (Section section : sections) {
            for (MediaFile file : section.files) {
                if (file.selected) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Selected files that are stored on the phone. */
    public List<String> getSelectedPaths() {
        List<String> paths = new ArrayList<>();
        for (Section section : sections) {
            for (MediaFile file : section.files) {
                // Card files not yet on the phone are left out, so this can be shorter than
                // getSelectedCount.
                if (file.selected && file.status == 2) {
                    paths.add(file.path);
                }
            }
        }
        return paths;
    }

    /** The shown files stored on the phone, in grid order: the photo viewer's pages. */
    public String[] getPathList() {
        List<String> paths = new ArrayList<>();
        for (Section section : sections) {
            for (MediaFile file : section.files) {
                // Card-only files are skipped, so an index into this array need not equal a grid
                // position.
                if (file.status == 2) {
                    paths.add(file.path);
                }
            }
        }
        return paths.toArray(new String[0]);
    }

    /**
     * Deletes the selected files: the phone's copy, and in SD mode also the card's file, as the
     * photo viewer does (type 0 for a video, 2 for a photo).
     */
    public void deleteSelected(Context ctx) {
        SdCardCommander commander = SdCardCommander.getInstance();
        List<String> deleted = new ArrayList<>();
        for (Section section : sections) {
            for (MediaFile file : section.files) {
                if (!file.selected) {
                    continue;
                }
                if (file.status == 2) {
                    FileUtils.deleteFile(ctx, file.path);
                }
                // Offline, only the phone copy goes, yet the file still leaves the lists below.
                if (file.remote && commander.isConnected()) {
                    commander.deleteFile(file.name, file.isVideo() ? 0 : 2);
                }
                // Removal matches by path, so every listed file with the same path is dropped.
                deleted.add(file.path);
            }
        }
        // Removal and rebuild come after the walk, since removing inside the loops would change
        // the lists being walked.
        removePaths(ctx, deleted.toArray(new String[0]));
    }

    /** Drops the files with these paths (deleted elsewhere, e.g. in the photo viewer) from the groups. */
    public void removePaths(Context ctx, String[] paths) {
        // Null or empty paths still rebuild, which then works as a plain refresh.
        if (paths != null && paths.length > 0) {
            List<String> list = Arrays.asList(paths);
            removeFiles(localGroups, list);
            // Same lock rebuild takes on this list while reading it.
            synchronized (sdGroups) {
                removeFiles(sdGroups, list);
            }
        }
        rebuild();
    }

    private static void removeFiles(List<AlbumGroup> groups, List<String> paths) {
        for (AlbumGroup group : groups) {
            List<MediaFile> files = group.getFiles();
            // Walks backwards so a removal does not shift the indexes still to visit.
            for (int i = files.size() - 1; i >= 0; i--) {
                if (paths.contains(files.get(i).path)) {
                    files.remove(i);
                }
            }
        }
    }

    /**
     * Rebuilds the shown sections, groups by name descending (newest date first), and tells the
     * grid and the count listener.
     */
    private void rebuild() {
        sections.clear();
        // Locks the list being read, as removePaths does, so it does not change while copied.
        List<AlbumGroup> source = sdMode ? sdGroups : localGroups;
        synchronized (source) {
            for (AlbumGroup group : source) {
                Section section = new Section(group);
                for (MediaFile file : group.getFiles()) {
                    if (AlbumGroup.matches(file, mediaType)) {
                        section.files.add(file);
                    }
                }
                // Groups with no matching file get no header.
                if (section.files.size() > 0) {
                    Collections.sort(section.files);
                    sections.add(section);
                }
            }
        }
        // Names compare as text, so descending order is newest first only for date names written
        // year first.
        Collections.sort(sections, (a, b) -> b.group.getName().compareTo(a.group.getName()));
        notifyDataSetChanged();
        // countListener must not be null, as every rebuild calls it.
        countListener.onCountChanged(getFileCount());
    }

    @Override
    protected int getSectionCount() {
        return sections.size();
    }

    @Override
    protected int getItemCountForSection(int section) {
        return sections.get(section).files.size();
    }

    @Override
    protected boolean hasFooterInSection(int section) {
        return false;
    }

    @Override
    protected MyHeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Header height is 8% of the screen's shorter side; e.g. 1080 px gives 86 px, 25 px left
        // padding and 34.56 px text.
        float height = Math.min(dm.widthPixels, dm.heightPixels) * 0.08F;
        TextView titleText = new TextView(context);
        titleText.setLayoutParams(new RecyclerView.LayoutParams(-1, (int) height));
        titleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        titleText.setPadding((int) (height * 0.3F), 0, 0, 0);
        titleText.setTextColor(textColor);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.4F);
        return new MyHeaderViewHolder(titleText);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    protected MyItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        FrameLayout cell = new FrameLayout(context);
        // Square cell: grid width over spanCount, e.g. 1440 / 6 = 240 px; onBindItemViewHolder
        // sets it again at each bind.
        cell.setLayoutParams(new RecyclerView.LayoutParams(-1, recyclerView.getWidth() / spanCount));
        return new MyItemViewHolder(cell);
    }

    @Override
    protected void onBindSectionHeaderViewHolder(final MyHeaderViewHolder holder, final int section) {
        // section is captured here, so the click reports the index of the last bind.
        final AlbumGroup group = sections.get(section).group;
        holder.titleText.setText(group.getName());
        holder.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemListener.onHeaderClick(lxHfvAdapter.this, holder, group, section);
            }
        });
    }

    @Override
    protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section) {
    }

    @Override
    protected void onBindItemViewHolder(final MyItemViewHolder holder, final int section, final int position) {
        final Section shown = sections.get(section);
        final MediaFile file = shown.files.get(position);
        // Cells are square; the width follows the grid when it is resized.
        holder.itemView.getLayoutParams().height = recyclerView.getWidth() / spanCount;
        // Must follow the height line, since bind sizes icons and text from it.
        holder.bind(file);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // shown, file and position are the values captured at this bind.
                itemListener.onItemClick(lxHfvAdapter.this, holder, shown.group, section, file, position);
            }
        });
    }
}
