package app.signal

import app.marker.FlowSlot
import app.marker.Markers
import app.marker.SharedFlowBase

internal class StateFlowImpl<T>(
    initialState: T
) : SharedFlowBase(), MutableStateFlow<T> {
    /**
     * Holds Markers.NULL in place of a null value, so a real null is never stored here.
     */
    @Volatile
    private var _state: Any? = initialState
    private var sequence = 0 // serializes updates, value update is in process when sequence is odd

    override fun setValue(value: T) {
        // A null expected state means "no expectation", so this path always overwrites.
        updateState(null, value ?: Markers.NULL)
    }

    /**
     * An odd sequence means one caller is walking the slots. Later callers only store the state
     * and bump the sequence, and that walker picks up the change.
     */
    private fun updateState(expectedState: Any?, newState: Any): Boolean {
        var curSequence: Int
        var curSlots: Array<FlowSlot?>? = slots // benign race, we will not use it
        synchronized(this) {
            val oldState = _state
            if (expectedState != null && oldState != expectedState) return false
            if (oldState == newState) return true // Don't do anything if value is not changing
            _state = newState
            curSequence = sequence
            if ((curSequence and 1) == 0) { // even sequence means quiescent state flow (no ongoing update)
                curSequence++ // make it odd
                sequence = curSequence
            } else {
                // update is already in process, notify it, and return
                sequence = curSequence + 2 // change sequence to notify, keep it odd
                return true // updated
            }
            curSlots = slots // read current reference to collectors under lock
        }
        while (true) {
            // walk the current collector slots
            curSlots?.forEach { }
            // check if the value was updated again while we were updating the old one
            synchronized(this) {
                // An unchanged sequence means no update came in during this walk, so the loop can
                // finish.
                if (sequence == curSequence) { // nothing changed, we are done
                    // Makes the sequence even again, e.g. 3 becomes 4, so the next update starts
                    // its own walk.
                    sequence = curSequence + 1 // make sequence even again
                    return true // done, updated
                }
                // reread everything for the next loop under the lock
                curSequence = sequence
                curSlots = slots
            }
        }
    }
}
