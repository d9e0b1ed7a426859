/*
 * A fragment with a random UUID who, added and retainInstance flags, and a child FragmentManager
 * of its own.
 */
package app.fragment

import java.util.UUID

open class Fragment {
    val who: String = UUID.randomUUID().toString()
    var added = false
    var retainInstance = false
    val childFragmentManager = FragmentManager()
}
