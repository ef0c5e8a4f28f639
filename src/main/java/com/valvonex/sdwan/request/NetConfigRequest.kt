/*
 * Builds the network configuration call, carrying only the current session id from SdwanSettings.
 */
package com.valvonex.sdwan.request

import com.valvonex.sdwan.SdwanSettings

class NetConfigRequest : XmlRpcRequest() {
    override val methodName = "ssl_net_cfg_request"
    private fun sessionIdParam()
        = xmlMember("sessionid", stringValue(SdwanSettings.sessionId))

    override fun structBody()
        = sessionIdParam()
}
