package policy.callback

/**
 * A single action with no arguments and no result.
 */
interface Callback {
    fun call()

}
