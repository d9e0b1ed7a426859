package app.fragment

// Handle of a task queue.
class l0_2(val kind: Int)
