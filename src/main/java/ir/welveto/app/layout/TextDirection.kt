package ir.welveto.app.layout

/**
 * این انام نشان می‌دهد که متن باید از چپ به راست (LTR) یا راست به چپ (RTL) نمایش داده شود.
 */
enum class TextDirection {
    /**
     * PersianCalendar.getLayoutDirection returns one of these values.
     */
    RTL,
    LTR
}
