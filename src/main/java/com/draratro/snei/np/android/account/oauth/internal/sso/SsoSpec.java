/*
 * An immutable pair fixed at construction. SsoHandler exposes it, and SsoTask reads the type from
 * the first handler's spec to name its session's type.
 */
package com.draratro.snei.np.android.account.oauth.internal.sso;

import com.draratro.snei.np.android.account.oauth.SsoType;

/**
 * What the app asks of an SSO type: the type, and the capability version it needs.
 */
public class SsoSpec {

    private final SsoType type;
    private final int capability;

    public SsoSpec(SsoType type, int capability) {
        this.type = type;
        this.capability = capability;
    }

    public SsoType getType() {
        return type;
    }

    public int getCapability() {
        return capability;
    }
}
