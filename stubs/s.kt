// Replaces the coroutines library's map, dropWhile and takeWhile operators, over kotlinx-coroutines.
package s

import h4.callCps
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile

@Suppress("UNCHECKED_CAST")
class FlowOperator(mode: Int, a: Any?, b: Any?) : Flow<Any?> by when (mode) {
    12 -> (b as Flow<Any?>).map { value -> call(a, value) }
    13 -> (a as Flow<Any?>).dropWhile { value -> call(b, value) as Boolean }
    else -> (a as Flow<Any?>).takeWhile { value -> call(b, value) as Boolean }
}

private suspend fun call(block: Any?, value: Any?) = callCps { (block as (Any?, Any?) -> Any?)(value, it) }
