/*
 * Manages a stack of nested ContentPanel views inside one ViewGroup, where index 0 is the root and
 * the last entry is the visible top. Each panel's nested content offsets and resizes shrink the
 * area given to every panel after it, and doLayout, initContentPanel and push all apply that
 * arithmetic. Push and pop slide a panel horizontally; while m_AnimatingContentPanel is set
 * further push and pop calls are ignored, and MainActivity's m_DisplayBlocked stays true until a
 * listener's finish step clears it. Lifecycle callbacks come in will/did pairs, sent both to the
 * moving panel and to the panel beneath it.
 */
package com.galdemex.sherbet.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.galdemex.sherbet.MainActivity;
import com.galdemex.sherbet.utils.Screen;
import com.galdemex.sherbet.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ContentPanelStack extends ViewGroup
{
/**
 * Duration in milliseconds of the push, pop and popTo slides; pushAfter's fade uses its own 750
 * ms.
 */
public static final int contentAnimationTimeout = 500;

/**
 * True from the start of a push, pop or popTo slide until its listener finishes; the push and pop
 * methods do nothing while it is set.
 */
protected boolean m_AnimatingContentPanel;
protected PanelList m_PanelList = new PanelList();
protected int m_Orientation = 0;
/**
 * Set by didInit and cleared by didRelease; while false, initContentPanel skips onPanelDidPush and
 * popAll fires the did-pop callbacks itself.
 */
protected boolean m_Init = false;
/**
 * Receives onContentInit after either initContentPanel and onContentRelease from popAll.
 */
public Listener m_Listener = null;

public static interface Listener
{
	public void onContentInit(ContentPanelStack panel);
	public void onContentRelease(ContentPanelStack panel);
}

/**
 * Completes a single-panel push (show true) or pop (show false) once its slide ends.
 */
private class PanelAnimationListener implements Animation.AnimationListener
{
protected ContentPanel m_Panel = null;
protected boolean m_Show = false;
protected Timer m_EndTimer = null;
	
	public PanelAnimationListener(ContentPanel panel, boolean show)
	{
		m_Panel = panel;
		m_Show = show;
	}
	
	public void onAnimationStart(Animation animation)
	{
	}

	public void onAnimationRepeat(Animation animation)
	{
	}

	public void onAnimationEnd(Animation animation)
	{
		// The null check schedules finishAnimation at most once per listener, even if
		// onAnimationEnd arrives again.
		if (m_EndTimer == null)
		{
			m_EndTimer = new Timer();
			// A one-shot 1 ms timer defers the finish; the task cancels its own Timer and then
			// passes finishAnimation to Utils.runOnUiThread.
			m_EndTimer.schedule(new TimerTask()
			{
				public void run()
				{
					m_EndTimer.cancel();
					Utils.runOnUiThread(ContentPanelStack.this, new Runnable()
					{
						public void run()
						{
							finishAnimation();
						}
					});
				}
			}, 1);
		}
	}
	
	protected void finishAnimation()
	{
		m_AnimatingContentPanel = false;
		MainActivity.getInstance().m_DisplayBlocked = false;
		
		// Read before the list changes: on push it is still the old top, which gets
		// onPanelDidPush(new); on pop the panel was already removed by pop(), so this is the
		// exposed panel, which gets onPanelDidPop(removed).
		ContentPanel topPanel = ContentPanelStack.this.topPanel();
		if (m_Show)
		{
			// A pushed panel joins m_PanelList only here, so during the slide topPanel() and
			// doLayout still treat the previous panel as the top.
			m_PanelList.add(m_Panel);
			if (topPanel != null) topPanel.onPanelDidPush(m_Panel);
			m_Panel.onPanelDidPush();
		}
		else
		{
			removeView(m_Panel);
			m_Panel.onPanelDidPop();
			if (topPanel != null) topPanel.onPanelDidPop(m_Panel);
			// Cleared so the invalidate below runs only after a push.
			m_Panel = null;
			}

		// Moves a pushed panel from its off-screen start into its nested slot.
		doLayout();

		if (m_Panel != null) m_Panel.invalidate();
	}
}

/**
 * Removes the panel pushAfter faded out; it clears m_DisplayBlocked but never touches
 * m_AnimatingContentPanel.
 */
protected class FadeAnimationListener implements Animation.AnimationListener
{
protected ContentPanel m_Panel = null;
protected Timer m_EndTimer = null;
	
	public FadeAnimationListener(ContentPanel panel)
	{
		m_Panel = panel;
	}
	
	public void onAnimationStart(Animation animation)
	{
	}

	public void onAnimationRepeat(Animation animation)
	{
	}

	public void onAnimationEnd(Animation animation)
	{
		if (m_EndTimer == null)
		{
			m_EndTimer = new Timer();
			m_EndTimer.schedule(new TimerTask()
			{
				public void run()
				{
					m_EndTimer.cancel();
					Utils.runOnUiThread(ContentPanelStack.this, new Runnable()
					{
						public void run()
						{
							finishAnimation();
						}
					});
				}
			}, 1);
		}
	}
	
	protected void finishAnimation()
	{
		MainActivity.getInstance().m_DisplayBlocked = false;
		if (m_Panel != null)
		{
			removeView(m_Panel);
			m_Panel = null;
			}
		}
}

/**
 * Finishes popTo directly in onAnimationEnd, without a timer: m_PopPanelList holds the removed
 * panels from the old top downward, and m_TopPanel is the panel popped back to.
 */
private class PopToPanelAnimationListener implements Animation.AnimationListener
{
private ContentPanel m_TopPanel;
private PanelList m_PopPanelList;

	public PopToPanelAnimationListener(ContentPanel topPanel, PanelList popPanelList)
	{
		m_TopPanel = topPanel;
		m_PopPanelList = popPanelList;
	}
	
	public void onAnimationStart(Animation animation)
	{
	}

	public void onAnimationRepeat(Animation animation)
	{
	}

	public void onAnimationEnd(Animation animation)
	{
		m_AnimatingContentPanel = false;
		MainActivity.getInstance().m_DisplayBlocked = false;

		int popPanelsCount = m_PopPanelList.size();
		for (int i=0;i<popPanelsCount;i++)
		{
			ContentPanel panel = m_PopPanelList.get(i);
			panel.onPanelDidPop();
			
			ContentPanel nextPanel = null;
			// Each popped panel's parent hears onPanelDidPop: the next list entry, or m_TopPanel
			// for the last. Example: stack A,B,C,D popped to A gives list D,C,B, so C hears about
			// D, B about C and A about B.
			if (i+1 < popPanelsCount) nextPanel = m_PopPanelList.get(i+1);
			else nextPanel = m_TopPanel;
			if (nextPanel != null) nextPanel.onPanelDidPop(panel);
			
			removeView(panel);
			}

		doLayout();
		}
	}

public ContentPanelStack(Context context)
{
	super(context);

	setBackgroundColor(Color.BLACK);

	m_Orientation = Screen.Orientation.currentOrientaton(context);

	m_AnimatingContentPanel = false;
}

public Listener getListener()
{
	return m_Listener;
}

public void setListener(ContentPanelStack.Listener listener)
{
	m_Listener = listener;
}

public boolean hasContent()
{
	return (m_PanelList.size() > 0);
}

public boolean isEmpty()
{
	return !(hasContent());
}

/**
 * Turns the bounds into a width and height and lays the panels out from this view's own origin.
 */
@Override
protected void onLayout(boolean changed, int l, int t, int r, int b)
{
	final int width = r - l;
	final int height = b - t;

	doLayout(width, height);
}

protected void doLayout()
{
	doLayout(getWidth(), getHeight());
}

/**
 * l and t accumulate the content origin while r and b hold the remaining width and height, not
 * edges. Example at 1080x1920: a root with content offset Y 100 and resize Y 50 puts the next
 * panel at top 100 with height 1920-100-50 = 1770; the remaining size is clamped at 0.
 */
protected void doLayout(int width, int height)
{
	int l = 0;
	int t = 0;
	int r = width;
	int b = height;
	
	ContentPanel prevPanel = null;
	for (ContentPanel panel : m_PanelList)
	{
		// nested panel offsets apply only to this panel, not to the content area below it
		int pl = l;
		int pt = t;
		int pr = r;
		int pb = b;
		if (prevPanel != null)
			{
			pl += prevPanel.getNestedPanelOffsetX(panel);
			pr -= prevPanel.getNestedPanelOffsetX(panel);
			pt += prevPanel.getNestedPanelOffsetY(panel);
			pb -= prevPanel.getNestedPanelOffsetY(panel);
			}
		
		prevPanel = panel;
		
		// Right and bottom are origin plus size, because pr and pb are sizes.
		panel.layout(pl, pt, pl+pr, pt+pb);
		
		int oX = panel.getNestedContentOffsetX();
		int oY = panel.getNestedContentOffsetY();
		int rX = panel.getNestedContentResizeX();
		int rY = panel.getNestedContentResizeY();

		l += oX;
		t += oY;
		r = Math.max(r-oX-rX, 0);
		b = Math.max(b-oY-rY, 0);
		}
	}

public int getOrientation()
{
	return m_Orientation;
}

public void setOrientation(int orientation)
{
	// Ignored when unchanged or rejected by Screen.Orientation.validOrientaton.
	if ((m_Orientation != orientation) && Screen.Orientation.validOrientaton(orientation))
	{
		m_Orientation = orientation;
		for (ContentPanel panel : m_PanelList) panel.setOrientation(m_Orientation);
		}
	}

public ContentPanel rootPanel()
{
	return (m_PanelList.size() > 0) ? m_PanelList.get(0) : null;
}

public ContentPanel topPanel()
{
	return (m_PanelList.size() > 0) ? m_PanelList.get(m_PanelList.size()-1) : null;
}

public int getPanelCount()
{
	return m_PanelList.size();
}

/**
 * Compares by reference and returns -1 when the panel is not in the stack.
 */
public int getPanelIndex(ContentPanel panel)
{
	for (int i=0,iMax=m_PanelList.size();i<iMax;i++)
		{
		if (m_PanelList.get(i) == panel) return i;
		}
	
	return -1;
}

public ContentPanel getPanel(int index)
{
	return ((index >= 0) && (index < m_PanelList.size()) )? m_PanelList.get(index) : null;
}

/**
 * Never pops the root; returns true whenever more than one panel exists, even if pop() ignores the
 * call because an animation is running.
 */
public boolean goBack()
{
boolean popped = false;

	if (1 < m_PanelList.size())
		{
		pop();
		popped = true;
		}

	return popped;
}

/**
 * Delivers the onPanelDidPush calls held back while m_Init was false, bottom-up, each followed by
 * the parent's onPanelDidPush(child).
 */
public void didInit()
{
	m_Init = true;
	int panelCount = m_PanelList.size();
	for (int i=0;i<panelCount;i++)
		{
		ContentPanel panel = m_PanelList.get(i);
		panel.onPanelDidPush();

		ContentPanel prevPanel = null;
		if (0 < i) prevPanel = m_PanelList.get(i-1);
		if (prevPanel != null) prevPanel.onPanelDidPush(panel);
		}
}

public void didRelease()
{
	m_Init = false;
	
	clear();
}

/**
 * Tears the stack down at once, top-down and without animation: each panel gets will-pop then
 * did-pop, its parent the matching child callbacks, and it is deactivated and detached before the
 * list and views are emptied.
 */
public void clear()
{
	for (int i=m_PanelList.size()-1; 0<=i; i--)
		{
		ContentPanel panel = m_PanelList.get(i);
		ContentPanel prevPanel = null;
		if (0 < i) prevPanel = m_PanelList.get(i-1);
		
		panel.onPanelWillPop();
		if (prevPanel != null) prevPanel.onPanelWillPop(panel);

		panel.onPanelDidPop();
		if (prevPanel != null) prevPanel.onPanelDidPop(panel);
			
		panel.deactivate();
		panel.m_ContentStack = null;
		}

	m_PanelList.clear();
	
	removeAllViews();
}

/**
 * Replaces the whole stack with one root filling this view; onPanelDidPush waits for didInit if
 * m_Init is still false.
 */
public void initContentPanel(ContentPanel panel)
{
	clear();
	
	m_PanelList.add(panel);
	
	panel.layout(0, 0, this.getWidth(), this.getHeight());
	
	addView(panel);
	panel.m_ContentStack = this;
	panel.activate();
	panel.onPanelWillPush();
	
	if (m_Init) panel.onPanelDidPush();
	
	if (m_Listener != null) m_Listener.onContentInit(this);
}

/**
 * Rebuilds the stack from a prepared list, placing each panel with the same nested arithmetic as
 * doLayout and the same activation steps as the single-panel form.
 */
public void initContentPanel(PanelList panels)
{
	clear();

	int w = this.getWidth();
	int h = this.getHeight();
	int l = 0;
	int t = 0;
	int r = w;
	int b = h;
	
	ContentPanel prevPanel = null;
	for (ContentPanel panel : panels)
	{
		int pl = l;
		int pt = t;
		int pr = r;
		int pb = b;
		if (prevPanel != null)
			{
			pl += prevPanel.getNestedPanelOffsetX(panel);
			pt += prevPanel.getNestedPanelOffsetY(panel);
			pr -= prevPanel.getNestedPanelOffsetX(panel);
			pb -= prevPanel.getNestedPanelOffsetY(panel);
			}
		
		m_PanelList.add(panel);
		panel.layout(pl, pt, pl+pr, pt+pb);
		
		addView(panel);
		
		prevPanel = panel;
		
		l += panel.getNestedContentOffsetX();
		t += panel.getNestedContentOffsetY();
		r = Math.max(r-panel.getNestedContentOffsetX()-panel.getNestedContentResizeX(), 0);
		b = Math.max(b-panel.getNestedContentOffsetY()-panel.getNestedContentResizeY(), 0);
		
		panel.m_ContentStack = this;
		panel.activate();
		panel.onPanelWillPush();
		
		if (m_Init) panel.onPanelDidPush();
		}

	if (m_Listener != null) m_Listener.onContentInit(this);
}

/**
 * An empty stack takes the unanimated initContentPanel path.
 */
public void push(ContentPanel panel)
{
	if (!m_AnimatingContentPanel)
		{
		if (isEmpty())
			{
			initContentPanel(panel);
			}
		else
			{
			int w = this.getWidth();
			int h = this.getHeight();
			int l = 0;
			int t = 0;
			int r = w;
			int b = h;
			
			// Sums the content offsets of all current panels to find the area under the top, then
			// applies the top's nested offsets for the new panel.
			for (ContentPanel panel2 : m_PanelList)
				{
				l += panel2.getNestedContentOffsetX();
				t += panel2.getNestedContentOffsetY();
				r = Math.max(r - panel2.getNestedContentOffsetX() - panel2.getNestedContentResizeX(), 0);
				b = Math.max(b - panel2.getNestedContentOffsetY() - panel2.getNestedContentResizeY(), 0);
				}

					ContentPanel topPanel = topPanel();
					if (topPanel != null) 
						{
						l += topPanel.getNestedPanelOffsetX(panel);
						t += topPanel.getNestedPanelOffsetY(panel);
						r = Math.max(r - topPanel.getNestedPanelOffsetX(panel), 0);
						b = Math.max(b - topPanel.getNestedPanelOffsetY(panel), 0);
						}
					
					// start off-screen to the right; the animation slides it into place
					panel.layout(w, t, w + r, t + b);

			addView(panel);
			panel.m_ContentStack = this;
			panel.activate();
			// Only will-push callbacks run now; did-push ones come from PanelAnimationListener
			// when the slide ends.
			topPanel.onPanelWillPush(panel);
			panel.onPanelWillPush();
			
			m_AnimatingContentPanel = true;
			MainActivity.getInstance().m_DisplayBlocked = true;
			// Moves the panel left by its own width from its off-screen start.
			Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(contentAnimationTimeout);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setAnimationListener(new PanelAnimationListener(panel, true));
			panel.startAnimation(animation);
			}
		}
}


public void pop()
{
	if (!m_AnimatingContentPanel)
		{
		int count = m_PanelList.size();
		if (count > 0)
			{
			// Popping the last panel goes to popAll instead of animating.
			if (count == 1) popAll();
			else
				{
				ContentPanel panel = m_PanelList.get(count - 1);
				ContentPanel prevPanel = m_PanelList.get(count - 2);

				// Removed before the slide so topPanel() already reports the exposed panel; the
				// view stays attached until the listener removes it.
				m_PanelList.remove(panel);

				panel.onPanelWillPop();
				prevPanel.onPanelWillPop(panel);

				panel.deactivate();
				panel.m_ContentStack = null;

				m_AnimatingContentPanel = true;
				MainActivity.getInstance().m_DisplayBlocked = true;
				Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				animation.setDuration(contentAnimationTimeout);
				animation.setInterpolator(new AccelerateInterpolator());
				animation.setAnimationListener(new PanelAnimationListener(panel, false));
				panel.startAnimation(animation);
				}
			}
		}
}

/**
 * Sends will-pop callbacks top-down, plus did-pop only when m_Init is false, then tells the
 * listener; m_PanelList and the child views are left unchanged.
 */
public void popAll()
{
		for (int i=m_PanelList.size()-1; 0<=i; i--)
			{
			ContentPanel panel = m_PanelList.get(i);
			ContentPanel prevPanel = null;
			if (0 < i) prevPanel = m_PanelList.get(i-1);

			panel.onPanelWillPop();
			if (prevPanel != null) prevPanel.onPanelWillPop(panel);
			
			if (!m_Init)
				{
				panel.onPanelDidPop();
				if (prevPanel != null) prevPanel.onPanelDidPop(panel);
				}
			}
		
		if (m_Listener != null) m_Listener.onContentRelease(this);
}

/**
 * Pops the given panel and everything above it: the root maps to popAll, another found panel to
 * popTo its parent, an unknown one is ignored.
 */
public void pop(ContentPanel panel)
{
	if (!m_AnimatingContentPanel)
		{
		int i = getPanelIndex(panel);
		if (i == 0) popAll();
		else if (i > 0) popTo(m_PanelList.get(i-1));
		}
}

/**
 * Pops every panel above toPanel with a single slide of the current top; needs at least two panels
 * and toPanel in the stack.
 */
public void popTo(ContentPanel toPanel)
{
	if (!m_AnimatingContentPanel)
		{
		int panelCount = m_PanelList.size();
		if (panelCount > 1)
			{
		int toLevel = getPanelIndex(toPanel);
			if (toLevel != -1)
				{
				int topLevel = panelCount - 1;
				if (topLevel > toLevel) // does nothing if the top panel is already the toPanel
					{
					ContentPanel topPanel = m_PanelList.get(topLevel);
					PanelList popPanelList = new PanelList();
					int l = topLevel;
					for (int i=l; toLevel<i; i--)
						{
						ContentPanel panel = m_PanelList.get(i);
						// Removing from the end keeps index i-1 valid for the parent lookup below.
						m_PanelList.remove(panel);

						panel.deactivate();
						panel.m_ContentStack = null;
						
						popPanelList.add(panel);

						panel.onPanelWillPop();
						
						ContentPanel prevPanel = null;
						if (0 < i) prevPanel = m_PanelList.get(i-1);
						if (prevPanel != null) prevPanel.onPanelWillPop(panel);

						// only the top panel stays visible for the slide-out animation
						if (i < l) panel.setVisibility(GONE);
						}
					
					m_AnimatingContentPanel = true;
					MainActivity.getInstance().m_DisplayBlocked = true;
					Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					animation.setDuration(contentAnimationTimeout);
					animation.setInterpolator(new AccelerateInterpolator());
					animation.setAnimationListener(new PopToPanelAnimationListener(toPanel, popPanelList));
					topPanel.startAnimation(animation);
					}
				}
			}
		}
}

/**
 * Keeps topPanel as the new top by dropping every panel above it without a slide, fading out only
 * the one that was visible, then pushes newPanel. If topPanel is already the top only the push
 * happens; if it is absent nothing happens.
 */
public void pushAfter(ContentPanel newPanel, ContentPanel topPanel)
{
	if (!m_AnimatingContentPanel)
		{
		int toLevel = getPanelIndex(topPanel);
		if (toLevel != -1)
			{
			int panelCount = m_PanelList.size();
			int topLevel = panelCount - 1;
			if (topLevel > toLevel)
				{
					ContentPanel topPanel2 = topPanel();
					ContentPanel toPanel2 = getPanel(toLevel+1);
					// topPanel gets its child callbacks here and after the loop, because the loop
					// only pairs panels that are both being removed.
					topPanel.onPanelWillPop(toPanel2);
					for (int i=topLevel; toLevel<i; i--)
						{
						ContentPanel panel = m_PanelList.get(i);
						ContentPanel prevPanel = null;
						if (toLevel+1 < i) prevPanel = m_PanelList.get(i-1);
						
						m_PanelList.remove(panel);
						
						panel.deactivate();
						panel.m_ContentStack = null;

						panel.onPanelWillPop();
						if (prevPanel != null) prevPanel.onPanelWillPop(panel);

						panel.onPanelDidPop();
						if (prevPanel != null) prevPanel.onPanelDidPop(panel);
						
						// the visible top panel is removed once its fade-out finishes
						if (topPanel2 != panel) removeView(panel);
						}

					topPanel.onPanelDidPop(toPanel2);
										
					MainActivity.getInstance().m_DisplayBlocked = true;
					Animation animation = new AlphaAnimation(1.0f, 0.0f);
					animation.setDuration(750);
					animation.setInterpolator(new AccelerateInterpolator());
					// fillAfter keeps the faded panel transparent until FadeAnimationListener
					// removes it.
					animation.setFillAfter(true);
					animation.setAnimationListener(new FadeAnimationListener(topPanel2));
					topPanel2.startAnimation(animation);
					}

				// The fade does not set m_AnimatingContentPanel, so this push slides in while the
				// old top fades.
				push(newPanel);
				}
			}
		}
		
/**
 * Typed list of panels; serialVersionUID is declared because ArrayList is Serializable.
 */
public static class PanelList extends ArrayList<ContentPanel>
{
	private static final long serialVersionUID = 1L;

}
}
