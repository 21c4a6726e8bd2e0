package com.galdemex.sherbet;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdemex.sherbet.ui.MainTabBar;

/** Helpers of the tests that tap through sliding panels, tabs and scrolling lists. */
public abstract class ListTapTest extends AppTest {
    protected void tab(String title) {
        for (TextView view : find(TextView.class))
            if (view.getText().toString().equals(title) && view.getParent().getParent() instanceof MainTabBar)
                tap((View) view.getParent());
        calm();
    }

    /** Waits out the panel animations, which block touches while they run. */
    protected void calm() {
        waitFor("the panels to settle", () -> { settle(); return !MainActivity.getInstance().m_DisplayBlocked; });
    }

    protected TextView shown(String start) {
        TextView found = null;
        for (TextView view : find(TextView.class))
            if (view.isShown() && view.getText().toString().startsWith(start)) found = view;
        return found;
    }

    /** Scrolls the shown lists until a text starting so shows (else fails); the topmost such text. */
    protected TextView see(String start) {
        waitFor(start, () -> {
            for (ListView list : find(ListView.class))
                if (shown(start) == null && list.isShown() && list.getLastVisiblePosition() < list.getCount() - 1) {
                    list.scrollListBy(list.getHeight() / 2);
                    settle();
                }
            return shown(start) != null;
        });
        return shown(start);
    }

    /** Taps the topmost text starting so: its own control, or its row in a list. */
    protected void tapLast(String start) {
        calm();
        View view = see(start);
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof ListView))
            view = (View) view.getParent();
        if (view.hasOnClickListeners()) {
            tap(view);
        } else {
            ListView list = (ListView) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        }
        calm();
    }
}
