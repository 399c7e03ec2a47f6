// Stands in for the base animator class of the animation library the pie menu uses (kept under
// its shrunk names). Only what PieMenu calls is here; m hands the work to the platform.
package com.b.a;

public abstract class a_2 {

	// Animator listener: a = end, b = start, c = cancel.
	public interface a_3 {
		void a(a_2 animation);

		void b(a_2 animation);

		void c(a_2 animation);
	}
}
