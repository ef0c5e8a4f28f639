/*
 * Holds one route; all three fields take part in equality and hashing. A null field hashes as 0
 * through Kotlin's nullable hashCode, so equal beans match in sets and maps.
 */
package com.valvonex.sdwan.res

import java.io.Serializable

class RouteBean(val address:String?, val sub:String?, private val count:String?): Serializable {

    override fun equals(other: Any?): Boolean {
        return this === other || (other is RouteBean && address == other.address && sub == other.sub && count == other.count)
    }

    override fun hashCode(): Int {
        var result = address.hashCode()
        result = 31 * result + sub.hashCode()
        result = 31 * result + count.hashCode()
        return result
    }

    override fun toString(): String {
        return "RouteBean(address=$address, sub=$sub, count=$count)"
    }

}
