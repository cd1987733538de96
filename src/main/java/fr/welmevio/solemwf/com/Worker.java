/*
 * Runs a wrapped Runnable only after a shared CountDownLatch reaches zero. If the thread is
 * interrupted while waiting, the task is silently skipped.
 */
package fr.welmevio.solemwf.com;

import java.util.concurrent.CountDownLatch;

public class Worker implements Runnable {
    private final CountDownLatch startSignal;
    private Runnable mRunnable;


    public Worker(CountDownLatch startSignal, Runnable runnable) {
        this.startSignal = startSignal;
        mRunnable = runnable;
    }

    @Override
    public void run() {
        try {
            // Blocks until every countDown on the shared latch has happened.
            startSignal.await();
            doWork();
        } catch (InterruptedException ie) {

        }
    }

    void doWork() {
        mRunnable.run();
    }
}
