// Replaces the Kotlin runtime's base of suspending blocks, with two bridges between CPS and suspend code.
package h4

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

abstract class SuspendLambda(arity: Int, private val completion: Continuation<Any?>?) : Continuation<Any?> {
    abstract fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?>

    abstract fun invokeSuspend(value: Any?): Any?

    override val context: CoroutineContext
        get() = completion!!.context

    override fun resumeWith(result: Result<Any?>) {
        val caller = completion!!
        val outcome = try {
            invokeSuspend(result.getOrElse { a.Failure(it) })
        } catch (failure: Throwable) {
            caller.resumeWithException(failure)
            return
        }
        if (outcome !== COROUTINE_SUSPENDED) caller.resume(outcome)
    }
}

// Runs a suspend body for a CPS caller.
@Suppress("UNCHECKED_CAST")
fun startCps(completion: Any?, body: suspend () -> Any?): Any? =
    body.startCoroutineUninterceptedOrReturn(completion as Continuation<Any?>)

// Calls a CPS function from suspend code.
suspend fun callCps(call: (Continuation<Any?>) -> Any?): Any? = suspendCoroutineUninterceptedOrReturn { call(it.intercepted()) }
