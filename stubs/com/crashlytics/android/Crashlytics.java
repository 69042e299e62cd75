// Plain stand-in for the crash-reporting kit: no service is reached.
package com.crashlytics.android;

public class Crashlytics {
}
