/*
 * Renders a SlideProgressBar at 100x10 px with progress 100 of 200 into a bitmap, using native
 * graphics so that the real pixels can be read. It then checks colours at fixed points: a red
 * thumb on the left half and a black rail on the right. The corners are clear only when the ends
 * are rounded.
 */
package com.calvilio.union.abapp;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideProgressBarTest {

    private Bitmap draw(boolean roundRect) {
        SlideProgressBar bar = new SlideProgressBar(RuntimeEnvironment.getApplication());
        bar.setSlideRailColor(Color.BLACK);
        bar.setThumbColor(Color.RED);
        bar.setRoundRect(roundRect);
        bar.setMax(200);
        bar.setProgress(100);
        // layout sets the size that onDraw reads through getWidth and getHeight; without it, both
        // are zero and nothing shows.
        bar.layout(0, 0, 100, 10);
        Bitmap bitmap = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void thumbCoversProgressOverMaxOfTheRail() {
        Bitmap bitmap = draw(true);
        // The thumb ends at 100*100/200 = 50 px, so x 45 falls in the thumb and x 55 in the rail.
        assertEquals(Color.RED, bitmap.getPixel(45, 5));
        assertEquals(Color.BLACK, bitmap.getPixel(55, 5));
        assertEquals(Color.BLACK, bitmap.getPixel(95, 5));
        // Rounded ends leave the corners clear.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(99, 9));
    }

    @Test
    public void squareBarFillsItsCorners() {
        Bitmap bitmap = draw(false);
        // With radius 0 both rectangles reach their corners: the thumb covers (0,0) and the rail
        // covers (99,9).
        assertEquals(Color.RED, bitmap.getPixel(0, 0));
        assertEquals(Color.BLACK, bitmap.getPixel(99, 9));
    }
}
