/*
 * Keeps recycled byte buffers in one thread-safe queue shared by every caller: recycle clears and
 * queues a buffer, and clearAll resets and empties the queue.
 */
package com.valvonex.sdwan.packet

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

class ByteBufferPool {
    companion object {
        private val buffers = ConcurrentLinkedQueue<ByteBuffer>()
        fun recycle(buffer: ByteBuffer) {
            // Clearing first resets position and limit, so each queued buffer starts empty.
            buffer.clear()
            buffers.offer(buffer)
        }

        fun clearAll() {
            val iterator = buffers.iterator()
            while (iterator.hasNext()) {
                iterator.next().clear()
            }
            buffers.clear()
        }
    }
}
