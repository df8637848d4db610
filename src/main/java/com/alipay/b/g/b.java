package com.alipay.b.g;

import java.util.LinkedList;

public final class b
{
  private static b a = new b();
  Thread b = null;
  LinkedList c = new LinkedList();

  public static b a()
  {
    return a;
  }

  // Queues the task and starts a worker thread if none is running
  public final synchronized void a(Runnable runnable)
  {
    this.c.add(runnable);

    // Synchronized, so two concurrent callers cannot both see no thread and start two.
    if (this.b == null) {
      this.b = new Thread(new c(this));
      this.b.start();
    }
  }
}
