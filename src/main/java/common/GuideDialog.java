/*
 * Static helper around guide.GuideView. It adapts GuideView.GuideListener to two small listener
 * interfaces, shows the overlay at once and returns it, so the caller keeps a handle to it.
 */
package common;

import android.app.Activity;
import android.view.View;

import guide.GuideView;

/** Shows the guide overlay (guide.GuideView) with a title and a description over a target view. */
public class GuideDialog {

    public interface GuideClickListener {
        void onClick(View view);
    }

    public interface GuideDismissListener {
        default void onDismiss() {
        }
    }

    /** A tap on the target calls clickListener.onClick(target) and closes the overlay; skip closes it. */
    public static GuideView show(Activity activity, View target, String title, String description,
                                 GuideClickListener clickListener, GuideDismissListener dismissListener) {
        // Both listeners are called without a null check, so callers pass non-null ones.
        // GuideDismissListener's default onDismiss lets a caller implement it without overriding
        // anything.
        GuideView guideView = new GuideView(activity, target, title, description, new GuideView.GuideListener() {
            @Override
            public void onTargetClick(View view) {
                clickListener.onClick(view);
            }

            @Override
            public void onDismiss(View view) {
                dismissListener.onDismiss();
            }
        });
        guideView.show();
        return guideView;
    }
}
