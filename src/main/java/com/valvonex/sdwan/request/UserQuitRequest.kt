/*
 * Builds the quit call, carrying only the current session id from SdwanSettings.
 */
package com.valvonex.sdwan.request

import com.valvonex.sdwan.SdwanSettings

class UserQuitRequest : XmlRpcRequest() {
    override val methodName = "ssl_user_quit_request"
    private fun sessionIdParam()
        = xmlMember("sessionid", stringValue(SdwanSettings.sessionId))

    override fun structBody()
        = sessionIdParam()
}
