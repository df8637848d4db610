package com.alipay.b.g;

// The worker that b starts: runs the queued tasks in order, and ends when the queue is empty
final class c implements Runnable
{
  private final b a;

  c(b paramb)
  {
    this.a = paramb;
  }

  public final void run()
  {
    while (true)
    {
      Runnable runnable;
      // Under b's lock, so a task queued now either is taken here or starts a new worker.
      synchronized (this.a) {
        runnable = (Runnable) this.a.c.poll();
        if (runnable == null) {
          this.a.b = null;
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
