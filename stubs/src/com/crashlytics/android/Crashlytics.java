// Stand-in for Crashlytics (its repository is not reached here): plain, no-op.
package com.crashlytics.android;

public class Crashlytics {
}
