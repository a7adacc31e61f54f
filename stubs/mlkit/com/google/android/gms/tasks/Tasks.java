package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

/** Stand-in for Google Play services' Tasks: await gives the result or throws its failure. */
public final class Tasks {
  private Tasks() {}

  public static <T> T await(Task<T> task) throws ExecutionException {
    if (task.failure != null) throw new ExecutionException(task.failure);
    return task.result;
  }
}
