/*
 * Reads a view tree the way a person sees it, visible texts only, for the other tests' assertions
 * and failure messages. collect walks the tree depth-first and skips any view that is not VISIBLE
 * together with its children; texts, describe and rows build on it. withText searches the same way
 * but stops at the first exact match, and chooseInDialog acts on the latest alert dialog instead
 * of reading.
 */
package com.torteno;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the texts a screen shows, as a person reads them. */
public final class Screens {
    private Screens() {
    }

    /**
     * Texts come in depth-first order, each parent's text before its children's.
     */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    public static String describe(Activity activity) {
        // The class name comes first, so a failure message names the screen as well as what it
        // showed.
        return activity.getClass().getName() + " " + texts(activity.getWindow().getDecorView());
    }

    /** The rows a list shows, each as its texts joined by spaces. */
    public static List<String> rows(android.widget.ListView list) {
        List<String> out = new ArrayList<>();
        // Each row is built from the adapter with no recycled view, so rows that are not on screen
        // are listed too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    /** The first shown view under root whose text is exactly text, as a person finds it to tap it, or null. */
    public static TextView withText(View root, String text) {
        // A hidden or gone view is skipped with all its children, so a match under an invisible
        // parent is never returned.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only an exact whole-text match counts: searching for Sign does not find Signature.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the given choice of the latest list dialog, then its OK button. */
    public static void chooseInDialog(String choice) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListView choices = dialog.getListView();
        // Every item whose text equals choice is clicked; if none matches, nothing is clicked and
        // OK is still pressed.
        for (int i = 0; i < choices.getCount(); i++) {
            if (choice.equals(choices.getItemAtPosition(i).toString())) {
                org.robolectric.Shadows.shadowOf(choices).performItemClick(i);
            }
        }
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK press posted before the caller goes on.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText is read by its hint, as a person sees the placeholder; other views
            // give their text, and empty results are dropped.
            CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) {
                out.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
