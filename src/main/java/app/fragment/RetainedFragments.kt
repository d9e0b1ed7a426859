/*
 * An insertion-ordered set of fragments, so a duplicate add keeps one entry and removing an absent
 * fragment does nothing.
 */
package app.fragment

class RetainedFragments {
    val fragments = LinkedHashSet<Fragment>()

    fun remove(fragment: Fragment) {
        fragments.remove(fragment)
    }
}
