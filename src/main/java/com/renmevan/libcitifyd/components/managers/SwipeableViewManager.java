/*
 * Exposes SwipeableView to React Native JavaScript as CITSwipeableView. The view is inflated from
 * a layout resource, not built directly. JS children are split by position: the first child
 * becomes the buttons view and the rest become content. The view's opened and closed events reach
 * JS as onOpen and onClose.
 */
package com.renmevan.libcitifyd.components.managers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.renmevan.libcitifyd.R;
import com.renmevan.libcitifyd.components.SwipeableView;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class SwipeableViewManager extends ViewGroupManager<SwipeableView> {

    /**
     * JS child index 0 goes to the buttons view, and later children shift down by one into the
     * content. For example, JS child 2 becomes content view 1.
     */
    @Override
    public void addView(SwipeableView parent, View child, int index) {
        if (index == 0) {
            parent.addButtonsView(child, index);
        } else {
            parent.addContentView(child, index - 1);
        }
    }

    /**
     * Removal mirrors addView, so indexes keep the same mapping: JS index 3 removes content view
     * 2.
     */
    @Override
    public void removeViewAt(SwipeableView parent, int index) {
        if (index == 0) {
            parent.removeButtonViewAt(0);
        } else {
            parent.removeContentViewAt(index - 1);
        }
    }

    @Override
    protected SwipeableView createViewInstance(final ThemedReactContext reactContext) {
        // Inflation uses the context's layout inflater so the layout resource defines the view's
        // structure.
        LayoutInflater inflater = (LayoutInflater) (reactContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Passing a null root attaches the view to no parent here, since React Native adds it
        // later. The cast fails unless the layout's root element is a SwipeableView.
        return (SwipeableView) inflater.inflate(R.layout.cit_swipe, null, false);
    }

    @ReactProp(name = "open")
    public void setOpen(SwipeableView view, boolean open) {
        view.setOpen(open);
    }

    @ReactProp(name = "marginCompensation")
    public void setMarginCompensation(SwipeableView view, float compensation) {
        view.setMarginCompensation(compensation);
    }

    @Override
    public
    @Nullable
    Map getExportedCustomDirectEventTypeConstants() {
        // The keys are the event names SwipeableView dispatches, and each maps to the JS handler
        // prop that receives it.
        return MapBuilder.of(
                "opened", MapBuilder.of("registrationName", "onOpen"),
                "closed", MapBuilder.of("registrationName", "onClose")
        );
    }

    @Override
    public String getName() {
        return "CITSwipeableView";
    }
}
