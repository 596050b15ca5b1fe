package callback

import subscription.SubscriptionHolder

/** What the caller hands in to be told of a subscription. */
interface SubscriptionCallback

/**
 * Pairs a callback with its holder; kind 27 registers it there.
 */
class SubscriptionTask(val callback: SubscriptionCallback, val holder: SubscriptionHolder)
