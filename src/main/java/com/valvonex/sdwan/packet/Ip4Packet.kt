/*
 * Wraps a raw IPv4 packet held in a ByteBuffer. The constructor reads the fixed header from the
 * buffer's current position. Because those reads are relative, they advance the shared position,
 * so DestPort and toString see the buffer just past those 20 bytes. Only the source and
 * destination addresses are kept; the other header fields are read just to move past them. A
 * buffer too short for the header leaves any unread address null instead of throwing.
 */
package com.valvonex.sdwan.packet

import java.net.InetAddress
import java.nio.ByteBuffer

class Ip4Packet {
    private val buffer: ByteBuffer
    val ip4Header: Ip4Header
    private val destPort: DestPort

    constructor(buffer: ByteBuffer) {
        this.ip4Header = Ip4Header(buffer)
        this.destPort = DestPort(buffer)
        this.buffer = buffer
    }

    override fun toString(): String {
        // The header has already been consumed, so a 60-byte packet that started at position 0
        // reports a payloadSize of 40.
        return "Packet{ip4Header=$ip4Header, payloadSize=${buffer.limit() - buffer.position()}}"
    }

    class Ip4Header(buffer: ByteBuffer) {
        var sourceAddress: InetAddress? = null
            private set
        var destinationAddress: InetAddress? = null
            private set

        init {

            runCatching {
                // Steps over version/IHL, type of service, total length, identification with flags
                // and fragment offset, TTL, protocol and checksum, 12 bytes in all, so the
                // addresses are read at offsets 12 and 16.
                buffer.get()
                UnsignedConverter.toUnsignedShort(buffer.get())
                UnsignedConverter.toUnsignedInt(buffer.getShort())
                buffer.getInt()
                UnsignedConverter.toUnsignedShort(buffer.get())
                UnsignedConverter.toUnsignedShort(buffer.get())
                UnsignedConverter.toUnsignedInt(buffer.getShort())

                val b = ByteArray(4)
                buffer[b, 0, b.size]
                sourceAddress = InetAddress.getByAddress(b)

                buffer[b, 0, b.size]
                destinationAddress = InetAddress.getByAddress(b)

            }

        }

        override fun toString(): String {
            return "IP4Header{" +
                    "sourceAddress=" + sourceAddress?.hostAddress +
                    ", destinationAddress=" + destinationAddress?.hostAddress +
                    '}'
        }
    }


    class DestPort(buffer: ByteBuffer) {

        init {
            runCatching {
            }
        }

        override fun toString(): String {
            return "DestPort{" +
                    '}'
        }
    }

    private object UnsignedConverter {
        /**
         * Rebuilds the byte as 0..255: for -1, sign is 0x80 and the low bits are 0x7F, which gives
         * 255.
         */
        fun toUnsignedShort(b: Byte): Short {
            val sign = b.toInt() and 0x80

            // Remove sign and store as int
            var ret = b.toInt() and 0x7F

            // Add back sign
            ret = ret or sign

            return ret.toShort()
        }

        fun toUnsignedInt(s: Short): Int {
            val sign = s.toInt() and 0x8000

            // Remove sign and store as int
            var ret = s.toInt() and 0x7FFF

            // Add back sign
            ret = ret or sign
            return ret
        }
    }
}
