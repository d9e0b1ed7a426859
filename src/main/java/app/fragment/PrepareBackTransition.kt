/*
 * A Runnable that keeps the FragmentManager it belongs to.
 */
package app.fragment

class PrepareBackTransition(val manager: FragmentManager) : Runnable {
    // This manager runs no transitions, so there is nothing to set up.
    override fun run() {}
}
