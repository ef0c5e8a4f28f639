/*
 * Collects ACL entries from members named 0, 1, 2… in order, each holding one string that becomes
 * an AclBean. aclList stays null when no entries arrive, and any other name, including an index
 * out of order, goes to BaseResponse's reflective lookup.
 */
package com.valvonex.sdwan.res

import org.xmlpull.v1.XmlPullParser

class ZtnaAclResponse : BaseResponse() {
    var aclList: ArrayList<AclBean>? = null
        private set

    private var parseIndex = 0

    override fun readField(parser: XmlPullParser, name: String): Int {
        val tag: Int
        if (name == parseIndex.toString()) {
            //next acl item
            parseIndex++
            //<string>
            parser.nextTag()
            //text
            parser.next()
            val text = parser.text
            val acl = AclBean(text)
            if (aclList == null) {
                aclList = ArrayList<AclBean>()
            }
            aclList?.add(acl)
            tag = parser.nextTag()
        } else {
            tag = super.readField(parser, name)
        }
        return tag
    }

    override fun toString(): String {
        return "ZtnaAclResponse(aclList=$aclList)"
    }


}
