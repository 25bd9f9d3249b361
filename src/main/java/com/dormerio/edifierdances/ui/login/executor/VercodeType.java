/*
 * Source-only marker for verification-code types, with values register 1, login 2 and editPsd 3;
 * GetCheckCodeExecutor sends the chosen one as a string.
 */
package com.dormerio.edifierdances.ui.login.executor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * -- @ClassName: VercodeType
 */
@Retention(RetentionPolicy.SOURCE)
public @interface VercodeType {
    int register = 1;
    int login = 2;
    int editPsd = 3;
}
