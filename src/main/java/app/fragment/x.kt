package app.fragment

import java.util.UUID

// A fragment: l its who, r added, I retained, B its child manager.
open class x {
    val l: String = UUID.randomUUID().toString()
    var r = false
    var I = false
    val B = s0_2()
}
