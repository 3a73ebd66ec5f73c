package app.placeholder

import placeholderapi.Placeholder
import placeholderapi.PlaceholderSizeEstimation
import placeholderimpl.DefaultPlaceholder
import placeholderimpl.DefaultPlaceholderSizeEstimation
import placeholderimpl.PlaceholderDelegate

/**
 * Factory for placeholders and their size estimations.
 */
object PlaceholderFactory {

    /**
     * Creates a placeholder that uses the given size estimation.
     */
    fun createPlaceholder(placeholderSizeEstimation: PlaceholderSizeEstimation): Placeholder =
        DefaultPlaceholder(PlaceholderDelegate(), placeholderSizeEstimation)

    /**
     * Creates the default size estimation for placeholders.
     */
    fun createSizeEstimation(): PlaceholderSizeEstimation = DefaultPlaceholderSizeEstimation()
}
