package app.fragment

// The retained fragments.
class v0 {
    val fragments = LinkedHashSet<x>()

    fun f(fragment: x) {
        fragments.remove(fragment)
    }
}
