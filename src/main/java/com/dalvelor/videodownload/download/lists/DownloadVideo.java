/*
 * A serialized queue entry. chunked sends the link through DownloadManager's playlist path, and
 * name plus type form the saved file's name.
 */
package com.dalvelor.videodownload.download.lists;

import java.io.Serializable;

/**
 * One queued download. size is a decimal byte count or null when unknown; page is where the link
 * was found.
 */
public class DownloadVideo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String link;
    public String name;
    public String type;
    public String size;
    public String page;
    public boolean chunked;
    public String website;
}
