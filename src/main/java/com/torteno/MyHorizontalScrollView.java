package com.torteno;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * The sliding menu of the earlier screens: its panes stand side by side in one row, each sized by
 * the SizeCallback once the first layout has measured this view, and the row is then scrolled to
 * the pane that should show first.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    /**
     * Sizes the panes. onGlobalLayout runs once the first layout pass has measured the views, and
     * getViewSize is then asked for each pane in turn, with this view's width and height, to write
     * the pane's width and height into dims[0] and dims[1].
     */
    public interface SizeCallback {
        void onGlobalLayout();

        void getViewSize(int idx, int w, int h, int[] dims);
    }

    public MyHorizontalScrollView(Context context) {
        super(context);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Puts the panes in a row, in order, inside the row this view holds (one is made when the
     * layout gives none). After the first layout each pane gets the size from sizeCallback, and
     * the view scrolls to the left edge of children[scrollToViewIdx].
     */
    public void initViews(final View[] children, final int scrollToViewIdx, final SizeCallback sizeCallback) {
        final ViewGroup row;
        if (getChildCount() > 0) {
            row = (ViewGroup) getChildAt(0);
        } else {
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            addView(linearLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            row = linearLayout;
        }
        for (View child : children) {
            row.addView(child);
        }

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Only the first layout sizes the panes; resizing them lays the view out again.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                sizeCallback.onGlobalLayout();

                int w = getMeasuredWidth();
                int h = getMeasuredHeight();
                int[] dims = new int[2];
                int scrollToX = 0;
                for (int i = 0; i < children.length; i++) {
                    sizeCallback.getViewSize(i, w, h, dims);
                    ViewGroup.LayoutParams params = children[i].getLayoutParams();
                    params.width = dims[0];
                    params.height = dims[1];
                    children[i].setLayoutParams(params);
                    if (i < scrollToViewIdx) {
                        scrollToX += dims[0];
                    }
                }

                // The scroll waits for the layout that the new sizes bring.
                final int x = scrollToX;
                post(new Runnable() {
                    @Override
                    public void run() {
                        scrollTo(x, 0);
                    }
                });
            }
        });
    }
}
