package com.sysatix.floating.touch.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.sysatix.floating.touch.AppPreferences;
import com.sysatix.floating.touch.BitmapHolder;
import com.sysatix.floating.touch.FloatingCusPage;
import com.sysatix.floating.touch.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

    /**
     * Only a key registered with the shadow content resolver; no media store is read.
     */
    private static final Uri PICTURE = Uri.parse("content://media/external/images/media/7");

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, and the meta state is 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void drag(View v, float x, float y, float dx, float dy) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        // The move comes in two halves, so the view sees a drag in progress before the finger
        // lifts.
        touch(v, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
        // the zoom that follows takes 200 ms
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** An 800x600 picture served at PICTURE: red left half, blue right half, a white bar across. */
    private static void servePicture() {
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(picture);
        Paint p = new Paint();
        c.drawColor(Color.RED);
        p.setColor(Color.BLUE);
        c.drawRect(400, 0, 800, 600, p);
        p.setColor(Color.WHITE);
        c.drawRect(0, 280, 800, 320, p);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the exact RED and BLUE checks on the cropped icon hold.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        // Each open gets a fresh stream from the start, so the picture can be read more than once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(PICTURE, () -> new ByteArrayInputStream(bytes));
    }

    private static CropImageActivity startCrop(Intent intent) {
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        // Runs the posted load and layout work before the test looks at the crop window.
        shadowOf(Looper.getMainLooper()).idle();
        return crop;
    }

    @Test
    public void cropsPickedPictureIntoPointIconAndPanelBackground() {
        servePicture();
        FloatingCusPage cus = Robolectric.buildActivity(FloatingCusPage.class).setup().get();
        ShadowActivity page = shadowOf(cus);
        // The two picks go to the point icon and the panel background. Each crop is requested one
        // above its pick: 1001 gives 1002 and 1005 gives 1006.
        for (int pick : new int[] {1001, 1005}) {
            page.callOnActivityResult(pick, Activity.RESULT_OK, new Intent().setData(PICTURE));
            ShadowActivity.IntentForResult started = page.getNextStartedActivityForResult();
            CropImageActivity crop = startCrop(started.intent);
            CropImageView view = (CropImageView) crop.findViewById(R.id.image);
            // rect is in view pixels, while getCropRect is in picture pixels.
            CropWindow window = view.cropWindows.get(0);
            // Fitted at 0.4: the 480 px frame centred in the picture.
            assertEquals(new Rect(160, 60, 640, 540), window.getCropRect());
            // A copy, because window.rect moves with each drag.
            Rect r = new Rect(window.rect);
            // At 0.4, 40 view px are 100 picture px, so the left edge goes from 160 to 260.
            drag(view, r.centerX(), r.centerY(), 40, 0);
            // The first drag moved the frame 40 px right, hence r.right + 40. Pulling that corner
            // in by 40 takes 100 px off each side: right 740 to 640, bottom 540 to 440.
            drag(view, r.right + 40, r.bottom, -40, -40);
            assertEquals(new Rect(260, 60, 640, 440), window.getCropRect());
            // zoomed in on the smaller frame, which stays in sight
            assertTrue(view.getScale() > 1.2f);
            assertTrue(new Rect(0, 0, view.getWidth(), view.getHeight()).contains(window.rect));

            crop.findViewById(R.id.btn_right).performClick(); // Done
            ImageView preview = (ImageView) crop.findViewById(R.id.cropped_image);
            assertEquals(View.GONE, view.getVisibility());
            Bitmap icon = ((BitmapDrawable) preview.getDrawable()).getBitmap();
            int w = icon.getWidth();
            // The 380 px square crop starts at x 260 and y 60. A quarter in is x 355, left of the
            // colour split at 400. Three quarters in is x 545, right of it. Both points sit at y
            // 155, above the white bar at 280.
            assertEquals(Color.RED, icon.getPixel(w / 4, w / 4));
            assertEquals(Color.BLUE, icon.getPixel(w * 3 / 4, w / 4));
            // A corner pixel lies outside the circle.
            assertEquals(0, Color.alpha(icon.getPixel(1, 1))); // round

            crop.findViewById(R.id.btn_right).performClick(); // Save
            assertTrue(crop.isFinishing());
            ShadowActivity result = shadowOf(crop);
            // Gives -1 if the result carries no id.
            long id = result.getResultIntent().getLongExtra("point_icon_id", -1);
            // Hands the crop result back to the page, as the system would.
            page.callOnActivityResult(started.requestCode, result.getResultCode(), result.getResultIntent());
            if (pick == 1001) {
                assertEquals(1002, started.requestCode);
                assertEquals(1, AppPreferences.getInstance().getPointIdType());
                assertEquals(id, AppPreferences.getInstance().getPointId());
                assertEquals(id, ((BitmapHolder) cus.findViewById(R.id.point_8).getTag()).id);
            } else {
                assertEquals(1006, started.requestCode);
                assertEquals(id, AppPreferences.getInstance().getPanelBgId());
            }
        }
    }

    @Test
    public void discardAndBackReturnToCroppingCancelCloses() {
        servePicture();
        CropImageActivity crop = startCrop(new Intent().setData(PICTURE));
        CropImageView view = (CropImageView) crop.findViewById(R.id.image);
        View done = crop.findViewById(R.id.btn_right);
        View left = crop.findViewById(R.id.btn_left);
        Rect r = new Rect(view.cropWindows.get(0).rect);
        // Pulling the corner in shrinks the frame, which zooms in.
        drag(view, r.right, r.bottom, -40, -40);
        assertTrue(view.getScale() > 1);

        done.performClick();
        // After Done, the left button discards the crop. The view goes back to the fitted scale
        // and the starting frame.
        left.performClick(); // Discard
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1, view.cropWindows.size());
        assertEquals(1, view.getScale(), 0.001);
        assertEquals(new Rect(160, 60, 640, 540), view.cropWindows.get(0).getCropRect());
        done.performClick();
        // Back after Done returns to cropping and does not close the page. The key code alone is
        // read here, hence the null event.
        crop.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(crop.isFinishing());

        left.performClick(); // Cancel
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        // nothing to crop
        assertTrue(startCrop(new Intent()).isFinishing());
    }
}
