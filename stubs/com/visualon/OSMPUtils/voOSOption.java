// Stand-in for the VisualOn player engine, a renderer that can't be had here, so that the
// app's player runs under Robolectric; nothing is drawn. An option given to voOnStreamSDK.Init.
package com.visualon.OSMPUtils;

public class voOSOption {
    /** The option kinds the app uses. */
    public enum eVoOption {
        eoVideoRender
    }

    private final eVoOption type;
    private final Object value;

    private voOSOption(eVoOption type, Object value) {
        this.type = type;
        this.value = value;
    }

    public static voOSOption make(eVoOption type, int value) {
        if (type == null) {
            throw new IllegalArgumentException("no option type");
        }
        return new voOSOption(type, value);
    }

    public eVoOption getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return type + "=" + value;
    }
}
