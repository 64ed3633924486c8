// Stand-in for com.ncapdevi.fragnav.FragNavPopController (FragNav 3.x, not served by any registry here).
package com.ncapdevi.fragnav

interface FragNavPopController {
    @Throws(UnsupportedOperationException::class)
    fun tryPopFragments(popDepth: Int, transactionOptions: FragNavTransactionOptions?): Int
}
