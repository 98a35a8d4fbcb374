package com.elrerex.chrisbrownsongs;

/**
 * One track of a playlist: where it is served, what it is called, and where its file is kept.
 */
public class AudioItem {
    String url;
    String title;
    String description;
    String type;
    String path;

    AudioItem(final String url, final String title, final String description, final String type,
            final String path) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        this.path = path;
    }

    @Override
    public String toString() {
        return title;
    }
}
