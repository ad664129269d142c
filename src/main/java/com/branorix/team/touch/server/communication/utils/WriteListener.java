/*
 * Receives the cumulative byte count after each write, not a per-write increment.
 */
package com.branorix.team.touch.server.communication.utils;

public interface WriteListener {
    void registerWrite(long amountOfBytesWritten);
}
