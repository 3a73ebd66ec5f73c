package app.resources;

import android.app.Application;

public final class LifecycleCallbackSetter {
	public static void setLifecycleCallbacks(CallbackHolder holder, Application.ActivityLifecycleCallbacks callbacks) {
		// Replaces any callback the holder already had.
		holder.callback = callbacks;
	}
}
