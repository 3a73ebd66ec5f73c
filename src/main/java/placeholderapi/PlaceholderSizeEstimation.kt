package placeholderapi

/**
 * Estimates the size that a placeholder takes before its content is known.
 */
interface PlaceholderSizeEstimation
