/*
 * Parses an XML-RPC style response body into public fields by name. parseXml calls
 * parseResponseBody, which steps to the params or fault element, and parseMembers then walks the
 * document, calling parseMember for each member. parseMember reads the member name and hands the
 * parser, positioned at its value, to readField, which subclasses override for nested values. Each
 * of these returns the next event type, so the loop resumes from there. Any exception that escapes
 * marks the response as a local parse failure.
 */
package com.valvonex.sdwan.res

import android.text.TextUtils
import android.util.Xml
import org.xmlpull.v1.XmlPullParser

open class BaseResponse {
    @JvmField var sessionid: String? = null
    @JvmField var faultCode: String? = "0"
    @JvmField var faultString: String? = null

    fun getErrorMsg(default:String = "服务器异常") : String? {
        return if (!TextUtils.isEmpty(faultString)) faultString else default
    }

    val isSuccess:Boolean get() {
        // A response with no faultCode member keeps the default "0" and counts as a success.
        return faultCode == null || faultCode == "0"
    }

    fun parseXml(body:String?) {
        body?.let {
            runCatching {
                val xmlParser = Xml.newPullParser()
                xmlParser.setInput(it.byteInputStream(), "UTF-8")
                parseResponseBody(xmlParser)
            }.onFailure {
                // Overwrites any fault already parsed, so callers see -100 for a malformed body.
                faultCode = "-100"
                faultString = "服务器返回数据异常"
            }
        }
    }

    private fun parseMember(parser:XmlPullParser):Int {
        return try {
            //<member> <name> faultCode </name> <value> <string>999</string> </value> </member>
            //<member>
            parser.nextTag()
            //<name>
            parser.next()
            //faultCode
            val memberName = parser.text
            parser.next()
            //</name>
            parser.nextTag()
            //<value>

            readField(parser, memberName)
        } catch (e:Throwable) {
            // Unknown names and fields that are not Strings throw inside readField; skipping one
            // event lets parseMembers go on with the remaining members.
            parser.next()
        }
    }

    private fun parseMembers(parser:XmlPullParser) {
        var tag = parser.nextTag()
        while (tag != XmlPullParser.END_DOCUMENT) {
            when(tag) {
                XmlPullParser.START_TAG -> {
                    if (parser.name == "member") {
                        tag = parseMember(parser)
                        continue
                    }
                    tag = parser.nextTag()
                }
                else -> tag = parser.next()
            }
        }
    }

    private fun parseResponseBody(parser:XmlPullParser) {
        parser.nextTag()
        //<params> OR <fault>
        parser.nextTag()
        when(parser.name) {
            "params" -> {
                //<member>
                parseMembers(parser)
            }
            "fault" -> {
                //<value>
                parseMembers(parser)
            }
        }
    }

    protected open fun readField(parser: XmlPullParser, name:String): Int {
        //<string>
        parser.nextTag()
        //text
        parser.next()
        val text = parser.text
        // Stores the value in the public field named by the member
        val field = javaClass.getField(name)
        field.set(this, text)
        //skip </string>
        parser.next()
        //skip </value>
        return parser.nextTag()

    }

    override fun toString(): String {
        return "BaseResponse(sessionid=$sessionid, faultCode=$faultCode, faultString=$faultString)"
    }

}
