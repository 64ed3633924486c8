package com.ncapdevi.fragnav.tabhistory

/**
 * Subclassing sealed NavigationStrategy works only from this same package and module.
 */
class CurrentTabStrategy : NavigationStrategy()
