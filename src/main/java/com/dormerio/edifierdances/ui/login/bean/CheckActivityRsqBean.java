package com.dormerio.edifierdances.ui.login.bean;

/**
 * -- @ClassName: CheckActivityRsqBean
 * Reply type of CheckActivityExecutor. Nothing reads it yet, so it has no fields.
 */
public class CheckActivityRsqBean {
}
