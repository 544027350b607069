// Stand-in for the QQ Connect SDK (com.tencent.tauth): receives the QQ app's answer.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
