/*
 * A selectable language's numeric code, display name and slug, with known code constants.
 */
package ir.welveto.app.models.lang

data class JLanguage(
    val code:Int
    ,val name:String
    ,val slug:String
){
    companion object{
        const val CODE_PERSIAN = 0
        const val CODE_ENGLISH = 2
        const val CODE_SPANISH = 3
    }
}
