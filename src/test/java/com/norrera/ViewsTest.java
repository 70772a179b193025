/*
 * Draws the app's custom views with native graphics and reads pixels back. The first test runs the
 * three scrim-inset layouts through one shared check with a red insetForeground. Each must stay
 * transparent until fitSystemWindows hands it insets, then paint top and bottom strips of those
 * heights and leave the middle clear. The second test checks that ScrollingTextView still reports
 * focus after focus moves to a sibling and its window loses focus.
 */
package com.norrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    @Test
    public void scrimLayoutsPaintTheInsetStripsOnlyAfterFitSystemWindows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sets insetForeground to opaque red, the colour the strips must later show.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ViewGroup[] layouts = {
                new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs),
                new ScrimInsetsRelativeLayout(activity, attrs)};
        for (ViewGroup layout : layouts) {
            View child = new View(activity);
            layout.addView(child);
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            String name = layout.getClass().getSimpleName();
            // Before any insets arrive, a pixel at y 5 in the future top strip stays transparent.
            assertEquals(name, Color.TRANSPARENT, render(layout).getPixel(50, 5));

            // Each concrete type is cast to call its own fitSystemWindows; Rect(0, 10, 0, 20)
            // gives a 10 px top and 20 px bottom inset, so on 100 px the strips span y 0 to 9 and
            // 80 to 99.
            boolean consumed = layout instanceof ScrimInsetsFrameLayout
                    ? ((ScrimInsetsFrameLayout) layout).fitSystemWindows(new Rect(0, 10, 0, 20))
                    : layout instanceof ScrimInsetsLinearLayout
                    ? ((ScrimInsetsLinearLayout) layout).fitSystemWindows(new Rect(0, 10, 0, 20))
                    : ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(new Rect(0, 10, 0, 20));
            assertTrue(name, consumed);
            Bitmap bitmap = render(layout);
            // y 5 lies in the top strip, y 90 in the bottom one, and y 50 in neither.
            assertEquals(name, Color.RED, bitmap.getPixel(50, 5));
            assertEquals(name, Color.RED, bitmap.getPixel(50, 90));
            assertEquals(name, Color.TRANSPARENT, bitmap.getPixel(50, 50));
        }
    }

    private static Bitmap render(View view) {
        // Matches the 100 by 100 size the layouts were measured and laid out at.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrollingTextViewKeepsReportingFocusSoItsMarqueeRuns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        ScrollingTextView text = new ScrollingTextView(activity);
        text.setFocusable(true);
        FrameLayout other = new FrameLayout(activity);
        other.setFocusable(true);
        root.addView(text);
        root.addView(other);
        activity.setContentView(root);
        text.requestFocus();
        // Focus moves to the sibling, yet the text view must still report itself focused.
        other.requestFocus();
        assertTrue(text.isFocused());
        // Losing window focus must not change that either.
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
    }
}
