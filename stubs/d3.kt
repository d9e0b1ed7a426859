// Replaces the coroutines library's error for a channel closed without a cause.
package d3

class a_2(message: String) : IllegalStateException(message)
