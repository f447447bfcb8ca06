// Stand-in for the JPush SDK (cn.jpush.android.api): a plain stand-in of a push service.
package cn.jpush.android.api;

import java.util.Set;

/** Told the result of setAlias: code 0 when the alias is set. */
public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
