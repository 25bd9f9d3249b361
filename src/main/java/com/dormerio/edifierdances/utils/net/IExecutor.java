/*
 * A one-method contract for running an operation and returning its result; JsonClientExecutor
 * implements it with ResponseDataBean as the result.
 */
package com.dormerio.edifierdances.utils.net;

/**
 * 执行接口
 *
 */

public interface IExecutor<T> {
    T execute();
}
