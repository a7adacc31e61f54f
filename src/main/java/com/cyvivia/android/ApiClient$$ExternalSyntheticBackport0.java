/*
 * Declares an empty public final class that has no members.
 */
package com.cyvivia.android;

public final class ApiClient$$ExternalSyntheticBackport0 {
}
