// Stand-in for the VisualOn player engine, a renderer that can't be had here, so that the
// app's player runs under Robolectric; nothing is drawn. A video size passed to SetParam.
package com.visualon.OSMPUtils;

public class voOSVideoFormatImpl {
    private final int width;
    private final int height;
    private final int type;

    /** The third value is kept as given; the app always passes 0. */
    public voOSVideoFormatImpl(int width, int height, int type) {
        this.width = width;
        this.height = height;
        this.type = type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return width + "x" + height + " (" + type + ")";
    }
}
