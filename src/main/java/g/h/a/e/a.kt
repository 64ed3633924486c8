package g.h.a.e

/**
 * Base class for [d] implementations that pop through a controller.
 *
 * @property fragNavPopController controller that performs the pops
 */
abstract class a(val fragNavPopController: com.ncapdevi.fragnav.FragNavPopController) : d
