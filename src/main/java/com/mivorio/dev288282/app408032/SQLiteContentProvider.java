/*
 * Abstract ContentProvider base that holds one Boolean value per calling thread.
 */
package com.mivorio.dev288282.app408032;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
