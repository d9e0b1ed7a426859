/*
 * Wraps one fragment; as a plain class it compares by identity, so two wrappers of one fragment
 * are different keys.
 */
package app.fragment

class FragmentStateManager(val fragment: Fragment)
