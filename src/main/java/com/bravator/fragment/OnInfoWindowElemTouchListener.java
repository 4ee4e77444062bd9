/*
 * Remembers which listened view a finger went down on, and confirms a tap only when the up lands
 * on that same view. The marker reported is whatever setMarker stored last. One instance shares
 * its single pressed state across all the views it was built with.
 */
package com.bravator.fragment;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;

/**
 * Touch listener for the icons of an info window: a tap that starts and ends on one of them
 * calls onClickConfirmed with that icon and the window's marker.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

    private final View[] views;
    private View pressed;
    private Marker marker;

    public OnInfoWindowElemTouchListener(View... views) {
        this.views = views;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Views not passed to the constructor are refused outright, with no change to the pressed
        // state.
        if (!Arrays.asList(views).contains(v)) {
            return false;
        }
        // Uses the view's own coordinates with the edges included: for a width of 48, x = 48
        // counts as inside, while 48.5 does not.
        boolean inside = 0 <= event.getX() && event.getX() <= v.getWidth()
                && 0 <= event.getY() && event.getY() <= v.getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = inside ? v : null;
                break;
            case MotionEvent.ACTION_UP:
                // A press that began on another view, or slid off this one, confirms nothing.
                boolean tapped = inside && pressed == v;
                pressed = null;
                if (tapped) {
                    onClickConfirmed(v, marker);
                }
                return tapped;
            case MotionEvent.ACTION_CANCEL:
                pressed = null;
                break;
        }
        // Stays true while this view holds the press, so down and move events count as consumed
        // and the wrapper keeps them from the map; a move never changes the pressed view.
        return pressed == v;
    }

    protected abstract void onClickConfirmed(View v, Marker marker);
}
