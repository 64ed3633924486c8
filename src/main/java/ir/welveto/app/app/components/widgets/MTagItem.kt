/*
 * Short alias letting callers name tag items without the outer class.
 */
package ir.welveto.app.app.components.widgets

typealias MTagItem = MyTagView.TagItem
