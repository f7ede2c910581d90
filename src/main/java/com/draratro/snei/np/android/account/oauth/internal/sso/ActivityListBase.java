/*
 * Registers its activity classes into the shared SsoContext while it is being built, so building
 * the list is what makes them findable. SsoHandler gets the context back through it.
 */
package com.draratro.snei.np.android.account.oauth.internal.sso;

import android.app.Activity;

import com.draratro.snei.np.android.account.oauth.internal.util.SsoContext;

import java.util.List;

/**
 * The activities an SSO type may launch; they are registered in the SSO context, where its
 * sessions find them.
 */
public abstract class ActivityListBase {

    private final SsoContext context;

    protected ActivityListBase(SsoContext context, List<Class<? extends Activity>> classes) {
        this.context = context;
        context.addActivities(classes);
    }

    public SsoContext getContext() {
        return context;
    }
}
