// Stand-in for the VisualOn player engine, a renderer that can't be had here, so that the
// app's player runs under Robolectric; nothing is drawn. It keeps what it is given and
// tracks its state; every call answers on the caller's thread.
package com.visualon.OSMPEngine;

import android.content.Context;
import android.view.SurfaceView;

import com.visualon.OSMPUtils.voOSOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class voOnStreamSDK {
    /** Receives the engine's events. */
    public interface onEventListener {
        int onEvent(int id, int param1, int param2, Object obj);
    }

    public enum State {
        NEW, INITIALISED, OPENED, RUNNING, PAUSED, STOPPED, CLOSED, UNINITIALISED
    }

    // Return codes.
    public static final int OK = 0;
    public static final int ERR_STATE = 1;     // call not allowed in the current state
    public static final int ERR_ARGUMENT = 2;  // missing or empty argument

    // The event ids the app's onEvent handles (the values it compares against).
    public static final int EVENT_ERROR = 0x8000000C;
    public static final int EVENT_CODEC_NOT_SUPPORTED = 0x80000010;

    private State state = State.NEW;
    private Context context;
    private String libPath;
    private List<voOSOption> options = new ArrayList<>();
    private int displayWidth;
    private int displayHeight;
    private onEventListener listener;
    private final Map<Long, Object> params = new LinkedHashMap<>();
    private SurfaceView view;
    private int openedSource;
    private long openFlags;

    public voOnStreamSDK() {
    }

    public int Init(Context context, String libPath, List<voOSOption> options, int a, int b, int c) {
        if (state != State.NEW && state != State.UNINITIALISED) {
            return ERR_STATE;
        }
        this.context = context;
        this.libPath = libPath;
        this.options = options != null ? new ArrayList<>(options) : new ArrayList<>();
        state = State.INITIALISED;
        return OK;
    }

    public int SetDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
        return OK;
    }

    public void setEventListener(onEventListener listener) {
        this.listener = listener;
    }

    public int SetParam(long id, Object value) {
        if (!isInitialised()) {
            return ERR_STATE;
        }
        if (value == null) {
            return ERR_ARGUMENT;
        }
        params.put(id, value);
        return OK;
    }

    public int SetView(SurfaceView view) {
        this.view = view;
        return OK;
    }

    /** Opens the source handle; 0 means no source. */
    public int Open(int source, long flags) {
        if (!isInitialised()) {
            return ERR_STATE;
        }
        if (source == 0) {
            return ERR_ARGUMENT;
        }
        openedSource = source;
        openFlags = flags;
        state = State.OPENED;
        return OK;
    }

    public int Run() {
        if (!isOpen()) {
            return ERR_STATE;
        }
        state = State.RUNNING;
        return OK;
    }

    public int Pause() {
        if (!isOpen()) {
            return ERR_STATE;
        }
        state = State.PAUSED;
        return OK;
    }

    /** Stopping when nothing plays is not an error. */
    public int Stop() {
        if (isOpen()) {
            state = State.STOPPED;
        }
        return OK;
    }

    public int Close() {
        if (isOpen()) {
            state = State.CLOSED;
        }
        openedSource = 0;
        openFlags = 0;
        return OK;
    }

    public int Uninit() {
        openedSource = 0;
        openFlags = 0;
        view = null;
        listener = null;
        state = State.UNINITIALISED;
        return OK;
    }

    /** Sends an event to the listener, as the engine would; for tests. Returns its answer. */
    public int sendEvent(int id, int param1, int param2, Object obj) {
        onEventListener l = listener;
        return l != null ? l.onEvent(id, param1, param2, obj) : 0;
    }

    public State getState() {
        return state;
    }

    public boolean isInitialised() {
        return state != State.NEW && state != State.UNINITIALISED;
    }

    public boolean isOpen() {
        return state == State.OPENED || state == State.RUNNING || state == State.PAUSED
                || state == State.STOPPED;
    }

    public Object getParam(long id) {
        return params.get(id);
    }

    public Map<Long, Object> getParams() {
        return Collections.unmodifiableMap(params);
    }

    public Context getContext() {
        return context;
    }

    public String getLibPath() {
        return libPath;
    }

    public List<voOSOption> getOptions() {
        return Collections.unmodifiableList(options);
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public onEventListener getEventListener() {
        return listener;
    }

    public SurfaceView getView() {
        return view;
    }

    public int getOpenedSource() {
        return openedSource;
    }

    public long getOpenFlags() {
        return openFlags;
    }
}
