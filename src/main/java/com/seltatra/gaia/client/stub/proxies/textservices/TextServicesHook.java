package com.seltatra.gaia.client.stub.proxies.textservices;

import com.seltatra.gaia.client.stub.proxies.Rules;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The text-services service: the spell checker is asked for as the host's user.
 */
public class TextServicesHook extends SystemServiceHook {

    public TextServicesHook() {
        super("textservices", "com.android.internal.textservice.ITextServicesManager");
        add(Rules.user("getCurrentSpellChecker", 0), Rules.user("getCurrentSpellCheckerSubtype", 0),
                Rules.user("getSpellCheckerService", 0), Rules.user("isSpellCheckerEnabled", 0),
                Rules.user("getEnabledSpellCheckers", 0));
    }
}
