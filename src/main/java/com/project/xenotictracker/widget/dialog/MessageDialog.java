/*
 * Dialog fragment that shows one text message, bounces in, and slides out and dismisses when the
 * outer layout is tapped. setMessage must run before the view is created, because bindViews reads
 * the message. When the message contains http, tapping the text opens a link cut out of the
 * message, started through the stored context.
 */
package com.project.xenotictracker.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import com.project.xenotictracker.R;

public class MessageDialog extends BaseDialogFragment {

    private String message;
    private View rootView;
    private Context context;
    private TextView descriptionView;
    private RelativeLayout parentLayout;

    private void bindViews(View view) {
        descriptionView = view.findViewById(R.id.description);
        // A null message throws here. onCreateView catches it, so the dialog shows with no text
        // set and no tap handlers.
        if (message.contains("http")) {
           descriptionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The link is everything after the first > up to, but not including, the
                        // last character. For abc>defg!, indexOf gives 3, so substring(4, 8)
                        // yields defg. With no > in the message, the start index becomes 0.
                        String url = message.substring(message.indexOf(">")+1, message.length()-1);
                        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
                        browseIntent.setData(Uri.parse(url));
                        // Failures to start the viewer, such as no app handling the URI, are
                        // printed and swallowed.
                        context.startActivity(browseIntent);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
        parentLayout = view.findViewById(R.id.parent);
        descriptionView.setText(message);
        parentLayout.setOnClickListener(view1 -> animateDismiss(view1));
    }

    private void animateDismiss(View view) {
        YoYo.with(Techniques.SlideOutDown)
                .duration(250)
                .withListener(new MessageDismissListener(this)).playOn(rootView);
    }

    private void animateEntrance() {
        try {
            YoYo.with(Techniques.BounceInUp)
                    .playOn(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        rootView = layoutInflater.inflate(R.layout.dialog_msg, viewGroup);
        if (isAdded()) {
            try {
                bindViews(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        rootView.post(() -> animateEntrance());
        return rootView;
    }

    /**
     * Stores the text and the context used to open the link; both must be set before the view is
     * created.
     */
    public void setMessage(String message, Context context) {
        this.message = message;
        this.context = context;
    }

    class MessageDismissListener extends AnimatorListenerAdapter {

        final MessageDialog dialog;

        MessageDismissListener(final MessageDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onAnimationEnd(final Animator animator) {
            dialog.dismiss();
        }

    }
}
