// Replaces the Kotlin runtime's two-argument suspending block.
package n4

fun interface p_2 {
    fun e(value: Any?, completion: Any?): Any?
}
