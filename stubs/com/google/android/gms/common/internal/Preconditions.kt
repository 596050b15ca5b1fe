// Stand-in for Play services' null check, which no registry we reach serves.
package com.google.android.gms.common.internal

object Preconditions {
    fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException("null reference")
}
