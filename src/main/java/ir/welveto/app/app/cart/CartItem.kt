package ir.welveto.app.app.cart

// The cart line that CartSharedPref stores is the JCart model.
typealias CartItem = JCart

val CartItem.post get() = jPost
