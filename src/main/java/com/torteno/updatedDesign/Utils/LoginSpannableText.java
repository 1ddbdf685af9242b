/*
 * Wraps a text with three trailing spaces and puts a CustomDrawableSpan, built from the given
 * context and view, over just the last of those spaces.
 */
package com.torteno.updatedDesign.Utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

public class LoginSpannableText extends SpannableString {
    public LoginSpannableText(CharSequence source, Context context, View view) {
        super(source + "   ");

        setSpan(CustomDrawableSpan.newInstance(context, view), length() - 1, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
