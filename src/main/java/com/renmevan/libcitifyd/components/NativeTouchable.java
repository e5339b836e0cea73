/*
 * A React Native view group that sends a "pressed" event to JavaScript, keyed by its React id,
 * either through the standard click listener or through its own touch handling.
 * onInterceptTouchEvent uses getTouchableAt to find the innermost NativeTouchable under the touch.
 * When that is this view itself, it takes the gesture from its children so onTouchEvent sees both
 * the down and the up. mDown links those two events.
 */
package com.renmevan.libcitifyd.components;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.view.ReactViewGroup;

public class NativeTouchable extends ReactViewGroup implements View.OnClickListener {

  private boolean mDown;

  public NativeTouchable(Context context) {
    super(context);
    initialize();
  }

  void initialize(){
    setClickable(true);
    setOnClickListener(this);
  }

  /**
   * Children are searched last to first, so the topmost drawn child is tried first. The search
   * recurses into each ViewGroup child that contains the point, shifting x and y into that child's
   * frame: a point at 30,40 over a child placed at 10,20 is passed on as 20,20. A nested
   * NativeTouchable wins. Only when none is found is viewGroup itself returned, if it is one,
   * otherwise null. The right and bottom edges count as outside.
   */
  static NativeTouchable getTouchableAt(ViewGroup viewGroup, int x, int y) {
    if (viewGroup == null) {
      return null;
    }

    for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
      View child = viewGroup.getChildAt(i);
      int childLeft = child.getLeft();
      int childTop = child.getTop();
      int childRight = child.getLeft() + child.getWidth();
      int childBottom = child.getTop() + child.getHeight();

      if (x >= childLeft && x < childRight && y >= childTop && y < childBottom) {
        if (child instanceof ViewGroup) {
          NativeTouchable nativeTouchable =
            getTouchableAt((ViewGroup) child, x - childLeft, y - childTop);
          if (nativeTouchable != null) {
            return nativeTouchable;
          }
        }
      }

    }

    if (viewGroup instanceof NativeTouchable) {
      return (NativeTouchable) viewGroup;
    }

    return null;
  }

  @Override
  public void onClick(View view) {
    dispatchOnPress();
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        mDown = true;
        break;
      case MotionEvent.ACTION_UP:
        // Fires only if the down event was seen here and the finger lifts over this view.
        if (mDown && ev.getX() >= 0 && ev.getX() < getWidth() && ev.getY() >= 0 && ev.getY() < getHeight()) {
          dispatchOnPress();
        }
        mDown = false;
        break;
    }

    // Returning true for every action keeps this view as the gesture's target, so the matching up
    // arrives here.
    return true;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    View childView = getTouchableAt(this, (int) ev.getX(), (int) ev.getY());
    // Intercept only when no nested NativeTouchable lies under the point; a nested one keeps the
    // gesture for itself.
    if (childView == this) {
      return true;
    }
    return super.onInterceptTouchEvent(ev);
  }

  ReactContext getReactContext() {
    // The cast needs the view to be built with a ReactContext; any other Context throws
    // ClassCastException.
    return (ReactContext) getContext();
  }

  void dispatchOnPress() {
    getReactContext()
      .getJSModule(RCTEventEmitter.class)
      .receiveEvent(getId(), "pressed", null);
  }
}
