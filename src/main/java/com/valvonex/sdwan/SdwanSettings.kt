/*
 * Holds the app's settings and session as one process-wide object. The delegated String properties
 * and isChangeConfining go to MMKV's default instance on every read and write. The other fields
 * are volatile memory, and two atomic counters keep traffic byte totals.
 */
package com.valvonex.sdwan

import com.tencent.mmkv.MMKV
import com.valvonex.sdwan.acl.ZtnaAclList
import com.valvonex.sdwan.res.ChangeCipherResponse
import com.valvonex.sdwan.res.NetworkConfigResponse
import com.valvonex.sdwan.res.ZtnaAclResponse
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Gateway settings and the login session. What a later launch reads before any server answer is
 * kept in MMKV under the property's name; the rest lives in memory.
 */
object SdwanSettings {
    /**
     * Keys are the Kotlin property names, so renaming a property moves it to a new key, and a
     * value saved earlier is no longer read.
     */
    private fun saved() = object : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): String? =
            MMKV.defaultMMKV().decodeString(property.name)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
            MMKV.defaultMMKV().encode(property.name, value)
        }
    }

    var host by saved()
    var post by saved()
    var username by saved()
    var password by saved()
    var authType by saved()
    var qaxId by saved()
    var sessionId by saved()

    /**
     * Reads false until first set.
     */
    var isChangeConfining: Boolean
        get() = MMKV.defaultMMKV().decodeBool("isChangeConfining", false)
        set(value) {
            MMKV.defaultMMKV().encode("isChangeConfining", value)
        }

    /**
     * Volatile makes each write visible to reads on other threads; these fields start null in
     * every process.
     */
    @Volatile var serviceType: String? = null
    @Volatile var canChangePwd: String? = null
    @Volatile var telephone: String? = null
    @Volatile var authcode: String? = null
    @Volatile var networkConfig: NetworkConfigResponse? = null
    @Volatile var changeCipher: ChangeCipherResponse? = null
    @Volatile var ztnaAclResponse: ZtnaAclResponse? = null
    @Volatile var nextReport: String? = null
    /**
     * A CopyOnWriteArrayList lets the list be read while it changes, with each iteration seeing a
     * snapshot.
     */
    val ztnaAclList = ZtnaAclList(CopyOnWriteArrayList())

    val isServiceTypeOne: Boolean
        get() = serviceType == "1"

    val sessionIdOrEmpty: String
        get() = sessionId ?: ""

    /**
     * Int deltas are widened to Long before adding, so totals past 2,147,483,647 keep counting
     * instead of wrapping.
     */
    private val receivedBytes = AtomicLong()
    private val sentBytes = AtomicLong()

    val receiveByteCountTotal: Long
        get() = receivedBytes.get()
    val sendByteCountTotal: Long
        get() = sentBytes.get()

    fun addReceiveByteCountTotal(count: Int) {
        receivedBytes.addAndGet(count.toLong())
    }

    fun addSendByteCountTotal(count: Int) {
        sentBytes.addAndGet(count.toLong())
    }

    fun resetByteCountTotals() {
        receivedBytes.set(0)
        sentBytes.set(0)
    }
}
