package ir.welveto.app.socket

import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import ir.welveto.app.models.JResponse

// Type token used by GSON to parse a response whose result is still raw JSON
class JResponseTypeToken : TypeToken<JResponse<JsonElement>?>()
