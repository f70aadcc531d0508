/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean flag; each thread sees
 * its own value, which is null until set.
 */
package com.mivorio.dev137436.app228491;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
