// Replaces the Kotlin runtime's Unit holder.
package c4

object g_2 {
    val a = Unit
}
