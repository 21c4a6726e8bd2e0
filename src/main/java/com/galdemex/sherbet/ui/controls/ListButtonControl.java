package com.galdemex.sherbet.ui.controls;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdemex.sherbet.utils.Utils;

/**
 * List button control.
 *
 * A ListButtonControl consists of a text view (label), an optional text subview and optional
 * side icons.  Furthermore, user can toggle an optional progress indicator.
 */
public class ListButtonControl extends ViewGroup {
	public TextView m_TextView = null;
	public TextView m_TextSubView = null;
	public ProgressBar m_ProgressView = null;
	public ImageView m_LeftIndicatorIcon = null;
	public ImageView m_LeftIcon = null;
	public ImageView m_RightIcon = null;

	/**
	 * Pixel spacing. It is the outer margin on each side, and half of it separates the icons from
	 * the text. The left indicator icon is centered inside the left margin.
	 */
	public int m_hGutter = 20;

	/**
	 * Opaque payload for callers; this class never reads it.
	 */
	public Object m_Data = null;

	/**
	 * ListButtonControl constructor.
	 *
	 * @param context a Context object.
	 */
	public ListButtonControl(Context context) {
		super(context);
	}

	/**
	 * ListButtonControl class factory method.  Wraps text in a TextView.
	 *
	 * @param parent parent view (reference is added to its child hierarchy).
	 * @param text text to display in the TextView.
	 * @param text_size text size.
	 * @param text_color text color.
	 */
	public static ListButtonControl create(ViewGroup parent, CharSequence text, int text_size, int text_color) {
		// Overloads without a style pass 3 through to Utils.createLabel as the default typeface
		// style.
		return create(parent, 0, null, (Drawable)null, text, text_size, text_color, 3);
	}

	/**
	 * ListButtonControl class factory method.  Wraps text in a TextView.
	 *
	 * @param parent parent view (reference is added to its child hierarchy).
	 * @param text text to display in the TextView.
	 * @param text_size text size.
	 * @param text_color text color.
	 * @param typeface_style text typeface style.
	 */
	public static ListButtonControl create(ViewGroup parent, CharSequence text, int text_size, int text_color, int typeface_style) {
		return create(parent, 0, null, (Drawable)null, text, text_size, text_color, typeface_style);
	}

	/**
	 * ListButtonControl class factory method.  Wraps text in a TextView.
	 *
	 * @param parent parent view (reference is added to its child hierarchy).
	 * @param background_color background color.
	 * @param text text to display in the TextView.
	 * @param text_size text size.
	 * @param text_color text color.
	 */
	public static ListButtonControl create(ViewGroup parent, int background_color, CharSequence text, int text_size, int text_color) {
		return create(parent, background_color, text, text_size, text_color, 3);
	}

	/**
	 * ListButtonControl class factory method.  Wraps text in a TextView.
	 *
	 * @param parent parent view (reference is added to its child hierarchy).
	 * @param background_color background color.
	 * @param text text to display in the TextView.
	 * @param text_size text size.
	 * @param text_color text color.
	 * @param typeface_style text typeface style.
	 */
	public static ListButtonControl create(ViewGroup parent, int background_color, CharSequence text, int text_size, int text_color, int typeface_style) {
		return create(parent, 0, null, background_color, text, text_size, text_color, typeface_style);
	}

	/**
	 * ListButtonControl class factory method.  Wraps text in a TextView.  Allows specification of a callback OnClickListener.
	 *
	 * @param parent parent view (reference is added to its child hierarchy).
	 * @param id view id.
	 * @param listener view click listener callback.
	 * @param background_color background color.
	 * @param text text to display in the TextView.
	 * @param text_size text size.
	 * @param text_color text color.
	 */
	public static ListButtonControl create(ViewGroup parent, int id, View.OnClickListener listener, int background_color, CharSequence text, int text_size, int text_color) {
		return create(parent, id, listener, background_color, text, text_size, text_color, 3);
	}

	/**
	 * ListButtonControl class factory method.  Wraps text in a TextView.  Allows specification of a callback OnClickListener.
	 *
	 * @param parent parent view (reference is added to its child hierarchy).
	 * @param id view id.
	 * @param listener view click listener callback.
	 * @param background_color background color.
	 * @param text text to display in the TextView.
	 * @param text_size text size.
	 * @param text_color text color.
	 * @param typeface_style text typeface style.
	 */
	public static ListButtonControl create(ViewGroup parent, int id, View.OnClickListener listener, int background_color, CharSequence text, int text_size, int text_color, int typeface_style) {
		return create(parent, id, listener, new ColorDrawable(background_color), text, text_size, text_color, typeface_style);
	}

