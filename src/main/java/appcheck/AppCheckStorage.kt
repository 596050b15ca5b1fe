/*
 * Pairs token storage, backed by a supplier of shared preferences, with a token value type and a
 * task holding the latest loaded token.
 */
package appcheck

import android.content.SharedPreferences
import java.util.function.Supplier

class AppCheckStorage(val preferences: Supplier<SharedPreferences>) {
    object AppCheckConstants {
        const val tag = "AppCheckStorage"
    }
}

/**
 * The type is an integer: fromFirstType gives 1 and fromSecondType gives 2.
 */
data class AppCheckToken(val token: String, val type: Int) {
    companion object {
        fun fromFirstType(value: String) = AppCheckToken(value, 1)

        fun fromSecondType(value: String) = AppCheckToken(value, 2)
    }
}

class AppCheckTokenTask(val storage: AppCheckStorage) {
    /**
     * Volatile, so a token set on one thread is seen by readers on other threads.
     */
    @Volatile
    var token: AppCheckToken? = null
}
