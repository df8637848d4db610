/*
 * Checks the queue that c drains. Tasks queued while the first one blocks run in order on one
 * thread. Once that thread has ended and cleared b's worker field, a newly queued task still runs.
 */
package com.alipay.b.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class QueueTest {

    @Test
    public void runsQueuedTasksInOrderOnOneWorkerAndStartsAnotherAfterItEnds() throws Exception {
        final List<Integer> ran = Collections.synchronizedList(new ArrayList<Integer>());
        final Set<Thread> workers = Collections.synchronizedSet(new HashSet<Thread>());
        // Holds task 1 on the worker until tasks 2 and 3 are queued behind it, so all three must
        // share that one worker.
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(3);
        b.a().a(new Runnable() {
            public void run() {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                ran.add(1);
                workers.add(Thread.currentThread());
                done.countDown();
            }
        });
        for (final int n : new int[] {2, 3}) {
            b.a().a(new Runnable() {
                public void run() {
                    ran.add(n);
                    workers.add(Thread.currentThread());
                    done.countDown();
                }
            });
        }
        release.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(1, 2, 3), ran);
        // One thread in the set shows that no second worker started while the first still had
        // tasks.
        assertEquals(1, workers.size());

        Thread worker = workers.iterator().next();
        // Joined first so that the worker has polled an empty queue and cleared the field before
        // it is checked.
        worker.join(10000);
        assertEquals(null, b.a().worker);
        final CountDownLatch later = new CountDownLatch(1);
        // The old worker has returned, so this task runs only if queuing it starts a new one.
        b.a().a(new Runnable() {
            public void run() {
                later.countDown();
            }
        });
        assertTrue(later.await(10, TimeUnit.SECONDS));
    }
}
