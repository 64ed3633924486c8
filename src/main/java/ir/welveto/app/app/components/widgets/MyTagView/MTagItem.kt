package ir.welveto.app.app.components.widgets.MyTagView

data class MTagItem(val id: String, var icon: String, var name: String, var selected: Boolean, val hasChild: Boolean, val slug: String? = null, var data: Any? = null)
