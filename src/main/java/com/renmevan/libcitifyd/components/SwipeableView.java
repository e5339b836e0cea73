/*
 * A FrameLayout row, inflated from a layout that holds a content group and a buttons frame, that
 * wires both to a SwipeListItemTouchListener. As that listener's delegate it reports "opened" and
 * "closed" to JavaScript. It intercepts touches in the content's horizontal span, or any touch
 * while a drag is under way, and hands them to the listener with the content view to translate.
 * addContentView and addButtonsView route React children into the two containers. setOpen, open
 * and close forward to the listener, which calls back onSwipeOpen or onSwipeClose.
 */
package com.renmevan.libcitifyd.components;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.renmevan.libcitifyd.R;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class SwipeableView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener, SwipeableViewDelegate, View.OnAttachStateChangeListener {

  ViewGroup mSwipeView;
  FrameLayout mSwipeButtons;
  SwipeListItemTouchListener mListener;
  Handler mHandler;

  /**
   * Opens the row at once on the UI thread and sleeps a second in the background. It then closes
   * the row, unless the sleep was interrupted.
   */
  class DemoTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      open(true);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
        return false;
      }
      return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
      super.onPostExecute(success);
      if (success != null && success) {
        close(true);
      }
    }
  }

  public SwipeableView(Context context) {
    super(context);
    initialize();
  }

  public SwipeableView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public SwipeableView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize();
  }

  public SwipeableView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initialize();
  }

  void initialize() {
    mHandler = new Handler();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // These are set only here, and nearly every other method uses them. The view must therefore
    // come from inflating a layout that contains both ids.
    mSwipeView = findViewById(R.id.cit_content);
    mSwipeButtons = findViewById(R.id.cit_buttons);
    mListener = new SwipeListItemTouchListener(mSwipeButtons);
    mListener.setDelegate(this);
    addOnAttachStateChangeListener(this);
    setFocusable(true);
  }

  public void setMarginCompensation(float marginCompensation) {
    mListener.setMarginCompensation(marginCompensation);
  }

  @Override
  public void onViewAttachedToWindow(View view) {
    // Let the swiped content and buttons draw outside the parent's bounds
    ((ViewGroup) getParent()).setClipChildren(false);
    ((ViewGroup)getParent()).setClipToPadding(false);
  }

  @Override
  public void onViewDetachedFromWindow(View view) {

  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    int[] location = new int[2];
    mSwipeView.getLocationOnScreen(location);
    int x = location[0];
    int y = location[1];
    int width = mSwipeView.getWidth();
    int height = mSwipeView.getHeight();

    // Once a drag is under way, every event goes to the listener wherever it lands. The content's
    // bounds are on screen, so the touch is too.
    if (mListener.isDown() || ev.getRawX() >= x && ev.getRawX() < x + width) {
      // The listener moves the content as a side effect. Its return value, true only as a drag
      // ends, decides whether the event is taken from the children.
      return mListener.onTouch(mSwipeView, ev);
    }
    return false;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

  }

  public void addButtonsView(View buttonsView, int index) {
    mSwipeButtons.addView(buttonsView, index);
  }

  public void removeButtonViewAt(int index) {
    mSwipeButtons.removeViewAt(index);
  }

  public void addContentView(View contentView, int index) {
    mSwipeView.addView(contentView, index);
  }

  public void removeContentViewAt(int index) {
    mSwipeView.removeViewAt(index);
  }

  /**
   * Both directions always animate.
   */
  public void setOpen(boolean isOpen) {
    if (isOpen) {
      open(true);
    } else {
      close(true);
    }
  }

  /**
   * Closes without animation, which still sends "closed", then unregisters so later layouts don't
   * close the row again.
   */
  void layoutChanged() {
    close();
    getViewTreeObserver().removeOnGlobalLayoutListener(this);
  }

  public void open(boolean animate) {
    mListener.open(mSwipeView, animate);
  }

  public void close() {
    close(false);
  }

  public void close(boolean animate) {
    mListener.close(mSwipeView, animate);
  }

  @Override
  public void onSwipeOpen() {
    // The event carries the view's React id and no payload.
    getReactContext()
      .getJSModule(RCTEventEmitter.class)
      .receiveEvent(getId(), "opened", null);
  }

  @Override
  public void onSwipeClose() {
    getReactContext()
      .getJSModule(RCTEventEmitter.class)
      .receiveEvent(getId(), "closed", null);
  }

  ReactContext getReactContext() {
    // The cast needs the view to be built with a ReactContext, as in NativeTouchable.
    return (ReactContext) getContext();
  }

  @Override
  public void onGlobalLayout() {
    layoutChanged();
  }
}
