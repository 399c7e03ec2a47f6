/*
 * An on/off switch built on ImageView. The base image shows the state; while enabled, a cover
 * bitmap is drawn over it at the left edge for off or shifted right by coverWidth for on.
 * Releasing a touch starts a 200 ms slide of the cover. When the slide ends, the new status is
 * stored, the listener is told and the base image is swapped. setYesNoEnabled must be called to
 * load the drawables, and toggling works only while enabled with a listener set.
 */
package com.sysatix.floating.touch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class YesOrNoButton extends ImageView {
	public interface OnYesOrNoChangeListener {
		public void onYesOrNoChanged(View v, Boolean status);
	}

	/**
	 * Moves the cover on each frame by writing coverOffset in the outer view and redrawing; it
	 * transforms nothing itself.
	 */
	private class ToggleAnimation extends Animation{
		private boolean targetState = true;

		public ToggleAnimation(boolean targetState){
			this.targetState = targetState;
		}

		public boolean getTargetState(){
			return this.targetState;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if(targetState){
				// With coverWidth 35, at interpolated time 0.5 turning on gives (int)17.5 = 17 px,
				// and turning off gives (int)(35*0.5) = 17 px.
				coverOffset = (int)(coverWidth*interpolatedTime);
			}else{
				coverOffset = (int)(coverWidth*(1-interpolatedTime));
			}
			invalidate();
		}
	}

	private boolean status;
	private Drawable onDrawable;
	private Drawable offDrawable;
	private Drawable onDisabledDrawable;
	private Drawable offDisabledDrawable;

	private Bitmap coverBitmap;
	private int coverOffset;
	private int coverWidth;

	private boolean animating = false;
	private boolean yesNoEnabled;
	private Paint paint;

	private Interpolator interpolator;
	private OnYesOrNoChangeListener listener;

	/**
	 * status is written only when the slide ends, so during it the view still reports and shows
	 * the old state.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener(){
		@Override
		public void onAnimationEnd(Animation animation) {
			animating = false;
			ToggleAnimation anim = (ToggleAnimation) animation;
			status = anim.getTargetState();
			if(listener!=null){
				listener.onYesOrNoChanged(YesOrNoButton.this, anim.getTargetState());
				// The listener check matches startToggleAnimation's own requirement, so every
				// finished toggle refreshes the image.
				updateImage();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) { }

		@Override
		public void onAnimationStart(Animation animation) { animating = true; }};

	public YesOrNoButton(Context context) {
		super(context);
	}

	public YesOrNoButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public YesOrNoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void loadEnabledDrawables(){
		// The null check loads the resources once, even when enabling is repeated.
		if(onDrawable == null){
			Resources res = getContext().getResources();
			onDrawable = res.getDrawable(R.drawable.bt_setting_item_onoff_on);
			offDrawable = res.getDrawable(R.drawable.bt_setting_item_onoff_off);
			loadCoverBitmap();
		}
	}

	private void loadCoverBitmap(){
		Drawable cover = getContext().getResources().getDrawable(R.drawable.bt_setting_item_onoff_cover);
		if(cover instanceof BitmapDrawable){
			coverBitmap = ((BitmapDrawable)cover).getBitmap();
		}
		// Cover travel is 35% of the on image's width; for example, 100 px gives coverWidth 35.
		coverWidth = (int)(onDrawable.getIntrinsicWidth()*0.35f);
		// The offset is read only while animating, and every frame overwrites it.
		coverOffset = coverWidth;
	}

	private void loadDisabledDrawables(){
		if(onDisabledDrawable == null){
			Resources res = getContext().getResources();
			onDisabledDrawable = res.getDrawable(R.drawable.bt_setting_item_onoff_on_dis);
			offDisabledDrawable = res.getDrawable(R.drawable.bt_setting_item_onoff_off_dis);
		}
	}

	private void updateImage(){
		// Leaves the image alone during the slide; onAnimationEnd calls this again after clearing
		// animating.
		if(animating) return;
		if(yesNoEnabled){
			if(status){
				setImageDrawable(onDrawable);
			}else{
				setImageDrawable(offDrawable);
			}
		}else{
			if(status){
				setImageDrawable(onDisabledDrawable);
			}else{
				setImageDrawable(offDisabledDrawable);
			}
		}
	}

	/**
	 * Runs from onFinishInflate; views built in code must call it themselves to set the paint and
	 * interpolator.
	 */
	public void initPaint(){
		paint = new Paint();
		interpolator = AnimationUtils.loadInterpolator(getContext(), android.R.anim.accelerate_interpolator);
	}

	public void startToggleAnimation(){
		if(!yesNoEnabled || listener==null) return;
		// A tap during the slide is ignored instead of reversing it.
		if(animating) return;

		ToggleAnimation anim = new ToggleAnimation(!status);
		anim.setDuration(200);
		anim.setAnimationListener(animationListener);
		anim.setInterpolator(interpolator);
		startAnimation(anim);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A disabled switch shows only the base image, without the cover.
		if(!yesNoEnabled) return;
		if(animating)
			canvas.drawBitmap(coverBitmap, coverOffset, 0.0f, paint);
		else{
			if(status)
				canvas.drawBitmap(coverBitmap, coverWidth, 0.0f, paint);
			else
				canvas.drawBitmap(coverBitmap, 0.0f, 0.0f, paint);
		}
	}

	@Override
	protected void onFinishInflate() {
		initPaint();
		super.onFinishInflate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When toggling is off, touches get normal ImageView handling; otherwise every event is
		// consumed and only ACTION_UP acts.
		if(!yesNoEnabled || listener==null) return super.onTouchEvent(event);

		switch(event.getAction()){
			case MotionEvent.ACTION_UP:{
				startToggleAnimation();
			}break;
		}
		return true;
	}

	public void setStatus(Boolean on){
		// Unboxing makes a null argument throw; an unchanged value returns without redrawing.
		if(on.booleanValue()==status) return;
		status = on;
		updateImage();
	}

	public void setYesNoEnabled(Boolean enabled){
		yesNoEnabled = enabled;
		if(yesNoEnabled)
			loadEnabledDrawables();
		else
			loadDisabledDrawables();
		updateImage();
	}

	public void setYesOrNoListener(OnYesOrNoChangeListener listener){
		this.listener = listener;
	}
}
