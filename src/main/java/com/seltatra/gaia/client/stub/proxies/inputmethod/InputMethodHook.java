package com.seltatra.gaia.client.stub.proxies.inputmethod;

import com.seltatra.gaia.client.stub.proxies.Rules;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The input-method service: the lists and the subtype the app asks for are asked as the host's user.
 */
public class InputMethodHook extends SystemServiceHook {

    public InputMethodHook() {
        super("input_method", "com.android.internal.view.IInputMethodManager");
        add(Rules.user("getInputMethodList", 0), Rules.user("getEnabledInputMethodList", 0),
                Rules.user("getCurrentInputMethodSubtype", 0), Rules.user("getEnabledInputMethodSubtypeList", -1));
    }
}
