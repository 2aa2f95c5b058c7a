/*
 * The open message, always of type 0. It carries a url, a media number and a size string, all
 * fixed in the constructor.
 */
package com.valvirex.sdk.model;

/**
 * Opens a whiteboard: its url, media kind and size ("1280x720").
 */
public class WhiteBoardOpMessage extends BaseMessage {

    private String url;
    /**
     * The media number is passed through unchecked.
     */
    private int media;
    private String prop;

    public WhiteBoardOpMessage(String url, int media, String prop) {
        super(0);
        this.url = url;
        this.media = media;
        this.prop = prop;
    }

    public String getUrl() {
        return url;
    }

    public int getMedia() {
        return media;
    }

    public String getProp() {
        return prop;
    }
}
