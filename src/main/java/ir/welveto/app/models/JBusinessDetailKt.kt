/*
 * Joins the city and region names into one label, with the separator only when both are non-blank.
 */
package ir.welveto.app.models

import ir.welveto.app.util.toPersianNum

fun JBusinessDetail.completeRegionString(): String =
    "${this.city?.name?.toPersianNum() ?: ""}${
        if (this.city?.name?.isNotBlank() == true && this.region?.name?.isNotBlank() == true) "، "
        else ""
    }${
        this.region?.name?.toPersianNum() ?: ""
    }"
