/*
 * Abstract content provider base that keeps a transaction flag per thread.
 */
package com.norrera;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
