package app.resources;

import android.app.Application;

public final class LifecycleCallbackSetter {
	public static void setLifecycleCallbacks(CallbackHolder cb, Application.ActivityLifecycleCallbacks c) {
		// Replaces any callback the holder already had. A null c stores null, and a null cb throws
		// NullPointerException.
		cb.callback = c;
	}
}
