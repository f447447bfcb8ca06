// Stand-in for the QQ Connect SDK (com.tencent.tauth, com.tencent.connect): a plain stand-in of a sign-in
// and share service. QQ is not installed here, so every request is refused through IUiListener.onError.
package com.tencent.connect.auth;

/** The session of one app id; never signed in here. */
public class QQToken {
}
