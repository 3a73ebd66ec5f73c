package util

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Whether [activity] can no longer be used: none, finishing or destroyed. */
fun isUnavailable(activity: Activity?): Boolean = activity == null || activity.isFinishing || activity.isDestroyed

/** The binding [bind] makes of [fragment]'s view; made again when the fragment has a new view. */
fun <T : Any> viewBinding(fragment: Fragment, bind: (View) -> T) = object : ReadOnlyProperty<Any, T> {
    private var view: View? = null
    private lateinit var binding: T

    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        val current = fragment.requireView()
        if (current !== view) {
            binding = bind(current)
            view = current
        }
        return binding
    }
}
