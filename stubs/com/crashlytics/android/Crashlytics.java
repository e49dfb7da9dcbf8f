// Stand-in for Crashlytics: the kit handed to Fabric.with; offline it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
