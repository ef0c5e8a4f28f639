/*
 * Builds the XML-RPC cipher change call from the stored session id and a fresh random 64-bit
 * value.
 */
package com.valvonex.sdwan.request

import com.valvonex.sdwan.SdwanSettings
import java.security.SecureRandom
import java.util.Date

class ChangeCipherRequest : XmlRpcRequest() {
    override val methodName = "ssl_change_cipher_request"
    private fun sessionIdParam()
        = xmlMember("sessionid", stringValue(SdwanSettings.sessionId))

    /**
     * The product of a random long and the current millisecond time wraps silently when it
     * overflows Long.
     */
    private fun peerCParam()
        = xmlMember("peer_c", i8Value((SecureRandom().nextLong() * Date().time)))

    override fun structBody() = sessionIdParam() + peerCParam()
}
