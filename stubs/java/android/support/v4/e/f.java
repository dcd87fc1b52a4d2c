package android.support.v4.e;

import android.util.LongSparseArray;

/**
 * Stand-in for the support library's long-keyed map under its shrunk name: a(id) gets the value
 * or null, b(id, value) puts it. Hands on to the framework's LongSparseArray.
 */
public class f<T> extends LongSparseArray<T> {
	public T a(long key) {
		return get(key);
	}

	public void b(long key, T value) {
		put(key, value);
	}
}
