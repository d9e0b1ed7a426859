package app.fragment

// Prepares manager for a predictive back transition.
class r0(val manager: s0_2) : Runnable {
    // This manager runs no transitions, so there is nothing to set up.
    override fun run() {}
}
