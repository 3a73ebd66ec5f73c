package app.resources;

import android.app.Application;

/**
 * Holds the activity lifecycle callbacks that LifecycleCallbackSetter stores.
 */
public final class CallbackHolder {
	public Application.ActivityLifecycleCallbacks callback;
}
