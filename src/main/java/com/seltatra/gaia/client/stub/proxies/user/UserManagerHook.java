package com.seltatra.gaia.client.stub.proxies.user;

import com.seltatra.gaia.client.stub.proxies.Rules;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The user service: the guest's virtual user is asked about as the host's user, and restrictions as the host.
 */
public class UserManagerHook extends SystemServiceHook {

    public UserManagerHook() {
        super("user", "android.os.IUserManager");
        add(Rules.user("getUserInfo", 0), Rules.user("getProfiles", 0), Rules.user("getProfileParent", 0),
                Rules.user("isUserUnlocked", 0), Rules.user("isUserRunning", 0), Rules.user("getUserSerialNumber", 0),
                Rules.user("getUserRestrictions", 0), Rules.user("hasUserRestriction", 1), Rules.user("isManagedProfile", 0),
                Rules.user("getApplicationRestrictionsForUser", 1));
        host("getApplicationRestrictions");
    }
}
