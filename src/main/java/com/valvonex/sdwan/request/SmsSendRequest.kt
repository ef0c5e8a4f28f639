/*
 * Builds the SMS send call, carrying only the current session id from SdwanSettings.
 */
package com.valvonex.sdwan.request

import com.valvonex.sdwan.SdwanSettings

class SmsSendRequest : XmlRpcRequest() {
    override val methodName = "ssl_sms_send_request"
    private fun sessionIdParam()
        = xmlMember("sessionid", stringValue(SdwanSettings.sessionId))

    override fun structBody() = sessionIdParam()
}
