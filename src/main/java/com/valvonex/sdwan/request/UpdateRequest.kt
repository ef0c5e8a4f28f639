/*
 * Builds the update call, carrying only the current session id from SdwanSettings.
 */
package com.valvonex.sdwan.request

import com.valvonex.sdwan.SdwanSettings

class UpdateRequest : XmlRpcRequest() {
    override val methodName = "ssl_update_request"
    private fun sessionIdParam()
        = xmlMember("sessionid", stringValue(SdwanSettings.sessionId))

    override fun structBody()
        = sessionIdParam()
}
