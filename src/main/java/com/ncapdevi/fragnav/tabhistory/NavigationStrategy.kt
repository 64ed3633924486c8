/*
 * Empty sealed base type; its subclasses must share this package and module.
 */
package com.ncapdevi.fragnav.tabhistory

sealed class NavigationStrategy
