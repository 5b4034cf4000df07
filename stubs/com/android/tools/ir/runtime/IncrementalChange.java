// Stand-in for Android Studio's Instant Run runtime, which no registry serves: only the member that
// MainActivity and InsideActivity call. Nothing sets their $change, so they take their normal path.
package com.android.tools.ir.runtime;

public interface IncrementalChange {
    Object _access$dispatch(String method, Object... args);
}
