/*
 * Hosts a single TestContentPanel and stretches it over the frame's full area on every layout
 * pass.
 */
package com.galdemex.sherbet.ui;

import android.content.Context;
import android.view.ViewGroup;

import com.galdemex.sherbet.ui.shared.TestContentPanel;

public class TestFrame extends ViewGroup
{
	TestContentPanel m_TestPanel = null;
	
	public TestFrame(Context context)
	{
		super(context);
		addView(m_TestPanel = new TestContentPanel(getContext()));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		m_TestPanel.layout(0, 0, r - l, b - t);
	}
}
