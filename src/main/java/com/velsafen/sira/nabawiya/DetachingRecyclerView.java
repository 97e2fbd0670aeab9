/*
 * A RecyclerView that hands back its adapter as soon as it is detached from the window, so a
 * detached view keeps no adapter.
 */
package com.velsafen.sira.nabawiya;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

@SuppressWarnings("unused")
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        // The superclass detach runs first. Passing true to swapAdapter also removes and recycles
        // the child views that are still attached.
        super.onDetachedFromWindow();

        // release the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
