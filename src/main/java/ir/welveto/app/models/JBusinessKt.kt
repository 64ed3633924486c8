/*
 * Adds JBusiness helpers: a joined city and region label, and a check against the application's
 * selected business.
 */
package ir.welveto.app.models

import android.content.Context
import ir.welveto.app.MyApplication
import ir.welveto.app.util.toPersianNum

fun JBusiness.completeRegionString(): String =
    "${this.city?.name?.toPersianNum() ?: ""}${
        if (this.city?.name?.isNotBlank() == true && this.region?.name?.isNotBlank() == true) "، "
        else ""
    }${
        this.region?.name?.toPersianNum() ?: ""
    }"

/**
 * Returns false when the application context is not MyApplication or the selected business id
 * differs.
 */
fun JBusiness.isSelectedUserBusiness(context: Context) =
    (context.applicationContext as? MyApplication)?.run {
        this.getDictionary().selectedBusiness?.id == this@isSelectedUserBusiness.id
    } ?: false
