// Stand-in for Fabric's Kit (crash reporting can't be had here): the base of what Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
