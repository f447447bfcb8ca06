/*
 * Callback that receives a pushed Intent payload with its message tag.
 */
package com.quamenia.gxb.intef;

import android.content.Intent;

/**
 * 外部通知传值
 * @ClassName:QuameniaEventListener
 */
public interface QuameniaEventListener {
	public void onEvent(Intent intent, String tag);
}
