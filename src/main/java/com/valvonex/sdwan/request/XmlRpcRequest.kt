/*
 * Base for the XML-RPC calls. Subclasses supply a method name and a string of struct members, and
 * toXml wraps them in one methodCall with a single struct parameter. The helpers build members and
 * typed values as plain strings.
 */
package com.valvonex.sdwan.request

import android.util.Base64

abstract class XmlRpcRequest {

    protected abstract val methodName: String
    protected abstract fun structBody(): String

    /**
     * webRequest 是否需要认证才能访问
     */
    open fun isAuthRequired(): Boolean = true

    /**
     * The members from structBody are placed verbatim inside the struct, so each helper result
     * must already be escaped and well formed.
     */
    fun toXml(): String {
        return """<?xml version="1.0" encoding="UTF-8"?>
<methodCall>
<methodName>${methodName}</methodName>
<params>
<param>
<value>
<struct>
${structBody()}</struct>
</value>
</param>
</params>
</methodCall>"""
    }

    // -------------------- 工具函数 --------------------

    protected fun xmlMember(name: String, valueTag: String): String =
        "<member>\n<name>$name</name>\n<value>$valueTag</value>\n</member>\n"

    /**
     * A null argument is rendered as the literal text null inside the tag.
     */
    protected fun i4Value(integer: Int?): String {
        return "<i4>$integer</i4>"
    }

    protected fun i8Value(value: Long?): String {
        return "<i8>$value</i8>"
    }

    /**
     * The ampersand is escaped first so that the entities added by the later replacements are not
     * escaped twice. A null value becomes the text null.
     */
    protected fun stringValue(value: String?): String =
        "<string>${value?.replace("&", "&amp;")?.replace("<", "&lt;")?.replace(">", "&gt;")}</string>"

    /**
     * Base64.DEFAULT wraps lines every 76 characters and appends a trailing newline, so the tag
     * content can span lines.
     */
    protected fun base64Value(value: String): String =
        "<base64>${String(Base64.encode(value.toByteArray(Charsets.UTF_8), Base64.DEFAULT), Charsets.UTF_8)}</base64>"
}
