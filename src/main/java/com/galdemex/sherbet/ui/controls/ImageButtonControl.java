package com.galdemex.sherbet.ui.controls;

import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Custom ImageButton class.  This class is derived from ViewGroup so as to center the
 * underlying image within the ImageButtonControl's bounds.
 */
public class ImageButtonControl extends ViewGroup {
	/**
	 * The single child; onMeasure sizes the control to exactly this view's measured size.
	 */
	public ImageView m_ImageView = null;

	/**
	 * Resource id last applied to m_ImageView. Starting at 0 means the first non-zero id chosen by
	 * updateImageView is always applied.
	 */
	public int m_CurrentImageId = 0;
	public int m_NormalImageId = 0;
	public int m_DisabledImageId = 0;

	/**
	 * ImageButtonControl constructor.
	 *
	 * @param parent parent ViewGroup-derived object to house this ImageButtonControl.
 	 */
	public ImageButtonControl(ViewGroup parent) {
		super(parent.getContext());
		m_ImageView = new ImageView(parent.getContext());
		addView(m_ImageView);
		parent.addView(this);
	}

	/**
	 * ImageButtonControl constructor.
	 *
	 * @param parent parent ViewGroup-derived object to house this ImageButtonControl.
	 * @param resource_image_id ImageButtonControl drawable id, e.g., R.drawable.image_button
 	 */
	public ImageButtonControl(ViewGroup parent, int resource_image_id) {
		super(parent.getContext());
		m_ImageView = new ImageView(parent.getContext());
		addView(m_ImageView);
		init(resource_image_id, resource_image_id);
		// init runs before the control joins the parent, so the image is already set when it is
		// attached.
		parent.addView(this);
	}

	/**
	 * ImageButtonControl constructor.
	 *
	 * @param parent parent ViewGroup-derived object to house this ImageButtonControl.
	 * @param normal_image_id id of the normal (selected/enabled) drawable, e.g., R.drawable.image_button_normal
	 * @param disabled_image_id id of the disabled drawable, e.g., R.drawable.image_button_disabled
	 */
	public ImageButtonControl(ViewGroup parent, int normal_image_id, int disabled_image_id) {
		super(parent.getContext());
		m_ImageView = new ImageView(parent.getContext());
		addView(m_ImageView);
		init(normal_image_id, disabled_image_id);
		parent.addView(this);
	}

	/**
	 * ImageButtonControl initializer.
	 *
	 * @param normal_image_id id of the normal (selected/enabled) drawable, e.g., R.drawable.image_button_normal
	 * @param disabled_image_id id of the disabled drawable, e.g., R.drawable.image_button_disabled
	 */
	public void init(int normal_image_id, int disabled_image_id) {
		m_NormalImageId = normal_image_id;
		m_DisabledImageId = disabled_image_id;
		updateImageView();
	}

	/**
	 * ViewGroup::onMeasure.
	 *
	 * @param widthMeasureSpec width layout constraint.
	 * @param heightMeasureSpec height layout constraint.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's constraints go straight to the image, so the control is as large as the
		// image. Centering in onLayout only matters when the parent assigns larger bounds.
		m_ImageView.measure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(m_ImageView.getMeasuredWidth(), m_ImageView.getMeasuredHeight());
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
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = right - left;
		int h = bottom - top;
		// Measures the image at its natural size regardless of the assigned bounds. Example:
		// w=100, iw=60 gives ix=20. An image larger than the bounds gets a negative offset and
		// overflows equally on both sides.
		m_ImageView.measure(0, 0);
		int iw = m_ImageView.getMeasuredWidth();
		int ih = m_ImageView.getMeasuredHeight();
		int ix = (w - iw) / 2;
		int iy = (h - ih) / 2;
		m_ImageView.layout(ix, iy, ix+iw, iy+ih);
	}

	/**
	 * View::setEnabled override.
	 *
	 * @param enabled flag indicated whether or not this ImageButton should be enabled.
	 */
	public void setEnabled(boolean enabled) {
		// super first, so isEnabled() inside updateImageView already reflects the new state.
		super.setEnabled(enabled);
		m_ImageView.setEnabled(enabled);
		updateImageView();
	}

	/**
	 * Update the drawable.
	 */
	protected void updateImageView() {
		// If the id for the current state is 0, the other state's id is used. With only a normal
		// id, the disabled state shows the normal image. With both ids at 0, image_id equals the
		// initial m_CurrentImageId, so nothing is set.
		int image_id = (isEnabled() ? m_NormalImageId : m_DisabledImageId);
		int alt_image_id = (isEnabled() ? m_DisabledImageId : m_NormalImageId);

		if(image_id == 0) {
			image_id = alt_image_id;
		}

		// Skips a redundant setImageResource when the state changes but the id stays the same, as
		// with the single-image constructor.
		if(image_id != m_CurrentImageId) {
			m_ImageView.setImageResource(m_CurrentImageId = image_id);
		}
	}
}
