// Replaces the window library's layout listener.
package h3

class LayoutListener(mode: Int, private val channel: y4.ProducerScope) {
    fun accept(value: Any?) {
        channel.channel.trySend(value)
    }
}
