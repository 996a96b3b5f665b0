/*
 * A RecyclerView that drops its adapter each time it leaves the window, so a detached list no
 * longer keeps its adapter or view holders.
 */
package com.mivorio.dev540689.app540152;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Super runs first so RecyclerView finishes its own detach work before the adapter is swapped
     * out.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        swapAdapter(null, true); // Release the adapter and all holders on detach from window
    }
}
