/*
 * Builds a horizontal command row on top of TextButtonControl from an optional left icon, the
 * inherited title, an optional single-line subtitle, an optional right icon and an optional small
 * progress spinner. The icon and spinner setters create or remove their child views on demand and
 * measure them at once, so their sizes are ready for the next pass. onMeasure adds the slot widths
 * from left to right and takes the tallest child as the height. doLayout then pins the left icon
 * to the left edge and the spinner and right icon to the right edge, and gives the title and
 * subtitle whatever width is left.
 */
package com.galdemex.sherbet.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

public class CommandButtonControl extends TextButtonControl
{
  protected ImageView m_LeftIconView = null;
  /**
   * Minimum slot width for the left icon. When it is above 0 the slot is reserved even with no
   * icon, so the title starts at the same offset either way.
   */
  protected int m_LeftIconWidth = 0;

  protected TextView m_SubTitleView = null;
  protected String m_SubTitle = "";

  protected ImageView m_RightIconView = null;
  /**
   * Same reservation rule as m_LeftIconWidth, applied to the right side.
   */
  protected int m_RightIconWidth = 0;

  protected ProgressBar m_ProgressView = null;

  /**
   * Gap after each icon or spinner slot, passed through Screen.ddpX before use in both measure and
   * layout.
   */
  protected int m_InnerGutterX = 10;

  public CommandButtonControl(Context _context)
  {
    super(_context);
  }

  public void initSubTitle(CharSequence _subTitle, int _fontSize, int _fontColor)
  {
    initSubTitle(_subTitle, _fontSize, _fontColor, 3);
  }
  
  public void initSubTitle(CharSequence _subTitle, int _fontSize, int _fontColor, int _fontStyle)
  {
    // Must run first, because it creates and adds m_SubTitleView, which the next line writes into.
    initSubTitle(_fontSize, _fontColor, _fontStyle);
    
    // Keeps a String copy in m_SubTitle so getSubTitle does not depend on the view.
    m_SubTitleView.setText(m_SubTitle = _subTitle.toString());
    m_SubTitleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
  }
  
