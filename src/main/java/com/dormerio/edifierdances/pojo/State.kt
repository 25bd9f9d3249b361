package com.dormerio.edifierdances.pojo

/**
 * One enum covers classic Bluetooth, A2DP, scan and BLE states, so a single value reports any of
 * them.
 */
enum class State {
    // classic bluetooth
    BLUETOOTH_OFF, //关闭蓝牙
    BLUETOOTH_ON, //打开蓝牙
    BLUETOOTH_CONNECTED, //经典蓝牙已连接
    BLUETOOTH_DISCONNECT, //经典蓝牙断开
    A2DP_CONNECTING,//A2DP 连接中
    A2DP_DISCONNECT, //A2DP 断开
    A2DP_CONNECTED, //A2DP 连接

    //scan
    SCAN_START, //扫描开始
    SCAN_FOUND, //扫描
    SCAN_FINISH, //扫描结束
    SCAN_TIMEOUT, //扫描超时


    //BLE
    BLE_CONNECTING, //BLE 连接中
    BLE_DISCONNECT, //BLE 断开
    BLE_CONNECTED,  //BLE 连接

    ILLEGITIMATE_DEVICE, //非法的设备
}
