package com.sysatix.floating.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric tests of the look picker and of the Pro page purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    /**
     * Reads the resource id an ImageView's drawable was created from. It works only for drawables
     * loaded from a resource.
     */
    private static int resOf(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapOnLookSetsPointAndMovesMark() {
        // A custom icon is none of the looks: the default look shows marked.
        AppPreferences.getInstance().setPoint(5, 1);
        ThemesActivity activity = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        Application app = activity.getApplication();
        PointService.show(app, PointService.class, 0);
        // Robolectric does not run started services, so the service is built from the started
        // intent with start id 1.
        ServiceController<PointService> service = Robolectric.buildService(PointService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Eight looks; row 0 is the default one.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals(R.drawable.ic_preference_single_select_on, resOf(list.getChildAt(0), R.id.sel));
        assertEquals(R.drawable.ic_preference_single_select_off, resOf(list.getChildAt(3), R.id.sel));

        list.performItemClick(list.getChildAt(3), 3, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, AppPreferences.getInstance().getPointId());
        // A look is stored as its row index with type 0. The custom icon set above was id 5, type
        // 1.
        assertEquals(0, AppPreferences.getInstance().getPointIdType());
        assertEquals(R.drawable.ic_preference_single_select_off, resOf(list.getChildAt(0), R.id.sel));
        assertEquals(R.drawable.ic_preference_single_select_on, resOf(list.getChildAt(3), R.id.sel));

        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("SET_THEME", sent.getAction());
        // The live service gets the SET_THEME intent as start id 2.
        service.withIntent(sent).startCommand(0, 2);
        View point = service.get().getPointWindow(0).getChildAt(0);
        // Panel 0, shown above, now draws look 3, matching row 3.
        assertEquals(R.drawable.point_look_3, shadowOf(((ImageView) point).getDrawable()).getCreatedFromResId());
    }

    // Opened on its own, the Pro page holds billing: the shop's Buy reaches the store, where the
    // purchase ends canceled and nothing is owned.
    @Test
    public void proPageBuyOpensShopThatReachesTheStore() throws Exception {
        AppState.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        BuyProActivity activity = Robolectric.buildActivity(BuyProActivity.class,
                new Intent(app, BuyProActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Buy opens the shop; its right button starts the purchase.
        assertTrue(dialog instanceof ShopDialog && dialog.isShowing());
        dialog.findViewById(R.id.right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppState.purchaseLaunched("floating_touch_license_v2"));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(FloatingApp.hasPurchased(activity, "floating_touch_license_v2"));
    }
}
