package bootstrap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Runs a store's startup work on [mainContext] only after a hop through [ioContext], so that the
 * caller (a store being built) returns first and the view's bindings see what the block publishes.
 */
object BootstrapLauncher {
    fun launch(scope: CoroutineScope, mainContext: CoroutineContext, ioContext: CoroutineContext, block: () -> Unit): Job =
        scope.launch(ioContext) { withContext(mainContext) { block() } }
}
