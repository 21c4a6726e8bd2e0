/*
 * Parses a startup-screen configuration from JSON into a tree of named states, each holding
 * per-device entries, each holding per-orientation entries with an image and positioned buttons.
 * getState finds a state by name, falling back to the "default" name. State.getOrientation then
 * walks down, picking the device entry for the current screen type and the orientation entry for
 * the current screen orientation. Parsing never throws: a missing or malformed part is left null
 * or zero, and a list keeps the entries read before the first one that fails.
 */
package com.galdemex.sherbet.data;

import android.content.res.Configuration;

import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Startup {

  public enum DeviceType { PHONE, TABLET; }
  public enum OrientationType { PORTRAIT, LANDSCAPE; }
  public enum ActionType { SIGNIN, PREVIEW, BROWSE; }
  
  private String m_Default;
  private States m_States;
  
  public Startup(JSONObject json) {
    m_States = null;
    m_Default = Utils.jsonString(json, "default");
    // A missing "states" array leaves m_States null, which makes every getState call return null.
    try { m_States = new States(json.getJSONArray("states")); } catch(Exception ex) { }    
  }
  
  public State getState() {
    return getState(m_Default);
  }
  public State getState(String state) {
    // A null name means the default state. Matching ignores case, the first match in list order
    // wins, and entries without a name are skipped.
    if (state ==null) { state = m_Default; }
    if (state ==null || m_States==null) { return null; }
    for(State s : m_States) {
      if (s.getState()!=null && s.getState().compareToIgnoreCase(state)==0) { return s; }
    }
    return null;
  }
  public static class States extends ArrayList<State> {
    private static final long serialVersionUID = 1L;
    public States(JSONArray json) {
      // The try wraps the whole loop, so a bad entry ends parsing there and keeps the entries
      // added before it; the other list classes below behave the same way.
      try {
        for(int i=0; i<json.length(); i++) {
          add(new State(json.getJSONObject(i)));
        }
      } catch(Exception ex) { }
    }
  }
  public static class Devices extends ArrayList<Device> {
    private static final long serialVersionUID = 1L;
    public Devices(JSONArray json) {
      try {
        for(int i=0; i<json.length(); i++) {
          add(new Device(json.getJSONObject(i)));
        }
      } catch(Exception ex) { }
    }
    /**
     * The first entry is the fallback and is kept unless a later entry matches the screen type, in
     * which case the last matching later entry wins. For example, [PHONE, TABLET] gives TABLET on
     * a tablet and PHONE on a phone, and an empty list gives null.
     */
    public Device getDevice() {
      Device dv = null;
      for(Device d : this) {
        if (dv == null) { dv = d; continue; }
        if (Screen.isTablet()) {
          if (d.getDevice()==DeviceType.TABLET) { dv = d; continue; }
        } else {
          if (d.getDevice()==DeviceType.PHONE) { dv = d; continue; }
        }
      }
      return dv;
    }
  }
  public static class Orientations extends ArrayList<Orientation> {
    private static final long serialVersionUID = 1L;
    public Orientations(JSONArray json) {
      try {
        for(int i=0; i<json.length(); i++) {
          add(new Orientation(json.getJSONObject(i)));
        }
      } catch(Exception ex) { }
    }
    public Orientation getOrientation() {
      Orientation ori = null;
      for(Orientation o : this) {
        if (ori == null) { ori = o; continue; }
        // Any value other than landscape is treated as portrait.
        if (Screen.Orientation.currentOrientaton()==Configuration.ORIENTATION_LANDSCAPE) {
          if (o.getOrientation()==OrientationType.LANDSCAPE) { ori = o; continue; }
        } else {
          if (o.getOrientation()==OrientationType.PORTRAIT) { ori = o; continue; }
        }
      }
      return ori;
    }
  }
  public static class Buttons extends ArrayList<Button> {
    private static final long serialVersionUID = 1L;
    public Buttons(JSONArray json) {
      try {
        for(int i=0; i<json.length(); i++) {
          add(new Button(json.getJSONObject(i)));
        }
      } catch(Exception ex) { }
    }
  }  
  
  public static class State {
    private String m_State;
    private Devices m_Devices;
    public State(JSONObject json) {
      m_Devices = null;
      m_State = Utils.jsonString(json, "state");
      try { m_Devices = new Devices(json.getJSONArray("devices")); } catch(Exception ex) {}
    }
    public Orientation getOrientation() {
      // Returns null when there are no devices, no chosen device, or the chosen device has no
      // orientations.
      Device dv = (m_Devices!=null ? m_Devices.getDevice() : null);
      return (dv!=null && dv.getOrientations()!=null ? dv.getOrientations().getOrientation() : null);
    }
    public String getState() { return m_State; }
    public Devices getDevices() { return m_Devices; }
  }
  
  public static class Device {
    private DeviceType m_Device;
    private Orientations m_Orientations;

    public Device(JSONObject json) {
      m_Orientations = null;
      // Type names are upper-cased before lookup, so "tablet" works. An unknown or missing type
      // leaves m_Device null, which never matches in getDevice, though such an entry can still be
      // returned as the first-entry fallback.
      try { m_Device = DeviceType.valueOf(Utils.jsonString(json, "type").toUpperCase()); } catch (Exception e) { }
      try { m_Orientations = new Orientations(json.getJSONArray("orientations")); } catch(Exception ex) {}
    }

    public DeviceType getDevice() { return m_Device; }
    public Orientations getOrientations() { return m_Orientations; }
  }

  public static class Orientation {
    private OrientationType m_Orientation;
    private String m_Image;
    private Buttons m_Buttons;

    public Orientation(JSONObject json) {
      m_Buttons = null;
      m_Image = Utils.jsonString(json, "image");
      try { m_Orientation = OrientationType.valueOf(Utils.jsonString(json, "orientation").toUpperCase()); } catch (Exception e) { }
      try { m_Buttons = new Buttons(json.getJSONArray("buttons")); } catch(Exception ex) { }
    }

    public OrientationType getOrientation() { return m_Orientation; }
    public String getImage() { return m_Image; }
    public Buttons getButtons() { return m_Buttons; }
  }
  
  public static class Button {
    private ActionType m_Action;
    private int m_Left;
    private int m_Top;
    private int m_Width;
    private int m_Height;

    public Button(JSONObject json) {
      try { m_Action = ActionType.valueOf(Utils.jsonString(json, "action").toUpperCase()); } catch (Exception e) { }
      //position: "left,top,width,height"
      String p = Utils.jsonString(json, "position");
      String[] items;
      // A missing position makes split fail, so the method returns with all four coordinates 0.
      try { items = p.split(","); } catch(Exception ex) { return; }
      // Exactly four parts are required; otherwise all coordinates stay 0.
      if (items.length!=4) { return; }
      // Integer.decode also accepts hex such as "0x10" and treats a leading 0 as octal, so "010"
      // becomes 8. A part with spaces fails, and that one coordinate stays 0.
      try { m_Left = Integer.decode(items[0]); } catch(Exception ignore) { }
      try { m_Top = Integer.decode(items[1]); } catch(Exception ignore) { }
      try { m_Width = Integer.decode(items[2]); } catch(Exception ignore) { }
      try { m_Height = Integer.decode(items[3]); } catch(Exception ignore) { }
    }

    public ActionType getAction() { return m_Action; }
    public int getLeft() { return m_Left; }
    public int getTop() { return m_Top; }
    public int getWidth() { return m_Width; }
    public int getHeight() { return m_Height; }
    /**
     * With position "10,20,100,40", right is 110 and bottom is 60.
     */
    public int getRight() { return m_Left + m_Width; }
    public int getBottom() { return m_Top + m_Height; }
  }  
  
}
