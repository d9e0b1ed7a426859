// Replaces the Kotlin runtime's boxed failure of a result.
package a

class Failure(val exception: Throwable) {
    companion object {
        fun throwOnFailure(value: Any?) {
            if (value is Failure) throw value.exception
        }
    }
}
