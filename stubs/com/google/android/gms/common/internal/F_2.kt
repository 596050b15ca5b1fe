// Stand-in for two small Play services internals that no registry we reach serves: a null check
// and a string builder of three parts.
package com.google.android.gms.common.internal

object F_2 {
    fun <T> h(value: T?): T = value ?: throw NullPointerException("null reference")
}

object s_2 {
    fun l(a: String?, b: String?, c: String?): StringBuilder = StringBuilder(a).append(b).append(c)
}
