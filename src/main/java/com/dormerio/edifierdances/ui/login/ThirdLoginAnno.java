/*
 * Holds string keys for two third-party login channels, next to an empty source-retained
 * annotation.
 */
package com.dormerio.edifierdances.ui.login;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ThirdLoginAnno {
    public static final String qq = "QQ";
    public static final String wechat = "Weixin";


    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {

    }

}
