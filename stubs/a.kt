// Replaces the Kotlin runtime's boxed failure of a result.
package a

class a_2(val exception: Throwable) {
    companion object {
        fun throwOnFailure(value: Any?) {
            if (value is a_2) throw value.exception
        }
    }
}
