package ir.welveto.app.api.business

internal val CreateBusinessNeverRetry: (Int) -> Boolean = { false }
