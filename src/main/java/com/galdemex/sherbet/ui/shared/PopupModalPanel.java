/*
 * Popup windows that let only one instance be shown at a time, tracked in the static
 * m_ActivePanel. Each show method does nothing while another panel is active, and dismiss acts
 * only on the active one. The dismiss listener clears the slot if it still points to this panel,
 * and the static helpers let callers query, clear or dismiss the current popup.
 */
package com.galdemex.sherbet.ui.shared;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class PopupModalPanel extends PopupPanel {
	
	protected static PopupPanel 		m_ActivePanel = null;
	
	public PopupModalPanel(Context context) {
		super(context);

		this.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				PopupModalPanel.this.clearActivePanel();
			}
		});
	}
	
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		if (m_ActivePanel == null) {
			m_ActivePanel = this;
			super.showAsDropDown(anchor, xoff, yoff);
		}
	}
	
	public void showAsDropDown(View anchor) {
		if (m_ActivePanel == null) {
			m_ActivePanel = this;
			super.showAsDropDown(anchor);
		}
	}
	
	public void showAtLocation(View parent, int gravity, int x, int y) {
		if (m_ActivePanel == null) {
			m_ActivePanel = this;
			super.showAtLocation(parent, gravity, x, y);
		}
	}

	/**
	 * A panel that isn't active ignores dismiss, so a popup whose show was refused has nothing to
	 * close.
	 */
	public void dismiss() {
		if (m_ActivePanel == this) {
			m_ActivePanel = null;
			super.dismiss();
		}
	}
	
	public void clearActivePanel() {
		PopupModalPanel.clearActivePanel(this);
	}
	
	public static PopupPanel activePanel() {
		return m_ActivePanel;
	}
	
	public static void clearActivePanel(PopupPanel popupPanel) {
		if (m_ActivePanel == popupPanel) {
			m_ActivePanel = null;
		}
	}
	
	public static void dismissActivePanel() {
		if (m_ActivePanel != null) {
			m_ActivePanel.dismiss();
		}
	}
}
