/*
 * Tracks the battery level and charging state, and mirrors them into added image views, text views
 * and listeners. The constructor registers the receiver for the sticky ACTION_BATTERY_CHANGED
 * broadcast, and the returned intent sets the state before any broadcast arrives. Each later
 * broadcast updates the state, refreshes every view and then notifies listeners, until unregister
 * is called.
 */
package com.sysatix.floating.touch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class BatteryLevelReceiver extends BroadcastReceiver {
	public interface OnBatteryChangeListener{
		public void onBatteryChanged(int level, boolean plugged);
	}

	private int level;
	private boolean plugged;
	Context context;
	private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
	private ArrayList<TextView> textViews = new ArrayList<TextView>();
	private ArrayList<OnBatteryChangeListener> listeners = new ArrayList<OnBatteryChangeListener>();

	public BatteryLevelReceiver(Context context){
		this.context = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// For a sticky broadcast, registerReceiver returns the last intent sent; if it is null,
		// level keeps its default of 0.
		Intent i = context.registerReceiver(this, filter);
		if(i!=null){
			level = i.getIntExtra("level", 50);
			// Any nonzero plugged source counts as charging.
			plugged = i.getIntExtra("plugged", 0) != 0 ? true : false;
		}
	}

	private void updateViews(){
		int resId = plugged ? R.drawable.stat_sys_battery_charge : R.drawable.stat_sys_battery;
		for(int i=0, count=imageViews.size(); i<count; i++){
			ImageView imageView = imageViews.get(i);
			imageView.setImageResource(resId);
			imageView.setImageLevel(level);
		}

		for(int i=0, count=textViews.size(); i<count; i++){
			TextView textView = textViews.get(i);
			textView.setText(level+"");
		}
	}

	public void unregister(){
		try{
			// Errors such as unregistering twice are ignored.
			context.unregisterReceiver(this);
		}catch(Exception e) { }
	}

	public void addImageView(ImageView imageView){
		imageViews.add(imageView);
		// Refreshes at once, so a new view shows the current state without waiting for a
		// broadcast.
		updateViews();
	}

	public void addTextView(TextView textView){
		textViews.add(textView);
		updateViews();
	}

	public void addListener(OnBatteryChangeListener listener){
		// Listeners hear only later broadcasts, not the current state. The list is iterated with
		// for-each, so they must not add or remove listeners inside the callback.
		listeners.add(listener);
	}

	public void removeListener(OnBatteryChangeListener listener){
		listeners.remove(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals(Intent.ACTION_BATTERY_CHANGED)){
			// Unlike the constructor, where it falls back to 50, a missing level extra falls back
			// to 0 here.
			level = intent.getIntExtra("level", 0);
			plugged = intent.getIntExtra("plugged", 0) != 0 ? true : false;
			updateViews();

			for(OnBatteryChangeListener listener : listeners){
				listener.onBatteryChanged(level, plugged);
			}
		}
	}
}
