/*
 * Wraps a category list panel as a content panel and routes taps on its rows. Selectable
 * categories go to the caller's Listener, and the fixed Settings, LogoutUser and LoginLurker ids
 * trigger actions on the main frame found through MainActivity. Between activate and deactivate it
 * is registered with the shared SherbetData instance, so each data-status update refreshes the
 * list. Layout gives the whole content area to the list.
 */
package com.galdemex.sherbet.ui.shared;

import android.content.Context;

import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.data.SherbetData;
import com.galdemex.sherbet.ui.ContentPanel;
import com.galdemex.sherbet.ui.MainFrame;

public class CategoriesContentPanel extends ContentPanel {
	
	public interface Listener {
		public void onSelectItem(int categoryId);
	}
	protected Listener m_Listener = null;
	
	protected CategoriesPanel.Listener categoriesPanelListener = new CategoriesPanel.Listener() {
		@Override
		public void onSelect(int categoryId) {
			// Selectability is tested first, so a command id reaches its frame action only when
			// the Categories object reports it as not selectable; with the base Categories every
			// id is selectable.
			if (m_CategoriesPanel.m_Categories.isCategorySelectable(categoryId)) {
				if (m_Listener != null) { m_Listener.onSelectItem(categoryId); }
			}
			else if (categoryId == CategoriesPanel.Categories.Settings) {
				// The frame is looked up when the tap happens, and a null result makes the tap do
				// nothing.
				MainFrame mainFrame = MainActivity.getInstanceMainFrame(getContext());
				if (mainFrame != null) {
					mainFrame.setContentMode(MainFrame.ContentMode.Settings);
				}
			}
			else if (categoryId == CategoriesPanel.Categories.LogoutUser) {
				MainFrame mainFrame = MainActivity.getInstanceMainFrame(getContext());
				if (mainFrame != null) {
					mainFrame.showLogout();
				}
			}
			else if (categoryId == CategoriesPanel.Categories.LoginLurker) {
				MainFrame mainFrame = MainActivity.getInstanceMainFrame(getContext());
				if (mainFrame != null) {
					mainFrame.showLoginLurker();
				}
			}
		}
	};
	
	protected CategoriesPanel m_CategoriesPanel;
	
	// Data listener:
	protected SherbetData.Listener sherbetDataListener = new SherbetData.Listener() {
		// Runs on each data-status update while this panel is active; only the rows are redrawn,
		// the id list is not fetched again.
		public void onUpdateDataStatus() {
			// Refresh content
			m_CategoriesPanel.refreshContent();
		}
	};
	
	public CategoriesContentPanel(Context context, CategoriesPanel.Categories categories, CategoriesContentPanel.Listener listener) {
		super(context);
		
		// Set listener:
		m_Listener = listener;
		
		// Create categories panel:
		m_CategoriesPanel = new CategoriesPanel(context, categories, categoriesPanelListener);
		addView( m_CategoriesPanel );
	}
	
	@Override
	protected void doLayout(int contentWidth, int contentHeight) {
		m_CategoriesPanel.layout(0, 0, contentWidth, contentHeight);
	}

	@Override
	public void activate() {
		// Registration is undone in deactivate, so the two calls must be paired or updates keep
		// refreshing an inactive panel.
		super.activate();
		
		// Activate data monitor:
		SherbetData.getInstance().addListener(sherbetDataListener);
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		
		// Deactivate data monitor:
		SherbetData.getInstance().removeListener(sherbetDataListener);
	}

	/**
	 * Only changes which row shows as selected; the Listener is not called.
	 */
	public void setSelectedCategory(int categoryId) {
		m_CategoriesPanel.setSelectedCateogry(categoryId);
	}
	
	public int getSelectedCategory() {
		return m_CategoriesPanel.getSelectedCateogry();
	}
}
