package com.dormerio.edifierdances.ui.login.bean;

/**
 * -- @ClassName: DestoryLoginActivityBean
 */
public class DestoryLoginActivityBean {
}
