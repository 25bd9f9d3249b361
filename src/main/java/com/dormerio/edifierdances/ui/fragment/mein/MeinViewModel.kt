/*
 * Runs a logoff request through StandardJsonServiceAsyncTask, using a LogoffExecutor built from
 * the given token, and reports the outcome through two LiveData fields. A non-null response lands
 * in logoffLiveData, and a network failure posts EVENT.LOGOFF to networkErrorLiveData. The latest
 * task is kept so that onCleared can cancel it.
 */
package com.dormerio.edifierdances.ui.fragment.mein

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.ui.login.asynctask.IDataPopulate
import com.dormerio.edifierdances.ui.login.asynctask.StandardJsonServiceAsyncTask
import com.dormerio.edifierdances.ui.login.executor.LogoffExecutor
import com.dormerio.edifierdances.utils.net.IExecutor
import com.dormerio.edifierdances.utils.net.ResponseDataBean

class MeinViewModel : ViewModel() {

    var logoffLiveData = MutableLiveData<ResponseDataBean<Any>>()

    /**
     * Tells observers which request failed; this class only ever posts LOGOFF.
     */
    var networkErrorLiveData = MutableLiveData<EVENT>()

    private var logoffTask: StandardJsonServiceAsyncTask<ResponseDataBean<Any>>? = null

    enum class EVENT {
        LOGIN, LOGOUT, LOGOFF
    }

    /**
     * Each call replaces logoffTask, so onCleared cancels only the most recent request.
     */
    fun execLogoff(token: String) {
        logoffTask = object : StandardJsonServiceAsyncTask<ResponseDataBean<Any>>(
            LogoffExecutor(token),
            object : IDataPopulate<ResponseDataBean<Any>?> {
                override fun onData(
                    provider: IExecutor<ResponseDataBean<Any>?>,
                    result: ResponseDataBean<Any>?
                ) {
                    // A null result is dropped, so observers of logoffLiveData never receive null
                    // from here. Assigning value rather than posting requires this callback to run
                    // on the main thread.
                    result ?: return
                    logoffLiveData.value = result
                }
            },
            App.context,
            MeinFragment.TAG
        ) {
            override fun onNetworkError() {
                super.onNetworkError()
                // postValue can be called from any thread, unlike the value assignment in onData.
                networkErrorLiveData.postValue(EVENT.LOGOFF)
            }
        }
        logoffTask!!.exec()
    }

    override fun onCleared() {
        logoffTask?.cancel(true)
        super.onCleared()
    }
}
