// Stands in for the library's value animator (kept under its shrunk names): each call is handed
// on to the platform's android.animation.ValueAnimator.
package com.b.a;

import android.animation.Animator;
import android.animation.ValueAnimator;

public class m extends a_2 {

	// Update listener, called on every frame.
	public interface b {
		void a(m animation);
	}

	private final ValueAnimator animator;

	private m(ValueAnimator animator) {
		this.animator = animator;
	}

	public static m b(float from, float to) {
		return new m(ValueAnimator.ofFloat(from, to));
	}

	public void a(final m.b listener) {
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				listener.a(m.this);
			}
		});
	}

	public void a(final a_2.a_3 listener) {
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				listener.b(m.this);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				listener.a(m.this);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				listener.c(m.this);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
	}

	// Animated fraction, 0 to 1.
	public float j() {
		return animator.getAnimatedFraction();
	}

	public void b(long duration) {
		animator.setDuration(duration);
	}

	// Start.
	public void a() {
		animator.start();
	}
}
