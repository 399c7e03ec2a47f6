/*
 * Dialog built from the alert_dialog layout, with a title, a content text, a replaceable container
 * and up to two text buttons. onCreate looks up every view, so the setters that touch titleView,
 * the buttons or contentView need the dialog to be created first, for example by show(); called
 * earlier, they hit null fields. The dialog is the click listener for both buttons. onClick
 * forwards the click to the listener stored by setButtons, then dismisses unless a
 * ConfirmClickListener asks to stay open.
 */
package com.sysatix.floating.touch;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomDialog extends Dialog implements View.OnClickListener {

    private TextView titleView;
    /**
     * A text view, not a Button, and one of the two views that onClick compares by identity.
     */
    private TextView leftButton;
    private TextView rightButton;
    private TextView contentView;
    private View horizontalDivider;
    private View verticalDivider;

    /**
     * Stored by setButtons; it may be null, and then a click on that button only dismisses.
     */
    private View.OnClickListener leftListener;
    private View.OnClickListener rightListener;

    public CustomDialog(Context context) {
        super(context, R.style.DialogTheme);
    }

    public void setTitleIconRes(int resId) {
        setTitleIcon(getContext().getResources().getDrawable(resId));
    }

    public void setTitleIcon(Drawable icon) {
        titleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    /**
     * The layout is attached to the container, so the returned view is the container, not the
     * inflated layout's own root.
     */
    public View inflateCustomView(int layoutId, boolean useWrapContent) {
        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        // Existing children are cleared first, so each call replaces the custom content rather
        // than stacking onto it.
        container.removeAllViews();
        return LayoutInflater.from(getContext()).inflate(layoutId, container, true);
    }

    /**
     * Like inflateCustomView, this replaces whatever the container held before.
     */
    public void setCustomView(View customView, LinearLayout.LayoutParams lp) {
        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        container.removeAllViews();
        container.addView(customView, lp);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    /**
     * A null label hides its button, and the divider between the buttons shows only when both
     * exist. For example, ("OK", l, null, null) shows the left button alone, with no horizontal
     * divider, and the button row stays visible.
     */
    public void setButtons(String left, View.OnClickListener leftListener, String right,
            View.OnClickListener rightListener) {
        if (left != null) {
            leftButton.setText(left);
            leftButton.setVisibility(View.VISIBLE);
        } else {
            leftButton.setVisibility(View.GONE);
        }
        if (right != null) {
            rightButton.setText(right);
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }
        if (right != null && left != null) {
            horizontalDivider.setVisibility(View.VISIBLE);
        } else {
            horizontalDivider.setVisibility(View.GONE);
        }

        // Listeners are stored even for hidden buttons; a hidden button cannot be clicked, so they
        // are never called.
        this.leftListener = leftListener;
        this.rightListener = rightListener;

        // With no buttons at all, the whole button row and the divider above it are hidden, so no
        // empty strip is left.
        if (right == null && left == null) {
            ((View) leftButton.getParent()).setVisibility(View.GONE);
            verticalDivider.setVisibility(View.GONE);
        } else {
            ((View) leftButton.getParent()).setVisibility(View.VISIBLE);
            verticalDivider.setVisibility(View.VISIBLE);
        }
    }

    public void setContentRes(int resId) {
        setContentText(getContext().getResources().getString(resId));
    }

    public void setContentText(String content) {
        contentView.setText(content);
    }

    @Override
    public void onClick(View v) {
        // Dismissing is the default; only a ConfirmClickListener can keep the dialog open.
        boolean shouldDismiss = true;
        if (v == leftButton && leftListener != null) {
            leftListener.onClick(v);
            if (leftListener instanceof ConfirmClickListener) {
                // shouldDismiss is asked after onClick, so the listener can decide during the
                // click, for example after checking its input.
                shouldDismiss = ((ConfirmClickListener) leftListener).shouldDismiss();
            }
        } else if (v == rightButton && rightListener != null) {
            rightListener.onClick(v);
            if (rightListener instanceof ConfirmClickListener) {
                shouldDismiss = ((ConfirmClickListener) rightListener).shouldDismiss();
            }
        }
        if (shouldDismiss) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_dlg);
        titleView = (TextView) findViewById(R.id.title);
        leftButton = (TextView) findViewById(R.id.left);
        rightButton = (TextView) findViewById(R.id.right);
        contentView = (TextView) findViewById(R.id.content);
        horizontalDivider = findViewById(R.id.h_divider);
        verticalDivider = findViewById(R.id.v_divider);
        // Both buttons route through this dialog's onClick, which picks the stored listener by
        // comparing views.
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void setTitle(int titleId) {
        setTitleText(getContext().getResources().getString(titleId));
    }

    /**
     * A click listener that also tells the dialog whether to close after it runs.
     */
    public static interface ConfirmClickListener extends View.OnClickListener {
        public boolean shouldDismiss();
    }
}
