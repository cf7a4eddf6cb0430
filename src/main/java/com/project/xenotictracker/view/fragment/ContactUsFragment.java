/*
 * Builds its view in code, a single padded text view on white, instead of inflating a layout.
 */
package com.project.xenotictracker.view.fragment;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.project.xenotictracker.R;

/** Contact screen: the support e-mail address, which opens a mail app when tapped. */
public class ContactUsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView mail = new TextView(getContext());
        // The padding is in raw pixels, 48 on each side, so it looks smaller on denser screens.
        mail.setPadding(48, 48, 48, 48);
        // The mask is set before the text, so setText turns any e-mail address in the string into
        // a tappable link.
        mail.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
        mail.setBackgroundResource(android.R.color.white);
        mail.setText(R.string.contact_us_mail_info);
        return mail;
    }
}
