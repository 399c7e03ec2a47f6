// Stands in for the library's listener adapter: every callback of a_2.a_3 does nothing, so a
// caller overrides only the one it needs.
package com.b.a;

public abstract class b implements a_2.a_3 {

	@Override
	public void a(a_2 animation) {
	}

	@Override
	public void b(a_2 animation) {
	}

	@Override
	public void c(a_2 animation) {
	}
}
