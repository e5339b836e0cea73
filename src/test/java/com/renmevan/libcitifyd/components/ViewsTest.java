/*
 * Robolectric tests drive four native views through their managers and check what they draw, which
 * children they hold and which events they send. Each view is built against a ThemedReactContext
 * that wraps a new Bridge for every test. Events are read back with bridge.viewEvents, which lists
 * the tags of the views that sent an event of that name, in order. The layout and touch helpers
 * set exact sizes and feed raw touches, and drawnArcs reads a rendered ring back from its pixels.
 */
package com.renmevan.libcitifyd.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.renmevan.Bridge;
import com.renmevan.libcitifyd.components.managers.NativeTouchableManager;
import com.renmevan.libcitifyd.components.managers.SegmentedCircleViewManager;
import com.renmevan.libcitifyd.components.managers.SwipeableViewManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.react.modules.fresco.FrescoModule;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.imagehelper.ImageSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest
{
    private Application app;
    private Bridge bridge;
    private ThemedReactContext context;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        bridge = new Bridge(app);
        // Managers create views against this context, so any event they send reaches the bridge
        // made just above.
        context = new ThemedReactContext(bridge.context, app);
    }

    private static void layout(View view, int width, int height)
    {
        // EXACTLY specs give the view this size whatever its layout params ask for, and measure
        // must come before layout.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static void touch(View view, int action, float x, float y)
    {
        // Both down time and event time are 0. The coordinates are in the view's own frame,
        // because the event is dispatched to the view itself.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void touchablePressGoesToTheInnermostTouchable()
    {
        NativeTouchableManager manager = new NativeTouchableManager();
        NativeTouchable outer = manager.createView(11, context, null, null, null);
        NativeTouchable inner = manager.createView(12, context, null, null, null);
        manager.addView(outer, inner, 0);
        layout(outer, 100, 100);
        // This runs after the outer layout so that inner covers only the top-left 50 px square:
        // (10,10) lands in inner and (80,80) lands only in outer.
        inner.layout(0, 0, 50, 50);

        touch(outer, MotionEvent.ACTION_DOWN, 10, 10);
        touch(outer, MotionEvent.ACTION_UP, 10, 10);
        touch(outer, MotionEvent.ACTION_DOWN, 80, 80);
        touch(outer, MotionEvent.ACTION_UP, 80, 80);
        // A finger that slides off before it lifts presses nothing.
        touch(outer, MotionEvent.ACTION_DOWN, 80, 80);
        touch(outer, MotionEvent.ACTION_UP, 150, 150);

        // Trace: the first tap fires only the inner tag 12, not outer as well; the second fires
        // 11; the third lifts at (150,150), outside the 100 px view, and adds nothing.
        assertEquals(Arrays.asList(12, 11), bridge.viewEvents("pressed"));
        assertEquals(Collections.singletonMap("registrationName", "onPressed"),
            ((Map<?, ?>) manager.getExportedCustomDirectEventTypeConstants()).get("pressed"));
    }

    /** The arcs of the ring drawn in a 200 px square: runs of red seen around its center. */
    private static int drawnArcs(View view)
    {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int arcs = 0;
        boolean inArc = false;
        Boolean redAtStart = null;
        // There are 720 angles, half a degree apart. For each one the radius walks out from 50 to
        // 99 around (100,100) and stops at the first red pixel, so coordinates stay within 1..199
        // of the bitmap.
        for (double degrees = 0; degrees < 360; degrees += 0.5)
        {
            boolean red = false;
            for (int radius = 50; radius < 100 && !red; radius++)
            {
                int pixel = bitmap.getPixel((int) (100 + radius * Math.cos(Math.toRadians(degrees))),
                    (int) (100 + radius * Math.sin(Math.toRadians(degrees))));
                // Red means a red channel above 200 with green below 80, which leaves room for
                // antialiased edges.
                red = Color.red(pixel) > 200 && Color.green(pixel) < 80;
            }
            // Records whether angle 0 is red, so that a run crossing 360° back to 0° can be merged
            // below.
            if (redAtStart == null) redAtStart = red;
            // Each change from not red to red starts a new arc.
            if (red && !inArc) arcs++;
            inArc = red;
        }
        // A run that goes on past the start is one arc.
        return redAtStart && inArc && arcs > 1 ? arcs - 1 : arcs;
    }

    @Test
    public void segmentedCircleDrawsItsActiveSegmentsOverItsDiscAndRevealsThemInTurn()
    {
        SegmentedCircleViewManager manager = new SegmentedCircleViewManager();
        SegmentedCircleView view = manager.createView(21, context, null, null, null);
        // 12 segments with 3 active; the spacing gaps keep adjacent active segments apart, so they
        // read as 3 separate arcs.
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("segmentCount", 12, "activeSegments", 3,
            "color", Color.RED, "spacing", 5, "strokeWidth", 8, "fillOpacity", 1)));
        layout(view, 200, 200);
        assertEquals(3, drawnArcs(view));

        // Frames of the disc's fade-in would otherwise move the clock on by themselves.
        ShadowChoreographer.setPaused(true);
        view.animateWithDuration(1200, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 100 ms into the animation one arc shows. At 1200 ms in total, all 12 show, not just the
        // 3 active ones.
        assertEquals(1, drawnArcs(view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(12, drawnArcs(view));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void swipeableViewTakesButtonsAndContentOpensOnItsPropAndOnASwipe()
    {
        SwipeableViewManager manager = new SwipeableViewManager();
        SwipeableView view = manager.createView(31, context, null, null, null);
        View buttons = new View(context);
        View content = new View(context);
        View second = new View(context);
        content.setClickable(true);
        content.setLayoutParams(new FrameLayout.LayoutParams(300, 80));
        // Per the asserts below, index 0 goes into mSwipeButtons and later indices go into
        // mSwipeView in order. removeViewAt(2) then takes the second child out of mSwipeView.
        manager.addView(view, buttons, 0);
        manager.addView(view, content, 1);
        manager.addView(view, second, 2);
        assertSame(buttons, view.mSwipeButtons.getChildAt(0));
        assertEquals(Arrays.asList(content, second), Arrays.asList(view.mSwipeView.getChildAt(0), view.mSwipeView.getChildAt(1)));
        manager.removeViewAt(view, 2);
        assertEquals(1, view.mSwipeView.getChildCount());

        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("open", true)));
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("open", false)));
        // Setting open to true and then to false each sends one event for tag 31.
        assertEquals(Arrays.asList(31), bridge.viewEvents("opened"));
        assertEquals(Arrays.asList(31), bridge.viewEvents("closed"));

        ScrollView list = new ScrollView(context);
        // Inside a ScrollView, the list parent is there to take over vertical drags.
        list.addView(view);
        layout(list, 300, 80);
        // The buttons take the rightmost 120 px, 180..300, of the 300 px row.
        buttons.layout(180, 0, 300, 80);
        for (float x : new float[]{250, 190, 150})
        {
            // The first x is the down and the rest are moves: a 100 px leftward drag, then an up,
            // opens the row a second time.
            touch(view, x == 250 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 40);
        }
        touch(view, MotionEvent.ACTION_UP, 150, 40);
        assertEquals(Arrays.asList(31, 31), bridge.viewEvents("opened"));

        // On the open row a vertical scroll is left to the list, and a drag that the system
        // cancels still lets the row snap shut.
        for (float y : new float[]{40, 30, 20})
        {
            // A 20 px vertical drag at x=100 must not fire opened again.
            touch(view, y == 40 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y);
        }
        touch(view, MotionEvent.ACTION_UP, 100, 20);
        assertEquals(Arrays.asList(31, 31), bridge.viewEvents("opened"));
        for (float x : new float[]{100, 160, 200})
        {
            // A rightward drag from 100 to 200 is cancelled rather than lifted, and the row still
            // sends closed.
            touch(view, x == 100 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 40);
        }
        touch(view, MotionEvent.ACTION_CANCEL, 200, 40);
        assertEquals(Arrays.asList(31, 31), bridge.viewEvents("closed"));
    }

    @Test
    public void imageViewLoadsUrlsThroughFrescoAndOtherSourcesAsDrawables() throws Exception
    {
        // React Native's own Fresco setup; images in Java memory, as Fresco's native code is built
        // for Android only.
        ImagePipelineConfig.Builder config = FrescoModule.getDefaultConfigBuilder(bridge.context)
            .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        // Pairs with the BUFFER_MEMORY chunk type above, so that decoding stays in Java.
        config.experiment().setNativeCodeDisabled(true);
        new FrescoModule(bridge.context, false, config.build()).initialize();
        // A 4×4 PNG filled with red, whose pixels can be checked after loading.
        File file = new File(app.getFilesDir(), "logo.png");
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        SimpleReactImageView image = new SimpleReactImageView(context);
        image.setSource(new ImageSource(context, "file://" + file.getPath()));
        // Fresco loads off the main thread, so this polls up to 200 × 25 ms, about 5 s of real
        // time. Each pass idles the main looper so the result can be delivered to the view.
        for (int i = 0; i < 200 && image.getDrawable() == null; i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1));

        // A name that is not a URL is looked up as a drawable resource. An unknown name leaves the
        // view with no drawable, clearing the one loaded before.
        image.setSource(new ImageSource(context, "abc_ic_ab_back_material"));
        assertNotNull(image.getDrawable());
        image.setSource(new ImageSource(context, "no_such_drawable"));
        assertNull(image.getDrawable());
    }
}
