/*
 * Asks the user to enable LockScreenAdmin as a device administrator, and after approval shows a
 * dialog whose OK button locks the screen and closes the activity. The adminRequested flag keeps
 * the request from launching more than once, even when the activity is recreated, because it is
 * saved and restored under "started". Any other result closes the activity without locking.
 */
package com.sysatix.floating.touch;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DeviceAdminAddActivity extends Activity {

    private boolean adminRequested = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult call in onResume; a denied or
        // cancelled request falls through to finish().
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            CustomDialog dialog = new CustomDialog(this);
            // With both cancel paths turned off, only the OK button can dismiss the dialog, so
            // lockScreen always runs before finish().
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            dialog.setTitle(R.string.lock_screen);
            dialog.setContentRes(R.string.lock_tip_msg);
            dialog.setTitleIconRes(R.drawable.ic_popup_warning);
            dialog.setButtons(getString(R.string.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FloatingActions.lockScreen(DeviceAdminAddActivity.this);
                            finish();
                        }
                    }, null, null);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // onRestoreInstanceState runs before onResume, so a recreated activity sees the flag and
        // does not open a second admin screen.
        adminRequested = state.getBoolean("started", false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs when the user returns from the system admin screen; without this
        // check the request would reopen in a loop.
        if (!adminRequested) {
            ComponentName deviceAdmin = new ComponentName(getPackageName(), LockScreenAdmin.class.getName());
            try {
                // try to become active
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.lock_screen_tips));
                startActivityForResult(intent, 1);
                // The flag is set only after the launch succeeds; if it throws, the flag stays
                // false and the next resume tries again.
                adminRequested = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("started", adminRequested);
    }

}
