/*
 * Constraint that passes when the user data manager holds a non-empty third-party user id. A null
 * id and an empty string both count as unset, since TextUtils.isEmpty treats them alike.
 */
package com.talvato.android.quinoa.lib.testing.constraints;

import android.text.TextUtils;

import com.talvato.android.quinoa.lib.users.UserDataManager;

/**
 * The host app has set a third-party user id.
 */
public class HasThirdPartyUserId implements TestingConstraint {
    public final UserDataManager userDataManager;

    public HasThirdPartyUserId(UserDataManager userDataManager) {
        this.userDataManager = userDataManager;
    }

    @Override
    public boolean isSatisfied() {
        return !TextUtils.isEmpty(userDataManager.getThirdPartyUserId());
    }

    @Override
    public String getErrorMessage() {
        return "No third-party user id is set";
    }
}
