package com.sysatix.floating.touch.photo;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropWindowTest {

    private CropWindow window;

    @Before
    public void setUp() {
        // An 800x600 picture shown at half size, with the starting 480 px frame.
        Matrix half = new Matrix();
        half.setScale(.5f, .5f);
        window = new CropWindow(new View(RuntimeEnvironment.getApplication()));
        // The matrix maps picture pixels to view pixels at half size.
        window.init(half, new Rect(0, 0, 800, 600), new RectF(160, 60, 640, 540), true, false);
    }

    @Test
    public void hitTestTellsEdgesCornersInsideAndOutside() {
        // The frame shows at (80, 30)-(320, 270); edges reach 20 px (mdpi) either side.
        assertEquals(new Rect(80, 30, 320, 270), window.rect);
        // Inside is 32 and outside is 1. Edges are left 2, right 4, top 8 and bottom 16, ORed at
        // corners.
        assertEquals(32, window.hitTest(200, 150));
        // 295 is 25 px below the bottom edge at 270, beyond the 20 px reach.
        assertEquals(1, window.hitTest(200, 295));
        assertEquals(2, window.hitTest(70, 150));      // left
        assertEquals(4, window.hitTest(330, 150));     // right
        assertEquals(8, window.hitTest(200, 40));      // top
        assertEquals(16 | 2, window.hitTest(85, 280)); // bottom-left corner
        // 50 is 30 px from the left edge at 80.
        assertEquals(1, window.hitTest(50, 150));      // beside the left edge, out of reach
    }

    @Test
    public void moveStaysInsideThePicture() {
        // 20 view px are 40 bitmap px at half size.
        window.drag(32, 20, -10);
        assertEquals(new Rect(200, 40, 680, 520), window.getCropRect());
        window.drag(32, 500, 500);
        // The move stops at 800 - 480 = 320 and 600 - 480 = 120.
        assertEquals(new Rect(320, 120, 800, 600), window.getCropRect());
        assertEquals(new Rect(160, 60, 400, 300), window.rect);
    }

    @Test
    public void resizeKeepsSquareAnchoredAndInsideThePicture() {
        // A corner follows the larger pull; the opposite corner stays put.
        window.drag(4 | 16, -50, -20);
        // The larger pull, 50 view px, is 100 picture px. It is taken off right and bottom: 640 to
        // 540 and 540 to 440, a 380 px square.
        assertEquals(new Rect(160, 60, 540, 440), window.getCropRect());
        // A side takes the other axis along, about its centre.
        window.drag(2, -20, 0);
        // The left edge moves out 40 px to 120, so the width is 420. The height grows to 420 about
        // the centre y 250, giving 40 to 460.
        assertEquals(new Rect(120, 40, 540, 460), window.getCropRect());
        // Growth stops at the picture's edge, here the top: 460 high.
        window.drag(8, 0, -1000);
        // The top stops at 0, so the height is 460. The width becomes 460 about the centre x 330,
        // giving 100 to 560.
        assertEquals(new Rect(100, 0, 560, 460), window.getCropRect());
        // Shrinking stops at 32 px.
        window.drag(4 | 16, -1000, -1000);
        // The top-left corner stays at (100, 0).
        assertEquals(new Rect(100, 0, 132, 32), window.getCropRect());
    }
}
