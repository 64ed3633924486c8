package g.h.a.e

/**
 * Subclassing sealed e_2 works only from this same package and module.
 */
class c : e_2()
