/*
 * Wraps the outcome of a network call in one of three states: Success holding a JResponse, Loading
 * with no data, or Error with an optional code, message and tag. Success and Error compare by
 * their fields, so two separately built results with the same contents are equal. Loading keeps
 * identity equality, so two Loading instances are never equal.
 */
package ir.welveto.app.helpers.resource

import ir.welveto.app.models.JResponse

sealed class ApiResult<out T> {
    class Success<T>(val response: JResponse<out T>) : ApiResult<T>() {
        override fun equals(other: Any?): Boolean {
            return when {
                (this === other) -> {
                    true
                }
                // The star projection is needed because type arguments are erased at runtime, so a
                // Success<String> and a Success<Int> wrapping equal responses compare equal.
                other is Success<*> -> {
                    response == other.response
                }
                else -> {
                    false
                }
            }
        }

        override fun hashCode(): Int {
            return response.hashCode()
        }

        override fun toString(): String {
            return "Success(response=$response)"
        }
    }

    class Loading<T> : ApiResult<T>()

    /**
     * The code is private, so observers can read only message and tag, yet it still counts in
     * equals, hashCode and toString.
     */
    class Error<T>(private val code: Int? = null, val message: String? = null, val tag: String? = null) :
        ApiResult<T>() {
        override fun equals(other: Any?): Boolean {
            return when {
                (this === other) -> {
                    true
                }
                other is Error<*> -> {
                    (this.code == other.code && this.message == other.message && this.tag == other.tag)
                }
                else -> {
                    false
                }
            }

        }

        override fun hashCode(): Int {
            // Kotlin's hashCode on a nullable value gives 0 for null, so an Error with all three
            // fields null hashes to 0.
            var result = code.hashCode()
            result = 31 * result + message.hashCode()
            result = 31 * result + tag.hashCode()
            return result
        }

        override fun toString(): String {
            return "Error(code=$code, msg=$message, tag=$tag)"
        }

    }
}
