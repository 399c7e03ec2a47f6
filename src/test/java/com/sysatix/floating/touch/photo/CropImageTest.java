package com.sysatix.floating.touch.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.sysatix.floating.touch.FloatingApp;
import com.sysatix.floating.touch.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void drag(View v, float x, float y, float dx, float dy) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    static void dump(View v, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target-crop/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void cropsPickedPictureIntoPointIcon() throws Exception {
        // 800x600: red left half, blue right half, a white bar across the middle.
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(picture);
        Paint p = new Paint();
        c.drawColor(Color.RED);
        p.setColor(Color.BLUE);
        c.drawRect(400, 0, 800, 600, p);
        p.setColor(Color.WHITE);
        c.drawRect(0, 280, 800, 320, p);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));

        // As the customize page starts it for a picked picture (1001 -> 1002).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class).setData(uri);
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CropImageView view = (CropImageView) activity.findViewById(R.id.image);
        CropWindow window = view.cropWindows.get(0);
        System.out.println("view " + view.getWidth() + "x" + view.getHeight() + " rect " + window.rect + " crop " + window.getCropRect());
        dump(activity.getWindow().getDecorView(), "crop0");

        Rect r = new Rect(window.rect);
        drag(view, r.centerX(), r.centerY(), 40, 0);
        System.out.println("moved rect " + window.rect + " crop " + window.getCropRect() + " scale " + view.getScale());
        r = new Rect(window.rect);
        drag(view, r.right, r.bottom, -40, -40);
        System.out.println("grown rect " + window.rect + " crop " + window.getCropRect() + " scale " + view.getScale());
        dump(activity.getWindow().getDecorView(), "crop1");

        activity.findViewById(R.id.btn_right).performClick();
        ImageView preview = (ImageView) activity.findViewById(R.id.cropped_image);
        shadowOf(Looper.getMainLooper()).idle();
        dump(activity.getWindow().getDecorView(), "preview");
        activity.findViewById(R.id.btn_right).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        long id = shadowOf(activity).getResultIntent().getLongExtra("point_icon_id", -1);
        assertNotNull(FloatingApp.blacklistStore.queryIcon(id));
    }
}
