package app.util

/**
 * Helper to create a new thread executing the provided [block].
 *
 * @param start If true, the thread will be started immediately.
 * @param daemon Whether the thread should be a daemon thread.
 * @param loader Optional context class loader to set.
 * @param name Optional name for the thread.
 * @param priority Thread priority (-1 means inherit/default).
 * @param block The code the thread runs.
 */
fun startThread(
  start: Boolean = true,
  daemon: Boolean = false,
  loader: ClassLoader? = null,
  name: String? = null,
  priority: Int = -1,
  block: () -> Unit
): Thread {
  // We instantiate an anonymous subclass of Thread to override the run() method.
  val thread = object : Thread() {
    // Runs block once. Anything it throws ends the thread.
    override fun run() {
      block()
    }
  }

  // Apply optional configurations
  if (daemon) thread.isDaemon = true
  // Only positive values are applied, so -1 or 0 keeps the inherited priority. Values above
  // Thread.MAX_PRIORITY make the setter throw.
  if (priority > 0) thread.priority = priority
  if (name != null) thread.name = name
  loader?.let { thread.contextClassLoader = it }

  // Conditional start based on parameter
  if (start) thread.start()

  // With start false, the caller must call start() on the returned thread.
  return thread
}
