package write

import channel.WriteChannel

class FirestoreException(message: String) : Exception(message)

/** What is sent through a [WriteChannel]. */
class WriteTarget

/**
 * Kinds without a case of their own, such as 29, send their target through this channel.
 */
class WriteTaskHolder(channel: WriteChannel) {
    val channelHolder = ChannelHolder(channel)

    class ChannelHolder(val channel: WriteChannel)
}
