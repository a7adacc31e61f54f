package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task (not served for a JVM host): the finished outcome of one
 * piece of work, a result or the failure that stopped it.
 */
public final class Task<T> {
  final T result;
  final Exception failure;

  Task(T result, Exception failure) { this.result = result; this.failure = failure; }

  public static <T> Task<T> done(T result) { return new Task<>(result, null); }

  public static <T> Task<T> failed(Exception failure) { return new Task<>(null, failure); }
}
