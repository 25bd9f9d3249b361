/*
 * Single release hook, called by TaskUtils.onDestroy when the instance is non-null.
 */
package com.dormerio.edifierdances.ui.login.asynctask;

public interface IDestroy {
    void onDestroy();
}
