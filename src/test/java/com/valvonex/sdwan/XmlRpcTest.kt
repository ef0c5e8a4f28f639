/*
 * Checks the XML-RPC layer. LoginRequest chooses its fields from SdwanSettings.authType, and the
 * response classes parse methodResponse bodies shaped like the gateway's, which the two helpers
 * build as one struct of string members.
 */
package com.valvonex.sdwan

import com.valvonex.sdwan.request.LoginRequest
import com.valvonex.sdwan.res.AuthResponse
import com.valvonex.sdwan.res.NetworkConfigResponse
import com.valvonex.sdwan.utils.NetworkUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmlRpcTest {
    private fun response(members: String) =
        "<?xml version=\"1.0\"?><methodResponse><params><param><value><struct>$members</struct></value></param></params></methodResponse>"

    private fun member(name: String, value: String) =
        "<member><name>$name</name><value><string>$value</string></value></member>"

    @Test
    fun loginRequestCarriesOnlyTheFieldsOfItsAuthType() {
        SdwanSettings.authType = "3"
        val password = LoginRequest("alice", "Abc12345!")
        val xml = password.toXml()
        assertTrue(xml.contains("<methodName>ssl_user_auth_request</methodName>"))
        // authtype goes out as an i4 integer, not a string.
        assertTrue(xml.contains("<name>authtype</name>\n<value><i4>3</i4></value>"))
        // The username is sent as base64, ending with the line break that Base64.DEFAULT appends.
        assertTrue(xml.contains("<base64>YWxpY2U=\n</base64>"))
        assertTrue(xml.contains("<name>password</name>"))
        // Password login needs no further step, while the ID and code logins below report
        // isAuthRequired.
        assertFalse(password.isAuthRequired())

        SdwanSettings.authType = "4"
        val id = LoginRequest(clientId = "246810")
        assertTrue(id.toXml().contains("<name>id</name>\n<value><string>246810</string></value>"))
        assertFalse(id.toXml().contains("username"))
        assertTrue(id.isAuthRequired())

        SdwanSettings.authType = "5"
        SdwanSettings.authcode = "123456"
        assertTrue(LoginRequest().toXml().contains("<name>authcode</name>"))
        assertTrue(LoginRequest().isAuthRequired())
    }

    @Test
    fun faultsAndBadBodiesAreFailures() {
        // An unknown member is skipped, and faultCode 0 makes the response a success.
        val ok = AuthResponse().apply { parseXml(response(member("faultCode", "0") + member("nextauth", "3") + member("unknown", "x") + member("pwdexpire", "1"))) }
        assertTrue(ok.isSuccess)
        assertEquals("3", ok.nextauth)
        assertEquals("1", ok.pwdexpire)

        val fault = AuthResponse().apply { parseXml(response(member("faultCode", "1") + member("faultString", "用户名或密码错误"))) }
        assertFalse(fault.isSuccess)
        // getErrorMsg returns the faultString when there is one and the given default otherwise.
        assertEquals("用户名或密码错误", fault.getErrorMsg("x"))
        assertEquals("默认", AuthResponse().apply { parseXml(response(member("faultCode", "9"))) }.getErrorMsg("默认"))

        val broken = AuthResponse().apply { parseXml("not xml") }
        // A body that does not parse gets faultCode -100 and counts as a failure.
        assertEquals("-100", broken.faultCode)
        assertFalse(broken.isSuccess)
    }

    @Test
    fun networkConfigReadsItsArraysInOrder() {
        fun array(name: String, vararg items: String) =
            "<member><name>$name</name><value><array><data>" +
                items.joinToString("") { "<value><string>$it</string></value>" } + "</data></array></value></member>"
        val res = NetworkConfigResponse().apply {
            parseXml(response(member("faultCode", "0") + array("netconfig", "33556490", "16777215", "16779274", "0") +
                array("0", "2058", "16777215", "1") + array("1", "5089472", "65535", "1")))
        }
        assertTrue(res.isSuccess)
        assertEquals("10.8.0.2", NetworkUtils.normalizeIpAddress(res.address))
        assertEquals(24, NetworkUtils.getPrefixLength(res.address, res.sub))
        assertEquals("10.8.0.1", NetworkUtils.normalizeIpAddress(res.dns))
        assertEquals(listOf("10.8.0.0", "192.168.77.0"), res.routes!!.map { NetworkUtils.normalizeIpAddress(it.address) })
        assertEquals(16, NetworkUtils.getPrefixLength(res.routes!![1].address, res.routes!![1].sub))
    }
}
