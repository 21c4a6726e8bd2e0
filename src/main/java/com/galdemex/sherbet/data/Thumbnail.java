/*
 * Holds an image URL with its source width and height, read from the JSON keys "url", "w" and "h",
 * and derives resized versions of it. thumbSize fits those dimensions into a requested box while
 * keeping the aspect ratio, and thumbUrl puts that size into the URL path. isThumbSuitable checks
 * whether a decoded bitmap is close enough to the size thumbSize gives.
 */
package com.galdemex.sherbet.data;

import android.graphics.Bitmap;

import com.galdemex.sherbet.utils.Size;

import org.json.JSONObject;

public class Thumbnail {

  protected String m_s_url;
  protected int m_i_width;
  protected int m_i_height;

  public Thumbnail() {
    this.m_s_url = null;
    this.m_i_width = 0;
    this.m_i_height = 0;
  }

  public Thumbnail(String urlString) {
    this.m_s_url = urlString;
    this.m_i_width = 0;
    this.m_i_height = 0;
  }

  public Thumbnail(JSONObject data) {
    load(data);
  }

  public static Thumbnail fromData(JSONObject data) {
    return (data!=null ? new Thumbnail(data) : null);
  }

  /**
   * Each key is read on its own, so a null or partial object leaves the unread fields at their
   * defaults.
   */
  public void load(JSONObject data) {
    try { m_s_url = data.getString("url"); } catch(Exception e) { }
    try { m_i_width = data.getInt("w"); } catch(Exception e) { }
    try { m_i_height = data.getInt("h"); } catch(Exception e) { }
  }

  public String url() { return m_s_url; }
  public int width() { return m_i_width; }
  public int height() { return m_i_height; }

  public boolean isEmpty() { return m_s_url==null || m_s_url.length()==0; }
  
  public boolean canResize() { return (m_i_width > 0 && m_i_height > 0); }

  public Size thumbSize(int w, int h) {
    // The scale is the smaller of the two box ratios: 1920x1080 into 320x320 gives 0.167 and
    // 0.296, so 320x180. An unknown dimension gives ratio 1 and stays 0 in the result.
    float cx = (m_i_width  > 0 ? Float.valueOf(w)/Float.valueOf(m_i_width) : 1.0f);
    float cy = (m_i_height > 0 ? Float.valueOf(h)/Float.valueOf(m_i_height) : 1.0f);
    float c = Math.min(cx, cy);
    int new_w = Math.round(m_i_width*c);
    int new_h = Math.round(m_i_height*c);
    return new Size(new_w, new_h);
  }

  public String thumbUrl(int w, int h) {
    if (m_s_url==null) return null;
    Size size = thumbSize(w, h);
    // The size is inserted before the last path segment, so a URL ending in /img/a.jpg becomes
    // /img/s/320/180/a.jpg.
    int p = m_s_url.lastIndexOf('/');
    String tt;
    tt = String.format("%s/s/%d/%d%s", m_s_url.substring(0, p), size.Width, size.Height, m_s_url.substring(p));
    return tt;
  }

  public boolean isThumbSuitable(Bitmap bm, int w, int h) {
    if (bm==null) return false;
    Size size = thumbSize(w, h);
    return isThumbSuitable(bm, size);
  }

  public static boolean isThumbSuitable(Bitmap bm, Size size) {
    int actual_w = (bm!=null ? bm.getWidth() : 0);
    int actual_h = (bm!=null ? bm.getHeight() : 0);
    float actual_ratio = (actual_h > 0 ? Float.valueOf(actual_w)/Float.valueOf(actual_h) : 0.0f);
    float actual_size_cw = (actual_w > 0 ? Float.valueOf(size.Width)/Float.valueOf(actual_w) : 1.0f);
    float actual_size_ch = (actual_h > 0 ? Float.valueOf(size.Height)/Float.valueOf(actual_h) : 1.0f);
    float size_ratio = (size.Height > 0 ? Float.valueOf(size.Width)/Float.valueOf(size.Height) : 0.0f);
    // A zero dimension on either side gives -1, which fails ratio_ok.
    float delta_ratio = (0.0f < actual_ratio && 0.0f < size_ratio ? Math.abs(actual_ratio-size_ratio) : -1.0f);

    // Passes when the target is within 10% of the bitmap in each dimension and the aspect ratios
    // differ by under 0.02. A 300x169 bitmap for a 320x180 target gives about 1.067, 1.065 and a
    // ratio difference of 0.003, so it passes.
    boolean len_ok = (0.90f <= actual_size_cw && actual_size_cw <= 1.10f);
    boolean hei_ok = (0.90f <= actual_size_ch && actual_size_ch <= 1.10f);
    boolean ratio_ok = (0.0f <= delta_ratio && delta_ratio < 0.02f);
    return (len_ok && hei_ok && ratio_ok);
  }

}
