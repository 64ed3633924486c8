package ir.welveto.app.app.postanalytic

import g.b.b.a.e.c

class WholeNumberAxisFormatter : c() {
    override fun d(value: Float): String {
        // Truncates toward zero, so 2.7 shows as "2".
        return value.toInt().toString()
    }

}
