/*
 * Callback that reports only whether a job completed, as a boolean.
 */
package com.torteno.updatedDesign.Utils;

public interface CallBack<T> {
    void onJobCompleted(boolean isCompleted);
}
