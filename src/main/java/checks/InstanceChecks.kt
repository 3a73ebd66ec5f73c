package checks

import java.lang.ref.WeakReference
import logging.Logger

/** Warns when an object is made while another of its class is still alive (a leaked screen). */
object InstanceChecks {
    private val instances = mutableListOf<WeakReference<Any>>()

    @Synchronized
    fun check(instance: Any) {
        instances.removeAll { it.get() == null }
        val alive = instances.count { it.get()?.javaClass == instance.javaClass }
        if (alive > 0) Logger.log("%s: %s other instances still alive", instance.javaClass.simpleName, alive)
        instances += WeakReference(instance)
    }
}
