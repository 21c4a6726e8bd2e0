package com.galdemex.sherbet.ui.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdemex.sherbet.utils.Screen;

/**
 * Multiline linear layout class.  Lays out child views in a row-major manner and wraps to another line if out of horizontal
 * space.  All items within a row are vertically centered.
 */
public class MultilineLinearLayout extends ViewGroup {
	public MultilineLinearLayout(Context context) {
		super(context);
	}

	/**
	 * Gutters are stored in DDP units and converted through Screen.ddpX on every measure and
	 * layout. The setters below take effect on the next pass without requesting one.
	 */
	protected int m_GutterX = 0;
	protected int m_GutterY = 0;

	/**
	 * MultilineLinearLayout constructor.
	 *
	 * @param parent parent view (reference is added to its child hierarchy)
	 */
	public MultilineLinearLayout(ViewGroup parent) {
		super(parent.getContext());
		parent.addView(this);
	}

	/**
	 * MultilineLinearLayout constructor.
	 *
	 * @param parent parent view (reference is added to its child hierarchy)
	 * @param gutter_x desired horizontal spacing between child views, in DDP metrics.
	 * @param gutter_y desired vertical spacing between child views, in DDP metrics.
	 */
	public MultilineLinearLayout(ViewGroup parent, int gutter_x, int gutter_y) {
		super(parent.getContext());
		parent.addView(this);
		m_GutterX = gutter_x;
		m_GutterY = gutter_y;
	}

	/**
	 * ViewGroup::onMeasure.
	 *
	 * @param widthMeasureSpec width layout constraint.
	 * @param heightMeasureSpec height layout constraint.
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Wrapping uses the width inside the padding, clamped so large padding cannot make it
		// negative.
		availableWidth = Math.max(availableWidth - getPaddingLeft() - getPaddingRight(), 0);
		int aw =0;
		int measured_width = 0;
		int measured_height = 0;
		int line_width = 0;
		int line_height = 0;
		int gutter_x = Screen.ddpX(m_GutterX);
		int gutter_y = Screen.ddpX(m_GutterY);

		int child_count = getChildCount();

		// If no constrained width specified, lay everything out in one row...
		if(widthMode == MeasureSpec.UNSPECIFIED) {
	   		for(int i=0;i<child_count;i++) {
	    		View child_view = getChildAt(i);
	    		if(child_view.getVisibility() == GONE) {
	    			continue;
	    		}
	    		child_view.measure(0, 0);

	    		// The gutter goes only between items. A zero-width first child means the next
	    		// child gets no gutter before it.
	    		if(measured_width > 0) {
	    			measured_width += gutter_x;
	    		}

	    		measured_width += child_view.getMeasuredWidth();
	    		measured_height = Math.max(child_view.getMeasuredHeight(), measured_height);
	    	}
		}

		// Else if constrained width specified, layout with multiple line in mind
		else {
			for(int i=0;i<child_count;i++) {
				View child_view = getChildAt(i);
				if(child_view.getVisibility() == GONE) {
					continue;
				}
				child_view.measure(0, 0);
				int child_width = child_view.getMeasuredWidth();
				int child_height = child_view.getMeasuredHeight();

				aw = line_width;

				if(aw > 0) {
					aw += gutter_x;
				}

				aw += child_width;

				// A child fits when line + gutter + child <= available width. Otherwise the
				// current line is closed and the child starts a new one, even if it alone is wider
				// than the limit.
				if(aw <= availableWidth) {
					line_width = aw;
					line_height = Math.max(child_height, line_height);
				}
				else {
					if(measured_height > 0) {
						measured_height += gutter_y;
					}

					measured_height += line_height;

					line_width = child_width;
					line_height = child_height;
				}
			}

			if(line_width > 0 && line_height > 0) {
				// Several lines report the full available width, a single line its own width.
				// Example: available 200, children 80/80/80, gutter 10 gives lines of 170 and 80,
				// so width 200 and height h1 + gutter_y + h2.
				measured_width = (measured_height > 0) ? availableWidth : line_width;

				if(measured_height > 0) {
					measured_height += gutter_y;
				}

				measured_height += line_height;
			}
		}

		measured_width += getPaddingLeft() + getPaddingRight();
		measured_height += getPaddingTop() + getPaddingBottom();

		setMeasuredDimension(measured_width, measured_height);
	}

    /**
     * ViewGroup::onLayout.
     *
     * @param changed flag to indicate whether or not the layout of this views child views has changed.
     * @param left left coordinate, in pixels.
     * @param top top coordinate, in pixels.
     * @param right right coordinates, in pixels.
     * @param bottom bottom coordinate, in pixels.
     */
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		int y = getPaddingTop();
		// Must follow the same fit rule as onMeasure so the lines here match the measured height.
		// Children are not remeasured; their sizes come from onMeasure.
		int measured_width = Math.max(right - left - getPaddingLeft() - getPaddingRight(), 0);
		int measured_height = Math.max(bottom - top - getPaddingTop() - getPaddingBottom(), 0);
		int gutter_x = Screen.ddpX(m_GutterX);
		int gutter_y = Screen.ddpX(m_GutterY);

