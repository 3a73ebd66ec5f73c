package testing

import android.content.ComponentName
import android.content.Intent
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.media.MediaBrowserServiceCompat
import media.PodcastService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Before the main screen is launched in Robolectric: its media browser gets the real PodcastService's
 * binder (Robolectric binds no service by itself), and its view models get this test's App
 * (androidx keeps the first Application it saw in a static, and Robolectric makes one per test).
 */
fun prepareMainScreen() {
    ReflectionHelpers.setStaticField(AndroidViewModelFactory::class.java, "sInstance", null)
    val app = RuntimeEnvironment.getApplication()
    val binder = Robolectric.setupService(PodcastService::class.java).onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PodcastService::class.java), binder)
}
