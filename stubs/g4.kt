// Replaces the Kotlin runtime's suspension marker.
package g4

object a_2 {
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}
