// Replaces the window library's layout listener.
package h3

class l_2(mode: Int, private val channel: y4.q_2) {
    fun accept(value: Any?) {
        channel.channel.trySend(value)
    }
}
