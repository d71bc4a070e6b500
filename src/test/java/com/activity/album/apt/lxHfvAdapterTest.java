package com.activity.album.apt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

/** The album grid's rules: the local/card switch with the photo/video tab, and selection. */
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
    public void filterShowsLocalOrCardFilesOfTheTab() throws Exception {
        adapter.setData(List.of(group("2024-01-05", local("20240105120000123.jpg"), local("20240105130000123.mp4")),
                group("2024-01-04", local("20240104130000123.mp4"))));
        MediaFile copied = MediaFile.remote("20240106120000123.jpg", dir.getPath());
        new File(copied.path).createNewFile();
        copied.resetDownload();
        adapter.setSdGroups(new ArrayList<>(List.of(group("SD Card", MediaFile.remote("IMG_1.jpg", dir.getPath()), copied,
                MediaFile.remote("VID_1.mp4", dir.getPath())))));

        adapter.setFilter(false, 0);
        assertEquals(List.of("2024-01-05", "20240105120000123.jpg"), names(adapter));
        assertEquals(2, lastCount);
        adapter.setFilter(false, 1);
        assertEquals(List.of("2024-01-05", "20240105130000123.mp4", "2024-01-04", "20240104130000123.mp4"), names(adapter));
        adapter.setFilter(true, 1);
        assertEquals(List.of("SD Card", "VID_1.mp4"), names(adapter));
        adapter.setFilter(true, 0);
        assertEquals(List.of("SD Card", "IMG_1.jpg", "20240106120000123.jpg"), names(adapter));
        // The viewer pages through the files stored on the phone only.
        assertEquals(List.of(copied.path), Arrays.asList(adapter.getPathList()));

        adapter.setSdGroups(new ArrayList<>());
        adapter.setFilter(true, 0);
        assertEquals(0, adapter.getItemCount());
        assertEquals(0, lastCount);
    }

    @Test
    public void selectionCoversTheShownFilesAndLeavesWithSelectMode() throws Exception {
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

        adapter.setSelectMode(false);
        assertEquals(0, adapter.getSelectedCount());
        assertFalse(adapter.isSelectMode());

        adapter.setSelectMode(true);
        photo.selected = true;
        adapter.deleteSelected(context);
        assertFalse(new File(photo.path).exists());
        assertTrue(new File(clip.path).exists());
        assertEquals(List.of("2024-01-05", "IMG_1.jpg"), names(adapter));

        // Files deleted in the photo viewer come back as paths and leave the grid too.
        adapter.setFilter(false, 1);
        adapter.removePaths(context, new String[]{clip.path});
        assertEquals(0, adapter.getFileCount());
        adapter.removePaths(context, null);
        adapter.setFilter(false, 0);
        assertEquals(1, adapter.getFileCount());
    }
}
