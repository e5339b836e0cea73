/*
 * Touch logic for a list row that slides left to show buttons behind it. onTouch turns the
 * horizontal distance from the down point into a translation clamped between zero and the open
 * distance. A drag starts only after 50 px, and once it moves more than 10 px from rest the
 * enclosing ScrollView is told not to intercept. On up or cancel the row animates open if dragged
 * past half the buttons' width, otherwise closed, and setOpen tells the delegate. open and close
 * do the same from code.
 */
package com.renmevan.libcitifyd.components;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ScrollView;

import com.renmevan.libcitifyd.R;

public class SwipeListItemTouchListener implements View.OnTouchListener {

  private ViewGroup mButtonsView;
  private float mTouchX;
  /**
   * In dp; converted to px in getOpenTranslationX.
   */
  private float mMarginCompensation = 9;
  private SwipeableViewDelegate mDelegate;

  /**
   * mStartedMoving means a move passed the 50 px threshold. mDown means the row is being dragged
   * with scrolling blocked. mIsOpen is the resting state.
   */
  private boolean mStartedMoving;
  private boolean mIsOpen;
  private boolean mDown;

  public SwipeListItemTouchListener(ViewGroup buttonsView) {
    mButtonsView = buttonsView;
  }

  public void setDelegate(SwipeableViewDelegate delegate) {
    mDelegate = delegate;
  }

  /**
   * If the buttons container's first child is a ViewGroup, this sums its children's widths, so two
   * 80 px buttons give 160. A plain first child gives its own width, and an empty container gives
   * its own width.
   */
  int getButtonsWidth() {
    View view = null;
    if (mButtonsView.getChildCount() > 0) {
      view = mButtonsView.getChildAt(0);
    }
    if (view != null && view instanceof ViewGroup) {
      ViewGroup g = (ViewGroup)view;
      int width = 0;
      for (int i = 0; i < g.getChildCount(); i++) {
        width += g.getChildAt(i).getWidth();
      }
      return width;
    }
    if (view != null) {
      return view.getWidth();
    }
    return mButtonsView.getWidth();
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {

    // This is the leftward drag distance, clamped to 0 through the open distance. With buttons 160
    // px, no padding and compensation 9 at density 2, the open offset is -142, so the range is
    // 0..142.
    float translationX = Math.min(Math.max(mTouchX - motionEvent.getRawX(), 0), -getOpenTranslationX(view));

    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
      if (!mDown) {
        mTouchX = motionEvent.getRawX();
        // When open, the start point shifts right by the buttons' width, so the distance starts
        // clamped at the open offset and the row stays open until dragged right.
        if (mIsOpen) {
          mTouchX += getButtonsWidth();
        }
      }
    } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
      if (!mStartedMoving) {
        mStartedMoving = translationX >= 50;
        // Moves before the threshold leave the row still. When open, the distance already starts
        // above 50, so the first move passes.
        return false;
      } else {
        // Past 10 px from the resting offset (0, or the open distance), the scroll view is stopped
        // from taking over the gesture.
        if (Math.abs(mIsOpen ? translationX + getOpenTranslationX(view) : translationX) > 10) {
          disableScrolling(view);
          // mDown is set only by a real drag, not by ACTION_DOWN, so a tap never blocks scrolling.
          mDown = true;
        }
        if (mDown) {
          view.setTranslationX(-translationX);
        }
      }
    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
      || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
      // A gesture that the system cancels ends like a lift: the row snaps and scrolling returns.
      mStartedMoving = false;
      if (mDown) {
        mDown = false;
        enableScrolling(view);
        int currentX = 0;
        int targetX = 0;
        // The threshold is half the buttons' width using integer division: 160 gives 80 px.
        if (translationX >= getButtonsWidth() / 2) {
          currentX = (int) view.getTranslationX();
          targetX = getOpenTranslationX(view);
          setOpen(true);
        } else {
          currentX = (int) view.getTranslationX();
          setOpen(false);
        }
        OpenCloseAnimation anim = new OpenCloseAnimation(view, currentX, targetX);
        anim.setDuration(200);
        view.startAnimation(anim);
        // Only the end of a drag consumes the event; every other path returns false so clicks pass
        // through.
        return true;
      }
    }
    return false;

  }

  private void setOpen(boolean isOpen) {
    mIsOpen = isOpen;
    if (mDelegate != null) {
      if (isOpen) {
        mDelegate.onSwipeOpen();
      } else {
        mDelegate.onSwipeClose();
      }
    }
  }

  /**
   * The delegate is told at once, before any animation finishes.
   */
  public void close(View view, boolean animate) {
    int currentX = (int) view.getTranslationX();
    if (animate) {
      OpenCloseAnimation anim = new OpenCloseAnimation(view, currentX, 0);
      anim.setDuration(200);
      view.startAnimation(anim);
    } else {
      view.setTranslationX(0);
    }
    setOpen(false);
  }

  public void open(View view, boolean animate) {
    int currentX = (int) view.getTranslationX();
    int openX = getOpenTranslationX(view);
    if (animate) {
      OpenCloseAnimation anim = new OpenCloseAnimation(view, currentX, openX);
      anim.setDuration(200);
      view.startAnimation(anim);
    } else {
      view.setTranslationX(openX);
    }
    setOpen(true);
  }

  /**
   * With buttons 160 px, right padding 0 and compensation 9 at density 2 (18 px), this gives -160
   * + 0 + 18 = -142.
   */
  int getOpenTranslationX(View view) {
    Resources r = view.getContext().getResources();
    int pixels = (int) (mMarginCompensation * r.getDisplayMetrics().density);
    return - getButtonsWidth() + view.getPaddingRight() + pixels;
  }

  public void setMarginCompensation(float marginCompensation) {
    mMarginCompensation = marginCompensation;
  }

  public boolean isDown() {
    return mDown;
  }

  void triggerClick(View over) {
    close(over, true);
  }

  /**
   * Walks up the parents to the first view tagged with the swipe id, or returns 0 when none is
   * tagged. The tag must be a Number.
   */
  int getItemId(View view) {
    if (view == null) {
      return 0;
    }
    if (view.getTag(R.id.cit_swipe_id) != null) {
      return ((Number)view.getTag(R.id.cit_swipe_id)).intValue();
    }
    return getItemId(view.getParent() instanceof View ? (View) view.getParent() : null);
  }

  void enableScrolling(View view) {
    ScrollView scrollView = getScrollView(view);
    // A ScrollView ancestor is required; without one getScrollView gives null and this throws
    // NullPointerException.
    scrollView.requestDisallowInterceptTouchEvent(false);
  }

  void disableScrolling(View view) {
    ScrollView scrollView = getScrollView(view);
    scrollView.requestDisallowInterceptTouchEvent(true);
  }

  ScrollView getScrollView(View view) {
    if (view == null) {
      return null;
    }
    if (view instanceof ScrollView) {
      return (ScrollView)view;
    }
    return getScrollView((View)view.getParent());
  }

  /**
   * Linear interpolation applied straight to translationX, not through the Transformation. From
   * -142 to 0, the value at 0.5 is -71.
   */
  public static class OpenCloseAnimation extends Animation {
    View view;
    int mFromX;
    int mToX;

    public OpenCloseAnimation(View view, int fromX, int toX) {
      this.mFromX = fromX;
      this.mToX = toX;
      this.view = view;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation tr) {
      super.applyTransformation(interpolatedTime, tr);
       float x = this.mFromX + ((this.mToX - this.mFromX) * interpolatedTime);
      view.setTranslationX(x);
    }

  }

}
