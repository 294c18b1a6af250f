package app.cellular

import app.codes.AttributeCodes
import app.codes.NovaValue
import app.menu.message.Message

/**
 * The question a profile download asks the user (a status reply's MESSAGE_ATTR_8): its text and
 * the profile it is about. status holds the answer, "y" or "n", once the user has given it.
 */
class EsimProfileDialog(response: Message) {
    private val info: Message = response.getMessageOrDefault(NovaValue.MESSAGE_ATTR_8, Message())
    val prompt: String = info.getStringOrDefault(NovaValue.STRING_ATTR_4, "")
    val profileName: String = info.getStringOrDefault(AttributeCodes.ValueCodes.NAME, "")
    val profileUid: String = info.getStringOrDefault(AttributeCodes.ValueCodes.ICCID, "")
    val profileSpn: String = info.getStringOrDefault(AttributeCodes.ValueCodes.SPN, "")
    val description: String = info.getStringOrDefault(NovaValue.STD_DESCR, "")
    @Volatile
    var status: String? = null
}
