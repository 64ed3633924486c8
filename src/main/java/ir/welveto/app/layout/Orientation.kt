package ir.welveto.app.layout

/**
 * این انام جهت‌گیری قرارگیری آیتم‌ها را تعیین می‌کند.
 */
enum class Orientation {
    HORIZONTAL,  // قرارگیری افقی
    VERTICAL    // قرارگیری عمودی
}
