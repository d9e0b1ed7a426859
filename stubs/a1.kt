// Replaces the data store's flow of values out of states.
package a1

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DataFlow(mode: Int, upstream: Flow<Any?>) : Flow<Any?> by upstream.map({ state ->
    if (state is u0.ReadException) throw state.readException
    (state as u0.Data).value
})
