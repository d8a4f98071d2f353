/*
 * A Serializable holder of the download queue, saved whole with Java serialization to
 * downloads.queue in the app's files directory. Callers load a fresh copy, change it through
 * insertToTop, renameItem or the live list, and then call save; nothing reaches disk before save.
 * load and save print I/O errors and swallow them, so a failed save is only logged.
 */
package com.dalvelor.videodownload.download.lists;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The download queue, first entry first, kept in the app's private files across restarts.
 */
public class DownloadQueues implements Serializable {
    /**
     * Must stay the same: a change makes saved files fail to deserialize, and load then returns an
     * empty queue.
     */
    private static final long serialVersionUID = 1L;
    private static final String FILE_NAME = "downloads.queue";

    private final ArrayList<DownloadVideo> videos = new ArrayList<>();

    /**
     * An empty queue when nothing was saved or the saved file cannot be read.
     */
    public static DownloadQueues load(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (DownloadQueues) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Reached both when no file exists and when reading or casting it failed.
        return new DownloadQueues();
    }

    public void save(Context context) {
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(context.getFilesDir(), FILE_NAME)))) {
            // Writes the whole queue with its DownloadVideo entries, replacing the file's previous
            // contents.
            out.writeObject(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void insertToTop(String link, String name, String type, String size, String page,
                            boolean chunked, String website) {
        DownloadVideo video = new DownloadVideo();
        video.link = link;
        video.name = name;
        video.type = type;
        video.size = size;
        video.page = page;
        video.chunked = chunked;
        video.website = website;
        // New entries go to index 0, the entry DownloadManager downloads next.
        videos.add(0, video);
    }

    public DownloadVideo getTopVideo() {
        // null on an empty queue, which ends DownloadManager's loop.
        return videos.isEmpty() ? null : videos.get(0);
    }

    /**
     * The live list: changes made to it are what the next save writes.
     */
    public List<DownloadVideo> getList() {
        return videos;
    }

    public void renameItem(int position, String name) {
        // Renames in place and throws on a position outside the list. DownloadManager keys both
        // the file and the segment count by name, so afterwards the entry is handled under the new
        // name from scratch.
        videos.get(position).name = name;
    }
}
