package json

/**
 * Turns one JSON value, given as text, into a T.
 */
interface Parser<T> {
  fun parse(json: String): T
}
