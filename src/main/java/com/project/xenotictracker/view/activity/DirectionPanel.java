/*
 * Wraps the bottom panel layout and its arrow button. toggle flips an expanded flag that starts
 * true, shows or hides every child of the panel except the arrow, turns the arrow 180 degrees when
 * collapsed and tells the listener which state it reached.
 */
package com.project.xenotictracker.view.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/** The routing screens' bottom device panel: the arrow shows or hides the rows below it. */
public class DirectionPanel {

    public interface ToggleListener {
        void onExpanded();

        void onCollapsed();
    }

    private final LinearLayout panel;
    private final ImageButton arrow;
    private boolean expanded = true;
    private ToggleListener listener;

    public DirectionPanel(LinearLayout bottomPanel, ImageButton arrow) {
        this.panel = bottomPanel;
        this.arrow = arrow;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setToggleListener(ToggleListener listener) {
        this.listener = listener;
    }

    /** A toggle: hides the rows when they show, else shows them again (they wrap their rowCount rows). */
    public void toggle(int rowCount) {
        expanded = !expanded;
        for (int i = 0; i < panel.getChildCount(); i++)
            if (panel.getChildAt(i) != arrow) panel.getChildAt(i).setVisibility(expanded ? View.VISIBLE : View.GONE);
        arrow.setRotation(expanded ? 0 : 180);
        if (listener != null) {
            if (expanded) listener.onExpanded();
            else listener.onCollapsed();
        }
    }
}