	/**
	 * ListButtonControl class factory method.  Wraps text in a TextView.
	 *
	 * @param parent parent view (reference is added to its child hierarchy).
	 * @param background_drawable background drawable.
	 * @param text text to display in the TextView.
	 * @param text_size text size.
	 * @param text_color text color.
	 */
	public static ListButtonControl create(ViewGroup parent, Drawable background_drawable, CharSequence text, int text_size, int text_color) {
		return create(parent, 0, null, background_drawable, text, text_size, text_color, 3);
	}

	/**
	 * ListButtonControl class factory method.  Wraps text in a TextView.
	 *
	 * @param parent parent view (reference is added to its child hierarchy).
	 * @param background_drawable background drawable.
	 * @param text text to display in the TextView.
	 * @param text_size text size.
	 * @param text_color text color.
	 * @param typeface_style text typeface style.
	 */
	public static ListButtonControl create(ViewGroup parent, Drawable background_drawable, CharSequence text, int text_size, int text_color, int typeface_style) {
		return create(parent, 0, null, background_drawable, text, text_size, text_color, typeface_style);
	}

	/**
	 * ListButtonControl class factory method.  Wraps text in a TextView.  Allows specification of a callback OnClickListener.
	 *
	 * @param parent parent view (reference is added to its child hierarchy).
	 * @param id view id.
	 * @param listener view click listener callback.
	 * @param background_drawable background drawable.
	 * @param text text to display in the TextView.
	 * @param text_size text size.
	 * @param text_color text color.
	 */
	public static ListButtonControl create(ViewGroup parent, int id, View.OnClickListener listener, Drawable background_drawable, CharSequence text, int text_size, int text_color) {
		return create(parent, id, listener, background_drawable, text, text_size, text_color, 3);
	}

	/**
	 * ListButtonControl class factory method.  Wraps text in a TextView.  Allows specification of a callback OnClickListener.
	 *
	 * @param parent parent view (reference is added to its child hierarchy).
	 * @param id view id.
	 * @param listener view click listener callback.
	 * @param background_drawable background drawable.
	 * @param text text to display in the TextView.
	 * @param text_size text size.
	 * @param text_color text color.
	 * @param typeface_style text typeface style.
	 */
	public static ListButtonControl create(ViewGroup parent, int id, View.OnClickListener listener, Drawable background_drawable, CharSequence text, int text_size, int text_color, int typeface_style) {
		// Background, id, listener and label are all configured before the control is added to the
		// parent.
		ListButtonControl listButtonControl = new ListButtonControl(parent.getContext());
		listButtonControl.setBackgroundDrawable(background_drawable);
		listButtonControl.setId(id);
		// A null listener leaves the click listener unset.
		if(listener != null) {
			listButtonControl.setOnClickListener(listener);
		}

		listButtonControl.setTextView(text, text_size, text_color, typeface_style);

		parent.addView(listButtonControl);

		return listButtonControl;
	}

	/**
	 * Create and attach a TextView to this composite view.
	 *
	 * @param text text to display in the TextView.
	 * @param text_size text size.
	 * @param text_color text color.
	 */
	public void setTextView(CharSequence text, int text_size, int text_color) {
		setTextView(text, text_size, text_color, 3);
	}

	/**
	 * Create and attach a TextView to this composite view.
	 *
	 * @param text text to display in the TextView.
	 * @param text_size text size.
	 * @param text_color text color.
	 * @param typeface_style text typeface style.
	 */
	public void setTextView(CharSequence text, int text_size, int text_color, int typeface_style) {
		// Only the label held in this field is measured and laid out.
		if(m_TextView != null) {
			removeView(m_TextView);
		}
		m_TextView = Utils.createLabel(this, text, text_size, text_color, typeface_style);
	}

	/**
	 * Create and attach a TextView subview to this composite view.
	 *
	 * @param text text to display in the TextView.
	 * @param text_size text size.
	 * @param text_color text color.
	 */
	public void setTextSubview(CharSequence text, int text_size, int text_color) {
		setTextSubview(text, text_size, text_color, 3);
	}

	/**
	 * Create and attach a TextView subview to this composite view.
	 *
	 * @param text text to display in the TextView.
	 * @param text_size text size.
	 * @param text_color text color.
	 * @param typeface_style text typeface style.
	 */
	public void setTextSubview(CharSequence text, int text_size, int text_color, int typeface_style) {
		if(m_TextSubView != null) {
			removeView(m_TextSubView);
		}
		m_TextSubView = Utils.createLabel(this, text, text_size, text_color, typeface_style);
	}

	/**
	 * Enables or disables the right side progress indicator.
	 *
	 * @param has_progress flag to enable/disable indicator.
	 */
	public void setProgress(boolean has_progress) {
		// Each branch acts only on a state change, so repeated calls with the same flag do
		// nothing. doLayout places the new bar within the current bounds without waiting for the
		// next layout pass.
		if(has_progress && m_ProgressView == null) {
			m_ProgressView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
			addView(m_ProgressView);
			doLayout();
		}
		else if(!has_progress && m_ProgressView != null) {
			removeView(m_ProgressView);
			m_ProgressView = null;
		}
	}

