/*
 * Builds the access list call, carrying only the current session id from SdwanSettings.
 */
package com.valvonex.sdwan.request

import com.valvonex.sdwan.SdwanSettings

class ZtnaAclRequest : XmlRpcRequest() {
    override val methodName = "ssl_ztna_acl_request"
    private fun sessionIdParam()
        = xmlMember("sessionid", stringValue(SdwanSettings.sessionId))

    override fun structBody()
        = sessionIdParam()
}
