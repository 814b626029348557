package com.talvato.android.quinoa.lib.testing.constraints;

import com.talvato.android.quinoa.lib.users.UserDataManager;

/**
 * The SDK has made its user id, which happens when it starts.
 */
public class HasUserId implements TestingConstraint {
    public final UserDataManager userDataManager;

    public HasUserId(UserDataManager userDataManager) {
        this.userDataManager = userDataManager;
    }

    @Override
    public boolean isSatisfied() {
        return userDataManager.hasUserId();
    }

    @Override
    public String getErrorMessage() {
        return "The SDK has no user id, start the SDK first";
    }
}
