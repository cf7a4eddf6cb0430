// Stand-in for a guide (showcase) overlay library, not served here: the overlay's message, a title, a text and a
// skip button.
package guide;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GuideMessageView extends LinearLayout {
    private final Button skip;

    public GuideMessageView(Context context, String title, String text) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(0xFFFFFFFF);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(0xFF212121);
        addView(titleView);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(0xFF424242);
        addView(textView);
        skip = new Button(context);
        skip.setText(android.R.string.cancel);
        addView(skip);
    }

    public Button getBtn_skip() {
        return skip;
    }
}
