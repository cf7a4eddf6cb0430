// Stand-in for a guide (showcase) overlay library, not served here: dims the activity's window except the target
// view, shows a message view with the title, the text and a skip button beside it; a tap on the target calls
// onTargetClick and closes the overlay, skip closes it; each close calls onDismiss.
package guide;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class GuideView extends FrameLayout {
    public interface GuideListener {
        void onTargetClick(View target);

        void onDismiss(View target);
    }

    private final Activity activity;
    private final View target;
    private final GuideListener listener;
    private final GuideMessageView messageView;
    private final Rect hole = new Rect();

    public GuideView(Activity activity, View target, String title, String text, GuideListener listener) {
        super(activity);
        this.activity = activity;
        this.target = target;
        this.listener = listener;
        setWillNotDraw(false);
        messageView = new GuideMessageView(activity, title, text);
        messageView.getBtn_skip().setOnClickListener(v -> dismiss());
        int margin = messageView.getPaddingLeft();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        addView(messageView, params);
    }

    public GuideMessageView getmMessageView() {
        return messageView;
    }

    public void show() {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        if (getParent() == null) return;
        ((ViewGroup) getParent()).removeView(this);
        listener.onDismiss(target);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int[] at = new int[2], own = new int[2];
        target.getLocationInWindow(at);
        getLocationInWindow(own);
        hole.set(at[0] - own[0], at[1] - own[1], at[0] - own[0] + target.getWidth(), at[1] - own[1] + target.getHeight());
        super.onLayout(changed, left, top, right, bottom);
        messageView.setTranslationY(hole.centerY() < getHeight() / 2
                ? hole.bottom : hole.top - messageView.getHeight() - 2 * messageView.getTop());
    }

    @Override
    protected void onDraw(Canvas c) {
        c.save();
        c.clipOutRect(hole);
        c.drawColor(0xB0000000);
        c.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP && hole.contains((int) e.getX(), (int) e.getY())) {
            listener.onTargetClick(target);
            dismiss();
        }
        return true;
    }
}
