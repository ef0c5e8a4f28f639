/*
 * Extends the generic member parsing to network settings whose properties are not public fields,
 * so BaseResponse's reflection cannot set them. readField handles the netconfig member and the
 * numbered route members itself and leaves all other names to the base class. readText reads one
 * value and moves past its closing tags, so the values are taken by position.
 */
package com.valvonex.sdwan.res

import org.xmlpull.v1.XmlPullParser

class NetworkConfigResponse :BaseResponse() {
    var address:String? = null
        private set
    var sub:String? = null
        private set
    var dns:String? = null
        private set
    private var wins:String? = null

    var routes:ArrayList<RouteBean>? = null
        private set

    /**
     * Holds the name expected for the next route, so items must arrive in order. With names 0 then
     * 1, parseIndex ends at 2 and two routes are stored, while a 1 that comes before a 0 falls
     * through to the base class and is skipped.
     */
    private var parseIndex:Int = 0

    private fun readText(parser: XmlPullParser):String? {
        parser.nextTag()
        //<string>
        parser.nextTag()
        //text
        parser.next()
        val text = parser.text
        //skip </string>
        parser.next()
        //skip </value>
        parser.nextTag()

        return text
    }

    override fun readField(parser: XmlPullParser, name:String): Int {
        var tag = 0
        when(name) {
            "netconfig" -> {
                //<struct>
                parser.nextTag()
                //<member>
                parser.nextTag()
                address = readText(parser)
                sub = readText(parser)
                dns = readText(parser)
                wins = readText(parser)
                tag = parser.nextTag()
            }

            parseIndex.toString() -> {
                //next route item
                parseIndex++
                //<struct>
                parser.nextTag()
                //<member>
                parser.nextTag()
                val addr = readText(parser)
                val sub = readText(parser)
                val count = readText(parser)
                val route = RouteBean(addr, sub, count)
                if (routes == null) {
                    routes = ArrayList<RouteBean>()
                }
                routes?.add(route)
                tag = parser.nextTag()
            }
            else -> tag = super.readField(parser, name)
        }
        return tag
    }

    override fun toString(): String {
        return "NetworkConfigResponse(address=$address, sub=$sub, dns=$dns, wins=$wins, routes=$routes, parseIndex=$parseIndex)"
    }


}
