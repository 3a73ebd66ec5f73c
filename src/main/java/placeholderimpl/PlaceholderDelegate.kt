package placeholderimpl

/**
 * The part of a placeholder that does its work; DefaultPlaceholder hands on to it.
 */
class PlaceholderDelegate