	/**
	 * Enables and sets image of the left side indicator icon (optional).
	 *
	 * @param resource_image_id resource id of drawable to apply to the ImageView.  Non-zero value turns the icon on. 0 value turns off.
	 */
	public void setLeftIndicatorIconImageId(int resource_image_id) {
		// Non-zero reuses the existing ImageView or creates one. Zero removes the view and drops
		// the reference, which also hides it from measuring and layout.
		if(resource_image_id != 0) {
			if(m_LeftIndicatorIcon == null) {
				m_LeftIndicatorIcon = new ImageView(getContext());
				addView(m_LeftIndicatorIcon);
			}

			m_LeftIndicatorIcon.setImageResource(resource_image_id);
		}
		else if(m_LeftIndicatorIcon != null) {
			removeView(m_LeftIndicatorIcon);
			m_LeftIndicatorIcon = null;
		}
	}

	/**
	 * Enables and sets image of the left side icon (optional).
	 *
	 * @param resource_image_id resource id of drawable to apply to the ImageView.  Non-zero value turns the icon on. 0 value turns off.
	 */
	public void setLeftIconImageId(int resource_image_id) {
		if(resource_image_id != 0) {
			if(m_LeftIcon == null) {
				m_LeftIcon = new ImageView(getContext());
				addView(m_LeftIcon);
			}

			m_LeftIcon.setImageResource(resource_image_id);
		}
		else if(m_LeftIcon != null) {
			removeView(m_LeftIcon);
			m_LeftIcon = null;
		}
	}

	/**
	 * Enables and sets image of the right side icon (optional).
	 *
	 * @param resource_image_id resource id of drawable to apply to the ImageView.  Non-zero value turns the icon on. 0 value turns off.
	 */
	public void setRightIconImageId(int resource_image_id) {
		if(resource_image_id != 0) {
			if(m_RightIcon == null) {
				m_RightIcon = new ImageView(getContext());
				addView(m_RightIcon);
			}

			m_RightIcon.setImageResource(resource_image_id);
		}
		else if(m_RightIcon != null) {
			removeView(m_RightIcon);
			m_RightIcon = null;
		}
	}

	/**
	 * ViewGroup::onMeasure.
	 *
	 * @param widthMeasureSpec width layout constraint.
	 * @param heightMeasureSpec height layout constraint.
	 */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Width is both margins, plus each side icon with one extra gutter, plus the text widths.
    	// Height is the tallest child. Example: gutter 20, left icon 32, text 100 gives 40 + 52 +
    	// 100 = 192.
    	int measured_width = m_hGutter * 2;
    	int measured_height = 0;

    	// Measure out left icon (if configured)...
    	if(m_LeftIcon != null) {
    		// measure(0, 0) is UNSPECIFIED with size 0, so each child reports its natural size and
    		// the parent specs are ignored.
    		m_LeftIcon.measure(0, 0);

    		measured_width += m_LeftIcon.getMeasuredWidth() + m_hGutter;
    		measured_height = Math.max(m_LeftIcon.getMeasuredHeight(), measured_height);
    	}

    	// Measure out text...
    	if(m_TextView != null) {
    		m_TextView.measure(0, 0);

    		measured_width += m_TextView.getMeasuredWidth();
    		measured_height = Math.max(m_TextView.getMeasuredHeight(), measured_height);
    	}

    	// Measure out text subview...
    	if(m_TextSubView != null) {
    		m_TextSubView.measure(0, 0);

    		measured_width += m_TextSubView.getMeasuredWidth();
    		measured_height = Math.max(m_TextSubView.getMeasuredHeight(), measured_height);
    	}

    	// Measure out right icon (if configured)...
    	if(m_RightIcon != null) {
    		m_RightIcon.measure(0, 0);

    		measured_width += m_RightIcon.getMeasuredWidth() + m_hGutter;
    		measured_height = Math.max(m_RightIcon.getMeasuredHeight(), measured_height);
    	}

