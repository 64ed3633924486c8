/*
 * A language's code, version, text direction and key-to-text dictionary, with factories for a
 * fallback language. generateDefaultLang starts from generateBlankObject, which sets code and
 * version to -1 and direction to RTL, then adds a small built-in dictionary.
 */
package ir.welveto.app.models.lang

import java.util.HashMap

data class JLang(
    val code: Int
    ,val version:Int
    ,val direction:Int
    ,var dic:HashMap<String, String> = hashMapOf()
){
    companion object{
        const val RTL = 1
        const val LTR = 0

        /**
         * Dictionary key whose value names the calendar; the default dictionary maps it to
         * CALENDAR_IDENTIFIER_PERSIAN.
         */
        const val CALENDAR_IDENTIFIER_KEY = "calendarIdentifier"

        const val CALENDAR_IDENTIFIER_PERSIAN = "persian"
        const val CALENDAR_IDENTIFIER_GREGORIAN = "gregorian"

        fun generateDefaultLang() :JLang{
            val lang = generateBlankObject()

            // dic is a var so the blank object's empty map can be replaced here.
            lang.dic = generateDefaultDictionary()
            return lang
        }

        fun generateBlankObject(): JLang {
            return JLang(-1,-1, RTL, hashMapOf())
        }

        /**
         * Builds a new map on each call, so edits to one language's dictionary don't reach
         * another.
         */
        private fun generateDefaultDictionary():HashMap<String,String>{
            return hashMapOf(
                "icon.info" to "\ue922" // information icon from fonts
                ,"general.noInternet" to "خطا در اتصال به اینترنت"
                ,"general.error" to "خطا"
                ,"general.serverDown" to "خطا در اتصال به سرور"
                ,"general.retry" to "تلاش مجدد"
                ,"general.cancel" to "انصراف"
                ,"general.language" to "زبان را انتخاب کنید"
                ,CALENDAR_IDENTIFIER_KEY to CALENDAR_IDENTIFIER_PERSIAN
            )
        }
    }
}
