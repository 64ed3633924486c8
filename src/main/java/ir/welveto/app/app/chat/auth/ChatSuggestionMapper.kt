/*
 * Turns chat suggestions into tag items for MyTagView in list order, keeping each suggestion's id
 * and text and filling the other fields with empty strings, false or null.
 */
package ir.welveto.app.app.chat.auth

import ir.welveto.app.app.base.BaseFragment
import ir.welveto.app.app.components.widgets.MyTagView
import ir.welveto.app.models.chat.JSuggestion
import org.koin.core.KoinComponent

class ChatSuggestionMapper(fragment: BaseFragment) : KoinComponent {
    fun toTags(suggestionList: java.util.ArrayList<JSuggestion>): java.util.ArrayList<MyTagView.TagItem> {
        val suggestions = suggestionList.map { suggestion ->
            MyTagView.TagItem(suggestion.id, "", suggestion.text, false, false, "", null)
        }
        // Copied into a java.util.ArrayList because map returns a plain List and the signature
        // requires an ArrayList.
        val arrayList = java.util.ArrayList<MyTagView.TagItem>()
        suggestions.toCollection(arrayList)
        return arrayList
    }
}
