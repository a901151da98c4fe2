package com.obvizo.v2.core.common.utils

object Utils {
    /** False for a null or empty string. */
    fun isStringValid(s: String?): Boolean {
        // A string of only spaces still counts as valid.
        return !s.isNullOrEmpty()
    }

    /** False for a null or empty string. */
    fun isStringNonNull(s: String?): Boolean {
        return !s.isNullOrEmpty()
    }
}
