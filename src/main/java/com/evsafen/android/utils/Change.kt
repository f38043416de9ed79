package com.evsafen.android.utils

/**
 * A minimal observer: a Publisher tells every subscribed Subscriber that something changed.
 */
object Change {

    interface Subscriber {
        fun onChange()
    }

    class Publisher {
        private val subscribers = mutableListOf<Subscriber>()

        fun subscribe(subscriber: Subscriber) {
            subscribers.add(subscriber)
        }

        fun changeHappened() {
            subscribers.toList().forEach { it.onChange() }
        }
    }
}
