/*
 * A Parcelable pair of two strings, so it can travel in an Intent or Bundle. writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package com.dalvelor.videodownload.modelos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One found video link: its label (episodio) and its URL.
 */
public class MaxEpisodioModel implements Parcelable {

    private String episodio;
    private String url;

    public MaxEpisodioModel() {
    }

    protected MaxEpisodioModel(Parcel in) {
        // Read in the order writeToParcel writes them: episodio, then url.
        episodio = in.readString();
        url = in.readString();
    }

    /**
     * Parcel looks this field up by name to rebuild instances, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<MaxEpisodioModel> CREATOR = new Creator<MaxEpisodioModel>() {
        @Override
        public MaxEpisodioModel createFromParcel(Parcel in) {
            return new MaxEpisodioModel(in);
        }

        @Override
        public MaxEpisodioModel[] newArray(int size) {
            return new MaxEpisodioModel[size];
        }
    };

    public String getEpisodio() {
        return episodio;
    }

    public void setEpisodio(String episodio) {
        this.episodio = episodio;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        // 0: the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(episodio);
        dest.writeString(url);
    }
}