		int child_count = getChildCount();

		int aw = 0;
		int line_width = 0;
		int line_height = 0;
		int line_start_index = 0;

		for(int i=0;i<child_count;i++) {
			View child_view = getChildAt(i);
			if(child_view.getVisibility() == GONE) {
				continue;
			}
			int child_width = child_view.getMeasuredWidth();
			int child_height = child_view.getMeasuredHeight();

			aw = line_width;

			// Add gutter if not first item on line...
			if(aw > 0) {
				aw += gutter_x;
			}

			aw += child_width;

			if(aw <= measured_width) {
				line_width = aw;
				line_height = Math.max(child_height, line_height);
			}
			else {
				// Layout child views in current line...
				if(line_width > 0 && line_height > 0) {
					layoutChildrenLine(line_start_index, i-1, x, y, line_height);

					// Reflect new vertical position for next line...
					y += line_height + gutter_y;
				}

		    	line_width = child_width;
		    	line_height = child_height;

		    	line_start_index = i;
			}
		}

    	// Do last line (if needed)...
		if(line_width > 0 && line_height > 0) {
			layoutChildrenLine(line_start_index, child_count-1, x, y, line_height);

			y += line_height + gutter_y;
		}
    }

    /**
     * Layout a single line of child views.
     *
     * @param start_index array index of first child view to be placed on current line.
     * @param end_index array index of last child view to be placed on current line.
     * @param x left anchor of current row.
     * @param y top anchor of current row.
     * @param row_height height of the line in progress.
     */
    protected void layoutChildrenLine(int start_index, int end_index, int x, int y, int row_height) {
    	int rx = x;
    	int gutter_x = Screen.ddpX(m_GutterX);

    	for(int i=start_index;i<=end_index;i++) {
    		View child_view = getChildAt(i);
			if(child_view.getVisibility() == GONE) {
				continue;
			}

			int child_width = child_view.getMeasuredWidth();
			int child_height = child_view.getMeasuredHeight();

			// Centers the child vertically in its row. Example: row 40, child 20 gives top y + 10.
			int child_top = y + (row_height - child_height) / 2;
			int child_left = rx;

			child_view.layout(
				child_left, child_top,
				child_left + child_width, child_top + child_height
			);

			// Add gutter for next item...
			rx += child_width + gutter_x;
		}
    }

    /**
     * @return the current horizontal spacing, in DDP metrics.
     */
    public int getGutterX() {
    	return m_GutterX;
    }

    /**
     * Sets the current horizontal spacing, in DDP metrics.
     */
    public void setGutterX(int value) {
    	m_GutterX = value;
    }

    /**
     * @return the current vertical spacing, in DDP metrics.
     */
    public int getGutterY() {
    	return m_GutterY;
    }

    /**
     * Sets the current vertical spacing, in DDP metrics.
     */
    public void setGutterY(int value) {
    	m_GutterY = value;
    }

    /**
     * Sets the current horizontal and vertical spacing, in DDP metrics.
     */
    public void setGutter(int x, int y) {
    	m_GutterX = x;
    	m_GutterY = y;
    }
}
