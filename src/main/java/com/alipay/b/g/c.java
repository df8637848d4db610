package com.alipay.b.g;

// The worker that b starts: runs the queued tasks in order, and ends when the queue is empty
final class c implements Runnable
{
  private final b owner;

  c(b owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    while (true)
    {
      Runnable runnable;
      // Under b's lock, so a task queued now either is taken here or starts a new worker.
      synchronized (this.owner) {
        runnable = this.owner.queue.poll();
        if (runnable == null) {
          this.owner.worker = null;
          return;
        }
      }
      try {
        runnable.run();
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }
  }
}
