/*
 * Keeps access entries in a copy-on-write list and folds each new entry into a matching one
 * instead of adding a duplicate. addOrMerge compares domain entries (addrType 2) by domain name
 * and other entries by host, in both cases also by mask and protocol, and then unions the ports.
 * The nested bean formats an entry's address, ports and protocol as text.
 */
package com.valvonex.sdwan.acl

import com.valvonex.sdwan.utils.NetworkUtils
import java.util.concurrent.CopyOnWriteArrayList

public class ZtnaAccessManager(
    var list: CopyOnWriteArrayList<ZtnaAccessBean>
) {
    data class ZtnaAccessBean(
        var domainName: String = "",
        var host: String,
        var resolveIp: MutableSet<String> = HashSet(),
        var mask: String,
        var port: Array<String>,
        var protocal: String,
        val addrType: String
    ) {
        fun getAddress(): String {
            return if (addrType.toInt() == 2) {
                domainName
            } else {
                val prefix = if (mask.contains(".")) {
                    NetworkUtils.getPrefixLength(host, mask)
                } else mask.toInt()
                "$host/$prefix"
            }
        }

        /**
         * Works like getAddress, but a domain entry is followed by each resolved IP as a /32 on
         * its own line, in the set's iteration order.
         */
        fun getAddressLines(): String {
            return if (addrType.toInt() == 2) {
                var ips = domainName
                for (ip in resolveIp) {
                    ips += "\n${ip}/32"
                }
                ips
            } else {
                val prefix = if (mask.contains(".")) {
                    NetworkUtils.getPrefixLength(host, mask)
                } else mask.toInt()
                "$host/$prefix"
            }
        }

        fun getPortRange(): String {
            var portRange = ""
            // A "0" anywhere stands for all ports. Otherwise ["80","443"] becomes "80,443", and an
            // empty array gives an empty string.
            if (port.contains("0")) {
                portRange = "1-65535"
            } else {
                port.forEachIndexed { i, p ->
                    if (i != 0 && port.size > 1) {
                        portRange += ","
                    }
                    portRange += p
                }
            }
            return portRange
        }

        fun getProtocolName(): String {
            return when (protocal) {
                "0" -> "ANY"
                "1" -> "TCP"
                "2" -> "UDP"
                "3" -> "ICMP"
                else -> "UNKNOWN"
            }
        }

    }

    private fun distinctList(list: ArrayList<String>): List<String> {
        // toSet keeps first-seen order, so merged ports stay in their original order with
        // duplicates dropped.
        return list.toSet().toList()
    }

    fun addOrMerge(bean: ZtnaAccessBean) {
        for (i in 0 until list.size) {
            val item = list[i]
            // The match rule is chosen by the stored item's addrType, not the incoming bean's. The
            // first matching item absorbs the bean and the scan stops.
            if (item.addrType.toInt() == 2) {
                if (item.domainName == bean.domainName
                    && item.mask == bean.mask
                    && item.protocal == bean.protocal
                ) {
                    val mergePort = ArrayList<String>()
                    mergePort.addAll(item.port)
                    mergePort.addAll(bean.port)
                    item.port = distinctList(mergePort).toTypedArray()
                    item.resolveIp.add(bean.host)
                    list[i] = item
                    return  // 找到并合并后返回
                }
            } else {
                if (item.host == bean.host
                    && item.mask == bean.mask
                    && item.protocal == bean.protocal
                ) {
                    val mergePort = ArrayList<String>()
                    mergePort.addAll(item.port)
                    mergePort.addAll(bean.port)
                    item.port = distinctList(mergePort).toTypedArray()
                    list[i] = item
                    return  // 找到并合并后返回
                }
            }

        }
        // An unmatched bean enters the list with its own host already in resolveIp.
        bean.resolveIp.add(bean.host)
        list.add(bean)  // 遍历完没有找到相同项，添加新 bean
    }
}
