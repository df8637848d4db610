package com.alipay.b.g;

import java.util.LinkedList;

public final class b
{
  private static b instance = new b();
  Thread worker = null;
  LinkedList<Runnable> queue = new LinkedList<Runnable>();

  public static b a()
  {
    return instance;
  }

  // Queues the task and starts a worker thread if none is running
  public final synchronized void a(Runnable runnable)
  {
    this.queue.add(runnable);

    // Synchronized, so two concurrent callers cannot both see no thread and start two.
    if (this.worker == null) {
      this.worker = new Thread(new c(this));
      this.worker.start();
    }
  }
}
