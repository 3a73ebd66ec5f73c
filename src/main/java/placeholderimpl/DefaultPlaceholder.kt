/*
 * A Placeholder that carries a PlaceholderDelegate and a given size estimation.
 */
package placeholderimpl

import placeholderapi.Placeholder
import placeholderapi.PlaceholderSizeEstimation

class DefaultPlaceholder(
    val delegate: PlaceholderDelegate,
    override val sizeEstimation: PlaceholderSizeEstimation
) : Placeholder