  public void initSubTitle(int _fontSize, int _fontColor, int _fontStyle)
  {
    // Each call builds and adds a fresh view, and setSubTitle and setSubTitleColor do nothing
    // until this has run.
    m_SubTitleView = new TextView(getContext());
    m_SubTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Screen.ddpY(_fontSize));
    Utils.setLabelFontStyle(m_SubTitleView, _fontStyle);
    m_SubTitleView.setTextColor(_fontColor);
    // Single line with an end ellipsis, so when doLayout clips the subtitle to the remaining width
    // the text is cut rather than wrapped.
    m_SubTitleView.setSingleLine();
    m_SubTitleView.setEllipsize(TextUtils.TruncateAt.END);
    m_SubTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    m_SubTitleView.setPadding(0, 0, 0, 0);
    addView(m_SubTitleView);
  }

  public void setSubTitleColor(int _fontColor)
  {
    if (m_SubTitleView != null)
    {
      m_SubTitleView.setTextColor(_fontColor);
    }
  }

  
  public CharSequence getSubTitle()
  {
    return m_SubTitle;
  }
  
  public void setSubTitle(CharSequence _subTitle)
  {
    // A null subtitle is treated as empty text.
    String string = ((_subTitle != null) ? _subTitle.toString() : "");
    
    // Skips the update when the view is missing or already shows the same text, so an unchanged
    // value causes no re-measure and m_SubTitle keeps its value.
    if ((m_SubTitleView != null) && (!string.contentEquals(m_SubTitleView.getText())))
    {
      m_SubTitleView.setText(m_SubTitle = string);
      m_SubTitleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    }
  }

  public void setLeftIconId(int _icon)
  {
    // A resource id of 0 means no icon, so an existing view is removed and the field cleared. A
    // later non-zero id creates a new view.
    if (_icon != 0)
    {
      if (m_LeftIconView == null)
      {
        addView(m_LeftIconView = new ImageView(getContext()));
      }
      
      m_LeftIconView.setImageResource(_icon);
      m_LeftIconView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    }
    else if (m_LeftIconView != null)
    {
      removeView(m_LeftIconView);

      m_LeftIconView = null;
    }
  }

  public void setLeftIcon(Bitmap _image)
  {
    // Same create-or-remove rule as setLeftIconId, keyed on a null bitmap instead of id 0.
    if (_image != null)
    {
      if (m_LeftIconView == null)
      {
        addView(m_LeftIconView = new ImageView(getContext()));
      }
      
      m_LeftIconView.setImageBitmap(_image);
      m_LeftIconView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    }
    else if (m_LeftIconView != null)
    {
      removeView(m_LeftIconView);

      m_LeftIconView = null;
    }
  }

  public void setRightIconId(int _icon)
  {
    // Mirrors setLeftIconId for the right icon.
    if (_icon != 0)
    {
      if (m_RightIconView == null)
      {
        addView(m_RightIconView = new ImageView(getContext()));
      }
      
      m_RightIconView.setImageResource(_icon);
      m_RightIconView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    }
    else if (m_RightIconView != null)
    {
      removeView(m_RightIconView);

      m_RightIconView = null;
    }
  }

  public void setRightIcon(Bitmap _image)
  {
    // Mirrors setLeftIcon for the right icon.
    if (_image != null)
    {
      if (m_RightIconView == null)
      {
        addView(m_RightIconView = new ImageView(getContext()));
      }

      m_RightIconView.setImageBitmap(_image);
      m_RightIconView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    }
    else if (m_RightIconView != null)
    {
      removeView(m_RightIconView);

      m_RightIconView = null;
    }
  }

  public int getLeftIconWidth()
  {
    return m_LeftIconWidth;
  }
  
  public void setLeftIconWidth(int _iconW)
  {
    m_LeftIconWidth = _iconW;
  }

  public int getRightIconWidth()
  {
    return m_RightIconWidth;
  }
  
  public void setRightIconWidth(int _iconW)
  {
    m_RightIconWidth = _iconW;
  }

  /**
   * Adds the spinner only when turning on with none present, and removes it only when turning off
   * with one present, so repeated calls with the same value do nothing.
   */
  @Override public void setProgress(boolean _on)
  {
    if ((_on) && (m_ProgressView == null))
    {
      addView(m_ProgressView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall));
      // Lays the children out at the current size straight away rather than waiting for the next
      // layout pass.
      doLayout();
    }
    else if ((!_on) && (m_ProgressView != null))
    {
      removeView(m_ProgressView);

      m_ProgressView = null;
    }
  }

  /**
   * Both incoming specs are ignored, and every child is measured unconstrained. For example, a 24
   * px left icon with m_LeftIconWidth 32 and a 10 px gutter contributes 42. A 100 px title makes
   * 142, and padding of 8 on each side gives 158, floored at m_MinWidth.
   */
  @Override protected void onMeasure(int _widthSpec, int _heightSpec)
  {
    int w = 0;
    int h = 0;

    int gutter = Screen.ddpX(m_InnerGutterX);
    
    if (m_LeftIconView != null)
    {
      m_LeftIconView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
      // The slot is whichever is wider, the icon or the reserved width, matching the advance used
      // in doLayout.
      w += Math.max(m_LeftIconView.getMeasuredWidth(), m_LeftIconWidth) + gutter;
      h = Math.max(m_LeftIconView.getMeasuredHeight(), h);
    }
    else if (m_LeftIconWidth > 0)
    {
      w += m_LeftIconWidth + gutter;
    }

    if (m_TitleView != null)
    {
      m_TitleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
      // Title and subtitle are added with no gutter between them, because doLayout also places
      // them back to back.
      w += m_TitleView.getMeasuredWidth();
      h = Math.max(m_TitleView.getMeasuredHeight(), h);
    }
    
    if (m_SubTitleView != null)
    {
      m_SubTitleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
      w += m_SubTitleView.getMeasuredWidth();
      h = Math.max(m_SubTitleView.getMeasuredHeight(), h);
    }
    
    if (m_RightIconView != null)
    {
      m_RightIconView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
      w += Math.max(m_RightIconView.getMeasuredWidth(), m_RightIconWidth) + gutter;
      h = Math.max(m_RightIconView.getMeasuredHeight(), h);
    }
    else if (m_RightIconWidth > 0)
    {
      w += m_RightIconWidth + gutter;
    }
    
    if (m_ProgressView != null)
    {
      m_ProgressView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
      w += m_ProgressView.getMeasuredWidth() + gutter;
      h = Math.max(m_ProgressView.getMeasuredHeight(), h);
    }
    
    w += (getPaddingLeft() + getPaddingRight());
    w = Math.max(w, m_MinWidth);
    
    h += (getPaddingTop() + getPaddingBottom());
    h = Math.max(h, m_MinHeight);
    
    setMeasuredDimension(w, h);
  }
  
  @Override protected void onLayout(boolean _changed, int _left, int _top, int _right, int _bottom)
  {
    int w = _right - _left;
    int h = _bottom - _top;

    doLayout(w, h);
  }

  @Override public void doLayout()
  {
    int w = getWidth();
    int h = getHeight();

    doLayout(w, h);
  }

  /**
   * Consumes the content box from both ends. The left slot moves left forward and shrinks width.
   * Then the spinner and the right icon are anchored to the right edge and shrink width. Finally
   * the title and subtitle take what remains, in that order. Every child is centred vertically in
   * the content height.
   */
  @Override protected void doLayout(int _w, int _h)
  {
    int left = getPaddingLeft();
    int width = _w - getPaddingLeft() - getPaddingRight();
    int top = getPaddingTop();
    int height = _h - getPaddingTop() - getPaddingBottom();

    int gutter = Screen.ddpX(m_InnerGutterX);
    
    if (m_LeftIconView != null)
    {
      int w = m_LeftIconView.getMeasuredWidth();
      int h = m_LeftIconView.getMeasuredHeight();
      int x = left;
      int y = top + (height - h) / 2;
      
      m_LeftIconView.layout(x, y, x + w, y + h);

      left += Math.max(w, m_LeftIconWidth) + gutter;
      width -= Math.max(w, m_LeftIconWidth) + gutter;
    }
    else if (m_LeftIconWidth > 0)
    {
      left += m_LeftIconWidth + gutter;
      width -= m_LeftIconWidth + gutter;
    }

    if (m_ProgressView != null)
    {
      int w = m_ProgressView.getMeasuredWidth();
      int h = m_ProgressView.getMeasuredHeight();
      // The spinner is placed before the right icon, so it sits at the far right and the right
      // icon ends up just to its left.
      int x = left + width - w;
      int y = top + (height - h) / 2;
      
      m_ProgressView.layout(x, y, x + w, y + h);

      width -= w + gutter;
    }

    if (m_RightIconView != null)
    {
      int w = m_RightIconView.getMeasuredWidth();
      int h = m_RightIconView.getMeasuredHeight();
      int x = left + width - w;
      int y = top + (height - h) / 2;
      
      m_RightIconView.layout(x, y, x + w, y + h);

      width -= Math.max(w, m_RightIconWidth) + gutter;
    }
    else if (m_RightIconWidth > 0)
    {
      width -= m_RightIconWidth + gutter;
    }
    
    
    if (m_TitleView != null)
    {
      // The title is clipped to the remaining width. For example, with 132 px left and a 150 px
      // title, the title gets 132 and the subtitle gets 0.
      int sw = Math.min(m_TitleView.getMeasuredWidth(), width);
      int sh = m_TitleView.getMeasuredHeight();
      int x = left;
      int y = top + (height - sh) / 2;
      
      m_TitleView.layout(x, y, x + sw, y + sh);

      left += sw;
      width -= sw;
    }

    if (m_SubTitleView != null)
    {
      int sw = Math.min(m_SubTitleView.getMeasuredWidth(), width);
      int sh = m_SubTitleView.getMeasuredHeight();
      int x = left;
      int y = top + (height - sh) / 2;
      
      m_SubTitleView.layout(x, y, x + sw, y + sh);

      left += sw;
      width -= sw;
    }

  }
  
}
