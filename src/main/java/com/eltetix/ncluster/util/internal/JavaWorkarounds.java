package com.eltetix.ncluster.util.internal;

import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.channels.Selector;

/**
 * Utility class to work around possible issues or quirks in the Java
 * or JRE implementation.
 */
public final class JavaWorkarounds {
    private JavaWorkarounds() {}

    
    /**
     * Opens a NIO selector, retrying while {@link Selector#open()} fails
     * with a NullPointerException thrown from sun.nio.ch.Util.atBugLevel.
     * 
     * @return an open selector
     * @throws IOException  if opening Selector goes wrong
     */
    public static Selector openNioSelector () throws IOException{
      // There is no retry limit; this loops until open succeeds or a different exception escapes.
      do {
        try {
          return Selector.open();
        }
        catch (NullPointerException e) {
            // Only a NullPointerException whose top frame is Util.atBugLevel is retried; any other
            // is rethrown unchanged.
            StackTraceElement s = e.getStackTrace()[0];
          if (!s.getClassName().equals("sun.nio.ch.Util")
              || !s.getMethodName().equals("atBugLevel"))
            throw e;
          delay();
        }
      } while (true);
    }
    
    
    private static void delay() {
      // sleep 50 ms, retrying on interrupt and restoring the interrupt status afterwards
      boolean waitInterruped = false;
      do {
        try {
            Thread.sleep(50);
          break;
        }
        catch (InterruptedException e) {
            waitInterruped = true;
        }
      } while (true);
      
      if (waitInterruped)
        Thread.currentThread().interrupt();
    }
    

    
    /**
     * Slices a sequence of characters.
     * 
     * @param cbuf  the buffer to slice
     * @param start  the first index (included)
     * @param end  the end index (excluded)
     * @return the requested subsequence of the buffer's remaining characters
     * @see  CharSequence#subSequence(int, int)
     */
    public static CharSequence subSequence(CharBuffer cbuf, int start, int end) {
        // start and end count from cbuf's position, not from index 0 of its storage.
        return slice(cbuf).subSequence(start, end);
    }

    
    /**
     * Slices a buffer of characters. It always returns a
     * non-direct buffer.
     * 
     * @param cbuf the buffer to slice
     * @return a buffer with slice of charaters from the contents
     */
    public static CharBuffer slice(CharBuffer cbuf) {
        // Wrapping the buffer as a CharSequence makes index 0 its current position. For example,
        // position 3 and limit 10 give a 7-character buffer whose first char is cbuf's char at 3.
        return CharBuffer.wrap(cbuf, 0, cbuf.remaining());
    }
}
