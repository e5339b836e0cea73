/*
 * Exposes SegmentedCircleView to React Native JavaScript as CITSegmentedCircle. Each @ReactProp
 * setter forwards one JS prop straight to a matching setter on the view, so the view alone decides
 * how the values are drawn.
 */
package com.renmevan.libcitifyd.components.managers;

import com.renmevan.libcitifyd.components.SegmentedCircleView;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

@SuppressWarnings("unused")
public class SegmentedCircleViewManager extends ViewGroupManager<SegmentedCircleView> {
    @Override
    protected SegmentedCircleView createViewInstance(final ThemedReactContext reactContext) {
        return new SegmentedCircleView(reactContext);
    }

    /**
     * React Native calls these setters whenever the named JS prop is set or changes, passing the
     * view instance it belongs to.
     */
    @ReactProp(name = "segmentCount")
    public void setSegmentCount(SegmentedCircleView view, int count) {
        view.setSegmentCount(count);
    }

    /**
     * activeSegments arrives as a float and is passed unchanged to setCurrentSegmentCount, so
     * non-integer values reach the view.
     */
    @ReactProp(name = "activeSegments")
    public void setActiveSegments(SegmentedCircleView view, float count) {
        view.setCurrentSegmentCount(count);
    }

    @ReactProp(name = "color")
    public void setColor(SegmentedCircleView view, int color) {
        view.setColor(color);
    }

    /**
     * The JS name spacing differs from the view setter's name, setSeparatorLengthDip.
     */
    @ReactProp(name = "spacing")
    public void setSpacing(SegmentedCircleView view, float spacing) {
        view.setSeparatorLengthDip(spacing);
    }

    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(SegmentedCircleView view, float strokeWidth) {
        view.setStrokeWidth(strokeWidth);
    }

    /**
     * fillOpacity is applied to the view's background alpha.
     */
    @ReactProp(name = "fillOpacity")
    public void setFillOpacity(SegmentedCircleView view, float opacity) {
        view.setBackgroundAlpha(opacity);
    }

    @ReactProp(name = "fill")
    public void setFill(SegmentedCircleView view, boolean fill) {
    }

    @Override
    public String getName() {
        return "CITSegmentedCircle";
    }
}
