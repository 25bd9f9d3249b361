/*
 * Invocation handler for a dynamic proxy that forwards each call and its arguments to the BLEImpl
 * held in the public ble field.
 */
package com.dormerio.edifierdances.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class BLEProxy implements InvocationHandler {

    public BLE ble = new BLEImpl();

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return method.invoke(ble,  args);
    }
}
