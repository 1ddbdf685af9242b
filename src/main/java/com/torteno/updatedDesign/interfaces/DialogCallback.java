/*
 * Callback pair for a dialog's positive and negative button clicks.
 */
package com.torteno.updatedDesign.interfaces;

public interface DialogCallback {
    void onPositiveButtonClick();
    void onNegativeButtonClick();
}
