package g.h.a.e

/**
 * Sealed, so every direct subclass must sit in this package and module.
 */
sealed class e_2
