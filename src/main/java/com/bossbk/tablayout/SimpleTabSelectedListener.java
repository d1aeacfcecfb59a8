// Stands in for the app's absent tab-layout module (com.bossbk.tablayout): another name its callers use for SimpleOnTabSelectedListener.
package com.bossbk.tablayout;

public abstract class SimpleTabSelectedListener extends SimpleOnTabSelectedListener {
}
