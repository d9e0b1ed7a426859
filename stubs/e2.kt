// Replaces the coroutines library's atomic counter holder.
package e2

import java.util.concurrent.atomic.AtomicInteger

class i_2(mode: Int) {
    val i = AtomicInteger()
}
