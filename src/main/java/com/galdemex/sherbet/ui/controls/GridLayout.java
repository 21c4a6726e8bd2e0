/*
 * Arranges its children row by row into m_ColCount columns, each row as tall as its tallest child.
 * onMeasure caps each child at an equal share of the content width and sums the row heights and
 * gutters. onLayout repeats the row walk and centres each child vertically in its row. When
 * m_MatchParent is false, onMeasure records the widest child in m_ColWidth and onLayout uses it as
 * the column pitch, so layout relies on a prior measure pass.
 */
package com.galdemex.sherbet.ui.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdemex.sherbet.utils.Screen;

public class GridLayout extends ViewGroup
{
  protected int m_GutterX = 0;
  protected int m_GutterY = 0;
  protected int m_ColCount = 0;
  /**
   * Stays -1 until a measure pass with m_MatchParent off stores the widest child width.
   */
  protected int m_ColWidth = -1;
  /**
   * When true, onLayout divides the content width equally among the columns. When false, it uses
   * m_ColWidth.
   */
  protected boolean m_MatchParent = true;
  /**
   * When true, each child's frame is set to the column width. Otherwise the child keeps its
   * measured width.
   */
  protected boolean m_MatchColumnWidth = true;
  
  public GridLayout(Context _context)
  {
    super(_context);
  }
  
  public GridLayout(ViewGroup _parent, int _colCount, int _gutterX, int _gutterY)
  {
    super(_parent.getContext());
    
    m_ColCount = _colCount;
    
    m_GutterX = _gutterX;
    m_GutterY = _gutterY;
    
    _parent.addView(this);
  }
  
  public boolean matchParent()
  {
    return m_MatchParent;
  }

  public void matchParent(boolean _matchParent)
  {
    m_MatchParent = _matchParent;
  }
  
  public boolean matchColumnWidth()
  {
    return m_MatchColumnWidth;
  }

  public void matchColumnWidth(boolean _matchColumnWidth)
  {
    m_MatchColumnWidth = _matchColumnWidth;
  }
  
  @Override protected void onMeasure(int _widthSpec, int _heightSpec)
  {
    int h = 0;
    
    int gutterX = Screen.ddpX(m_GutterX);
    int gutterY = Screen.ddpX(m_GutterY);

    int colCount = getColCount();
    int rowCount = getRowCount();
    int childCount = getChildCount();
    
    int maxW = MeasureSpec.getSize(_widthSpec);
    int mode = MeasureSpec.getMode(_widthSpec);
    
    int contentW = Math.max(maxW - getPaddingLeft() - getPaddingRight(), 0);
    
    int childMaxW = 0;
    
    if (colCount > 0)
    {
      // Equal column share after the gutters. For example, 300 px of content with 3 columns and a
      // 10 px gutter gives (300 - 20) / 3 = 93. With no columns the share stays 0.
      childMaxW = Math.max(contentW - (colCount - 1) * gutterX, 0) / colCount;
    }
    
    int dropX = 0;
    
    for (int row = 0; row < rowCount; row++)
    {
      int rowH = 0;
      
      for (int col = 0; col < colCount; col++)
      {
        int index = getItemIndex(row, col);
        
        View child = (((index >= 0) && (index < childCount)) ? getChildAt(index) : null);
        
        if (child != null)
        {
          if (childMaxW > 0)
          {
            // Width is capped at the column share. The height spec 0 is an unspecified-mode spec,
            // so children take their natural height.
            child.measure(MeasureSpec.makeMeasureSpec(childMaxW, MeasureSpec.AT_MOST), 0);
          }
          else
          {
            child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
          }
          
          rowH = Math.max(child.getMeasuredHeight(), rowH);
          
          // Tracks the widest child across the whole grid, not per column.
          dropX = Math.max(child.getMeasuredWidth(), dropX);
        }
      }
      
      // The gutter goes only between rows, even when a row has height 0.
      if (row > 0)
      {
        h += gutterY;
      }
      
      h += rowH;
    }
    
    h += (getPaddingTop() + getPaddingBottom());
    
    // A spec size of 0 or AT_MOST mode triggers a natural width made of colCount widest-child
    // widths plus gutters and padding. Under AT_MOST it is used only when smaller than the limit;
    // otherwise, and under EXACTLY, the spec size stands. For example, AT_MOST 400 with a widest
    // child of 80, 3 columns, a 10 px gutter and no padding gives 260.
    if ((maxW == 0) || (mode == MeasureSpec.AT_MOST))
    {
      int w = colCount * dropX + Math.max(colCount - 1, 0) * gutterX + getPaddingLeft() + getPaddingRight();
      
      if ((maxW == 0) || ((w < maxW) && (mode == MeasureSpec.AT_MOST)))
      {
        maxW = w;
      }
    }
    
    if (!m_MatchParent)
    {
      m_ColWidth = dropX;
    }
    
    // The height spec is not consulted, so the height is always the summed rows plus padding.
    setMeasuredDimension(maxW, h);
  }