    	// Measure out progress view (if present)
    	if(m_ProgressView != null) {
    		measured_width += m_ProgressView.getMeasuredWidth() + m_hGutter;
    		measured_height = Math.max(m_ProgressView.getMeasuredHeight(), measured_height);
    	}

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
    	// Layout lives in doLayout(w, h), so doLayout() can rerun it with the current size outside
    	// a layout pass.
    	doLayout(right - left, bottom - top);
    }

    /**
     * Lay all children out with respect to current button bounds.
     */
    public void doLayout() {
    	doLayout(getWidth(), getHeight());
    }

    /**
     * Lay all children out with respect to current button bounds.
     *
     * @param w width, in pixels, to compute children layout.
     * @param h height, in pixels, to compute children layout.
     */
    protected void doLayout(int w, int h) {
    	// x is the left edge of the next left-flowing item. aw is the width still free between the
    	// two outer margins.
    	int x = m_hGutter;
    	int aw = w - m_hGutter * 2;

		// Do left indicator icon...
		if(m_LeftIndicatorIcon != null) {
			m_LeftIndicatorIcon.measure(0, 0);

            int icon_width = m_LeftIndicatorIcon.getMeasuredWidth();
            int icon_height = m_LeftIndicatorIcon.getMeasuredHeight();
            int icon_top = (h - icon_height) / 2;
            // Centered within the left margin, independent of x. Example: gutter 20, icon 12 gives
            // left 4. An icon wider than the gutter gets a negative left.
            int icon_left = (m_hGutter - icon_width) / 2;
            m_LeftIndicatorIcon.layout(icon_left, icon_top, icon_left+icon_width, icon_top+icon_height);
		}

		// Left icon first...
		if(m_LeftIcon != null) {
			m_LeftIcon.measure(0, 0);

            int icon_width = m_LeftIcon.getMeasuredWidth();
            int icon_height = m_LeftIcon.getMeasuredHeight();
            int icon_left = x;
            int icon_top = (h - icon_height) / 2;
            // The left icon consumes its width plus half a gutter. Example: x=20, icon 32 gives
            // x=62.
            m_LeftIcon.layout(icon_left, icon_top, icon_left+icon_width, icon_top+icon_height);

            // Add in gutter and reflect new available width...
            x += m_hGutter / 2 + icon_width;
            aw -= m_hGutter / 2 + icon_width;
		}

    	// Right icon next...
    	if(m_RightIcon != null) {
    		m_RightIcon.measure(0, 0);

    		int icon_width = m_RightIcon.getMeasuredWidth();
            int icon_height = m_RightIcon.getMeasuredHeight();
            // Right-side items stack inward from the right end of aw. Example: w=300, gutter 20,
            // no left icon gives x=20 and aw=260. A 24-pixel icon then sits at left 256, and aw
            // drops to 226.
            int icon_left = x + aw - icon_width;
            int icon_top = (h - icon_height) / 2;
            m_RightIcon.layout(icon_left, icon_top, icon_left+icon_width, icon_top+icon_height);

            // Add in gutter and reflect new available width...
            aw -= m_hGutter / 2 + icon_width;
    	}

    	// Right progress next...
    	if(m_ProgressView != null) {
    		m_ProgressView.measure(0, 0);

    		int icon_width = m_ProgressView.getMeasuredWidth();
            int icon_height = m_ProgressView.getMeasuredHeight();
            // Sits directly left of the right icon and its half gutter when both are present.
            int icon_left = x + aw - icon_width;
            int icon_top = (h - icon_height) / 2;
            m_ProgressView.layout(icon_left, icon_top, icon_left+icon_width, icon_top+icon_height);

            // Add in gutter and reflect new available width...
            aw -= m_hGutter / 2 + icon_width;
    	}

    	// Next, the TextView...
    	if(m_TextView != null) {
    		// Text is placed after the right-side items so it is capped (AT_MOST) to the width
    		// they leave. Height is unconstrained.
    		m_TextView.measure(
    			MeasureSpec.makeMeasureSpec(aw, MeasureSpec.AT_MOST),
    			0
    		);

            // Clamped, because the measured width can still exceed aw.
            int text_width = Math.min(m_TextView.getMeasuredWidth(), aw);
            int text_height = m_TextView.getMeasuredHeight();
            int text_left = x;
            int text_top = (h - text_height) / 2;
            m_TextView.layout(text_left, text_top, text_left+text_width, text_top+text_height);

            // Reflect new position and available width...
            x += text_width;
            // Kept at zero or more so the subview is measured against 0 rather than a negative
            // size.
            aw = Math.max(aw - text_width, 0);
    	}

        // Next, the TextView Subview...
        if(m_TextSubView != null) {
            m_TextSubView.measure(
                    MeasureSpec.makeMeasureSpec(aw, MeasureSpec.AT_MOST),
                    0
            );

            int text_width = Math.min(m_TextSubView.getMeasuredWidth(), aw);
            int text_height = m_TextSubView.getMeasuredHeight();
            // Placed right after the main text with no gap, sharing the remaining width.
            int text_left = x;
            int text_top = (h - text_height) / 2;
            m_TextSubView.layout(text_left, text_top, text_left+text_width, text_top+text_height);

            // Reflect new position and available width...
            x += text_width;
            aw = Math.max(aw - text_width, 0);
        }

    }
}
