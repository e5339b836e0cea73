/*
 * Exposes NativeTouchable to React Native JavaScript under the name CITTouchable. It creates one
 * view per JS element and routes the view's native "pressed" event to the JS onPressed handler
 * prop.
 */
package com.renmevan.libcitifyd.components.managers;

import com.renmevan.libcitifyd.components.NativeTouchable;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

import java.util.Map;

import javax.annotation.Nullable;

public class NativeTouchableManager extends ViewGroupManager<NativeTouchable> {
    @Override
    protected NativeTouchable createViewInstance(final ThemedReactContext reactContext) {
        return new NativeTouchable(reactContext);
    }

    @Override
    public
    @Nullable
    Map getExportedCustomDirectEventTypeConstants() {
        // The outer key is the event name the native view dispatches, and registrationName is the
        // JS prop that receives it.
        return MapBuilder.of(
                "pressed", MapBuilder.of("registrationName", "onPressed")
        );
    }

    @Override
    public String getName() {
        return "CITTouchable";
    }
}
