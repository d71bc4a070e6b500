package com.activity.album.apt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AlbumGroup;
import unnamed.MediaFile;

/**
 * The album grid's rules the album jobs do not reach: the card's video tab, the pages the viewer
 * gets, select all, and the files deleted in the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class lxHfvAdapterTest {
    Context context;
    File dir;
    lxHfvAdapter adapter;
    int lastCount = -1;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        dir = context.getExternalFilesDir("album");
        adapter = new lxHfvAdapter(context, new RecyclerView(context), 4, 0, 0, null, count -> lastCount = count);
    }

    MediaFile local(String name) throws Exception {
        new File(dir, name).createNewFile();
        return new MediaFile(name, dir.getPath());
    }

    static AlbumGroup group(String name, MediaFile... files) {
        return new AlbumGroup(name, Arrays.asList(files));
    }

    static List<String> names(lxHfvAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (lxHfvAdapter.Section section : adapter.sections) {
            out.add(section.group.getName());
            for (MediaFile file : section.files) {
                out.add(file.name);
            }
        }
        return out;
    }

    @Test
    public void cardVideosAndThePhoneCopiesTheViewerPagesThrough() throws Exception {
        MediaFile copied = MediaFile.remote("20240106120000123.jpg", dir.getPath());
        new File(copied.path).createNewFile();
        copied.resetDownload();
        adapter.setSdGroups(new ArrayList<>(List.of(group("SD Card", MediaFile.remote("IMG_1.jpg", dir.getPath()), copied,
                MediaFile.remote("VID_1.mp4", dir.getPath())))));

        adapter.setFilter(true, 1);
        assertEquals(List.of("SD Card", "VID_1.mp4"), names(adapter));
        adapter.setFilter(true, 0);
        // The viewer pages through the files stored on the phone only.
        assertEquals(List.of(copied.path), Arrays.asList(adapter.getPathList()));
    }

    @Test
    public void selectAllTakesTheShownFilesAndViewerDeletionsLeaveTheGrid() throws Exception {
        MediaFile photo = local("20240105120000123.jpg");
        MediaFile clip = local("20240105130000123.mp4");
        MediaFile onCard = MediaFile.remote("IMG_1.jpg", dir.getPath());
        adapter.setData(List.of(group("2024-01-05", photo, clip, onCard)));
        adapter.setFilter(false, 0);
        adapter.setSelectMode(true);
        adapter.selectAll(true);
        assertEquals(2, adapter.getSelectedCount());
        assertFalse(clip.selected);
        // Only files with a copy on the phone can be shared.
        assertEquals(List.of(photo.path), adapter.getSelectedPaths());

        // Files deleted in the photo viewer come back as paths and leave the grid too.
        adapter.setFilter(false, 1);
        adapter.removePaths(context, new String[]{clip.path});
        assertEquals(0, adapter.getFileCount());
        adapter.removePaths(context, null);
        adapter.setFilter(false, 0);
        assertEquals(2, adapter.getFileCount());
    }
}
