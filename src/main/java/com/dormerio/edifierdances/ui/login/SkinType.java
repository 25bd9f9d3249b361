/*
 * Source-retained int constants for skin themes, from -1 for the initial state up to 111.
 */
package com.dormerio.edifierdances.ui.login;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface SkinType {
    //初始状态
    int INITIALIZE=-1;
    //默认界面
    int DEFAULT_=0;
    //通用界面
    int COMMON = 1;
    //漫威界面
    int MARVEL=2;
    //黑卫士
    int HECATE=3;
    //neobuds pro
    int NEOBUDS_PRO =4;
    int DREAMPODS_PRO=5;
    //小黄人
    int MINIONS = 111;

}
