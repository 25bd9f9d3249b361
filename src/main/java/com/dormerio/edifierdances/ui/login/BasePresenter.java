/*
 * Holds a protected Context field for presenter subclasses to share.
 */
package com.dormerio.edifierdances.ui.login;

import android.content.Context;

public class BasePresenter {
    protected Context context;
}
