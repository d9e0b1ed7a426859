// Replaces the Kotlin runtime's continuation types.
package f4

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor

typealias c_2 = Continuation<Any?>

object d_2 {
    val h = ContinuationInterceptor
}
