package com.ncapdevi.fragnav.tabhistory

/**
 * Base class for [FragNavTabHistoryController] implementations that pop through a controller.
 *
 * @property fragNavPopController controller that performs the pops
 */
abstract class BaseFragNavTabHistoryController(val fragNavPopController: com.ncapdevi.fragnav.FragNavPopController) : FragNavTabHistoryController
