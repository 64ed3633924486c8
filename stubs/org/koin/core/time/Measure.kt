// Replaces koin-core 2.1.6's org.koin.core.time.MeasureKt (same JVM class, found first on the class
// path). The original was compiled against Kotlin 1.3's experimental kotlin.time.TimeMark *class*;
// on stdlib 1.7 TimeMark is an interface, so startKoin { androidLogger() } (level INFO) dies with
// IncompatibleClassChangeError. Same signatures, no kotlin.time.
@file:JvmName("MeasureKt")
package org.koin.core.time

fun measureDuration(code: () -> Unit): Double {
    val start = System.nanoTime()
    code()
    return (System.nanoTime() - start) / 1_000_000.0
}

fun measureDuration(message: String, code: () -> Unit) {
    measureDuration(code)
}

fun <T> measureDurationForResult(code: () -> T): Pair<T, Double> {
    val start = System.nanoTime()
    val result = code()
    return Pair(result, (System.nanoTime() - start) / 1_000_000.0)
}

fun <T> measureDurationForResult(message: String, code: () -> T): T = measureDurationForResult(code).first