  @Override protected void onLayout(boolean _changed, int _left, int _top, int _right, int _bottom)
  {
    int w = _right - _left;
    int h = _bottom - _top;
    
    int left = getPaddingLeft();
    int top = getPaddingTop();
    
    w = Math.max(w - getPaddingLeft() - getPaddingRight(), 0);
    h = Math.max(h - getPaddingTop() - getPaddingBottom(), 0);
    
    int gutterX = Screen.ddpX(m_GutterX);
    int gutterY = Screen.ddpX(m_GutterY);
    
    int colCount = getColCount();
    int rowCount = getRowCount();
    int childCount = getChildCount();
    
    int childW = 0;
    
    if (colCount > 0)
    {
      childW = Math.max(w - (colCount - 1) * gutterX, 0) / colCount;
    }
    
    if (!m_MatchParent)
    {
      childW = m_ColWidth;
    }
    
    int y = top;
    
    for (int row = 0; row < rowCount; row++)
    {
      int rowH = 0;
      
      for (int col = 0; col < colCount; col++)
      {
        int index = getItemIndex(row, col);
        
        View child = (((index >= 0) && (index < childCount)) ? getChildAt(index) : null);
        
        if (child != null)
        {
          rowH = Math.max(child.getMeasuredHeight(), rowH);
        }
      }
      
      int x = left;
      
      for (int col = 0; col < colCount; col++)
      {
        int index = getItemIndex(row, col);
        
        View child = (((index >= 0) && (index < childCount)) ? getChildAt(index) : null);
        
        if (child != null)
        {
          int childH = child.getMeasuredHeight();
          
          int childY = y + (rowH - childH) / 2;
          
          if (m_MatchColumnWidth)
          {
            child.layout(x, childY, x + childW, childY + childH);
          }
          else
          {
            child.layout(x, childY, x + child.getMeasuredWidth(), childY + childH);
          }
          
          // The pitch is childW whatever the child's own width, so columns line up. Only occupied
          // cells advance x, and empty cells can only fall at the end of the last row.
          x += childW + gutterX;
        }
      }
      
      y += rowH + gutterY;
    }
  }
  
  public int getGutterX()
  {
    return m_GutterX;
  }
  
  public void setGutterX(int _gutter)
  {
    // The gutter setters do not request layout, so new values apply at the next measure and layout
    // pass.
    m_GutterX = _gutter;
  }
  
  public int getGutterY()
  {
    return m_GutterY;
  }
  
  public void setGutterY(int _gutter)
  {
    m_GutterY = _gutter;
  }
  
  public void setGutter(int _gutterX, int _gutterY)
  {
    m_GutterX = _gutterX;
    m_GutterY = _gutterY;
  }
  
  public int getColCount()
  {
    return m_ColCount;
  }
  
  public void setColCount(int _count)
  {
    // Requests layout only when the count actually changes.
    if (m_ColCount != _count)
    {
      m_ColCount = _count;
      
      requestLayout();
    }
  }
  
  protected int getRowCount()
  {
    int count = 0;
    
    // Zero or negative columns yield 0 rows, so measure and layout visit no children.
    if (m_ColCount <= 0)
    {
      
    }
    else
    {
      int childCount = getChildCount();
      
      // Ceiling division: 7 children in 3 columns gives 2 full rows plus 1 for the remainder, so 3
      // rows.
      count = childCount / m_ColCount;
      
      if ((childCount % m_ColCount) > 0)
      {
        count++;
      }
    }
    
    return count;
  }
  
  protected int getItemIndex(int _row, int _col)
  {
    // Row-major index: with 3 columns, row 2 column 1 is child 7.
    return (_row * m_ColCount + _col);
  }
  
}
