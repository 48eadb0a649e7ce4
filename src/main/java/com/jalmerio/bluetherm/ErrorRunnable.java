/*
 * Runnable for connection failures: the no-argument run passes an UNKNOWN_ERROR exception to
 * run(error), which does nothing unless overridden.
 */
package com.jalmerio.bluetherm;

public class ErrorRunnable implements Runnable {
    @Override
    public void run() {
        BluethermConnectionException e = new BluethermConnectionException("Unknown Error", ETIDelegate.UNKNOWN_ERROR);
        run(e);
    }

    public void run(BluethermConnectionException error) { };
}
