package filter

/**
 * A filter a list screen offers. No screen offers one yet.
 */
class FilterItem
