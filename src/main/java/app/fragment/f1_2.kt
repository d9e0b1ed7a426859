package app.fragment

object f1_2 {
    @JvmStatic
    fun h(prefix: String, value: Any?): StringBuilder = StringBuilder(prefix).append(value)
}
