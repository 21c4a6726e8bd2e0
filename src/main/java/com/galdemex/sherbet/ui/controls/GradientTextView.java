/*
 * TextView that paints its text with a horizontal gradient across its full width, rebuilt each
 * time it is laid out.
 */
package com.galdemex.sherbet.ui.controls;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.ViewGroup;
import android.widget.TextView;

public class GradientTextView extends TextView
{
  private int[] m_GradientColors = null;

  public GradientTextView(Context _context)
  {
    super(_context);
  }
  
  public GradientTextView(ViewGroup _parent, int[] _gradientColors)
  {
    super(_parent.getContext());
    
    _parent.addView(this);
    
    m_GradientColors = _gradientColors;
  }
  
  @Override protected void onLayout(boolean _changed, int _left, int _top, int _right, int _bottom)
  {
    super.onLayout(_changed, _left, _top, _right, _bottom);
    
    if (m_GradientColors != null)
    {
      // Positions {0, 1} require exactly two colours, spread from x 0 to the view's width. The
      // shader is replaced on every layout so it follows size changes.
      Shader shader = new LinearGradient(0, 0, _right - _left, 0, m_GradientColors, new float[] {0f, 1f}, Shader.TileMode.CLAMP);
      getPaint().setShader(shader);
    }
    
  }
  
}
