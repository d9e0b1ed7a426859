/*
 * Turns each incoming buffer into text with the StringCodec kept in the channel's backStack, hands
 * it to the handler, and encodes the handler's answer for the reply.
 */
package app.fragment

import java.nio.ByteBuffer

class IncomingMessageHandler(mode: Int, private val channel: FragmentStore, private val handler: r3.MessageHandler) : r3.BinaryHandler {
    override fun invoke(message: ByteBuffer?, reply: r3.BinaryReply) {
        val codec = channel.backStack as r3.StringCodec
        handler.onMessage(codec.decodeMessage(message)) { answer -> reply(codec.encodeMessage(answer)) }
    }
}
