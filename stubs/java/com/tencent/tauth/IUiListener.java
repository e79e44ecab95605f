package com.tencent.tauth;

/** Stand-in for the QQ Open SDK (not served): the result callback of its sign-in and requests. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
