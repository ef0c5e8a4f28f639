package com.valvonex.sdwan.packet

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

class ByteBufferPool {
    companion object {
        private val buffers = ConcurrentLinkedQueue<ByteBuffer>()
        fun recycle(buffer: ByteBuffer) {
            // Resets position and limit for reuse; the old bytes stay in the buffer.
            buffer.clear()
            buffers.offer(buffer)
        }

        fun clearAll() {
            var buffer = buffers.iterator()
            while (buffer.hasNext()) {
                val buffer2 = buffer.next()
                buffer2.clear()
            }
            // Drops every pooled reference so the buffers can be garbage collected.
            buffers.clear()
        }
    }
}
