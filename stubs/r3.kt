// Stand-in for the Flutter engine's binary messenger, with its text codec and message handler types.
package r3

import app.fragment.FragmentStore
import app.fragment.TaskQueue
import java.nio.ByteBuffer

typealias BinaryReply = (ByteBuffer?) -> Unit
typealias BinaryHandler = (ByteBuffer?, BinaryReply) -> Unit

class BinaryMessenger {
    private val handlers = HashMap<String, BinaryHandler>()

    @Synchronized
    fun setMessageHandler(name: String, handler: BinaryHandler?) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler
    }

    // The stand-in runs every handler on the sender's thread, whatever the queue.
    fun setMessageHandler(name: String, handler: BinaryHandler?, queue: TaskQueue) = setMessageHandler(name, handler)

    /**
     * A message goes to a handler registered on this same messenger, and a missing handler gives a
     * null reply at once; the engine's messenger sends messages to the Dart side instead.
     */
    fun send(name: String, bytes: ByteBuffer?, reply: BinaryReply?) {
        val handler = synchronized(this) { handlers[name] }
        if (handler == null) reply?.invoke(null) else handler(bytes) { answer -> reply?.invoke(answer) }
    }
}

class StringCodec {
    fun encodeMessage(message: Any?): ByteBuffer? = message?.let { ByteBuffer.wrap(it.toString().toByteArray(Charsets.UTF_8)) }

    fun decodeMessage(bytes: ByteBuffer?): String? = bytes?.let { Charsets.UTF_8.decode(it).toString() }
}

fun interface MessageHandler {
    fun onMessage(message: Any?, reply: Reply)
}

fun interface Reply {
    fun reply(answer: Any?)
}

class IncomingReplyHandler(mode: Int, private val channel: FragmentStore, private val reply: Reply) : BinaryReply {
    override fun invoke(answer: ByteBuffer?) = reply.reply((channel.backStack as StringCodec).decodeMessage(answer))
}
