/*
 * Pairs a Bitmap with an alt string in a JsonClass subclass; the constructor sets both, each has a
 * plain getter and setter, and nothing rejects null.
 */
package com.elleno.onetalk.data;

import android.graphics.Bitmap;

import com.elleno.util.JsonClass;

public class NewsInfo extends JsonClass {
    private Bitmap imageObj;
    private String alt;

    public NewsInfo(Bitmap imageObj, String alt) {
        this.imageObj = imageObj;
        this.alt = alt;
    }

    public Bitmap getImageObj() {
        return imageObj;
    }

    public void setImageObj(Bitmap imageObj) {
        this.imageObj = imageObj;
    }

    public String getAlt() {
        return alt;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }
}
