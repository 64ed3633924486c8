/*
 * Groups two JService lists, parents and services, which both start empty.
 */
package ir.welveto.app.models.view

import ir.welveto.app.models.JService

import java.util.ArrayList

data class ServiceContainer(
    var parentList: ArrayList<JService> = arrayListOf(),
    var serviceList: ArrayList<JService> = arrayListOf()
)
