package placeholderapi

/**
 * A placeholder shown in place of content that is not loaded yet.
 */
interface Placeholder {
    val sizeEstimation: PlaceholderSizeEstimation
}
