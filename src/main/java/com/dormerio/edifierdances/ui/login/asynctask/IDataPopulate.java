/*
 * Callback that receives a task's result together with the executor that produced it.
 */
package com.dormerio.edifierdances.ui.login.asynctask;

import com.dormerio.edifierdances.utils.net.IExecutor;

public interface IDataPopulate <T> {
    void onData(IExecutor<T> executor, T t);
}
