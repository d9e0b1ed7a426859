// Replaces the Kotlin collections helpers.
package d4

object e_2 {
    fun f0(list: Iterable<*>): List<Any?> = list.toList()
}
