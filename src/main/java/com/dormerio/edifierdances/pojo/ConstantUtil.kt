/*
 * Gathers shared constants: intent extra and preference key names, broadcast action strings,
 * activity request codes and remote URLs. Entries marked const val are compile-time constants
 * inlined at each use site. Plain val entries are properties read through a getter, so they cannot
 * serve as annotation arguments.
 */
package com.dormerio.edifierdances.pojo

import android.appwidget.AppWidgetManager

object ConstantUtil {
      val ProductListUrl = "https://admin-app.vendor.example/vendor_provider/public/products?subjection=vendor"
      val magicInfoUrl = "https://admin-app.vendor.example/vendor_provider/public/getVendorMagicList"
      val CheckActivityUrl = "https://www.showdoc.com.cn/946727613608537/7285029644498234"
    const val PACKAGE_MAGIC = "com.dormerio.connectmagic"
    const val EXTRA_DEVICE_NAME = "device_name"
    const val EXTRA_DEVICE_SINGER = "device_singer"
    const val EXTRA_DEVICE_SONG = "device_song"
    const val APPPATH = "AppPath"
    /**
     * The six request codes are all different, so a result handler can tell which launched screen
     * has returned.
     */
    const val REQUEST_CODE_JUMP_TO_INSTALL = 333
    const val REQUEST_CODE_JUMP_TO_PLAY = 222
    const val REQUEST_CODE_JUMP_TO_SETTING = 111
    const val REQUEST_CODE_JUMP_TO_HEADSET_SETTING = 16
    const val REQUEST_CODE_JUMP_TO_CUSTOMIZED_FILES = 17
    const val REQUEST_CODE_JUMP_TO_SHOP = 18
    const val TAB = "tab"
    /**
     * This is a plain val, unlike the const extras around it, so it cannot appear where a
     * compile-time constant is required.
     */
    val EXTRA_JUMP_TO_CUSTOMIZED_WAY = "jump_way"
    const val EXTRA_JUMP_TO_CUSTOMIZED_TYPE = "customized_type"
    const val EXTRA_SCAN_RESULT = "codedContent"
    const val DEVICE_UUID = "device_uuid"

    val EXTRA_TITLE_WEB = "title_web"
    val EXTRA_URL_WEB = "url_web"
    val PRIVACY_POLICY_URL = ""
    val EXTRA_IS_EDITPSD = "edit_psd"
    val EXTRA_IS_ADD_DATA_THIRD = "is_add_data"

    val KEY_DEVICENAME = "deviceName"
    val KEY_DEVICEMAC = "deviceMac"
    val KEY_CURLANGUAGE = "curLanguage"
    val EXTRA_WIDGET_KEY = "widget_key"
    val DEVICE_STATUS = "DEVICE_STATUS"
    val KEY_AMBIENTSOUND = "ambientSound"
    val KEY_MILDDENOISE = "mildDenoise"
    val KEY_AMBIENCEOFF = "ambienceOff"
    val KEY_AMBIENCEON = "ambienceOn"
    val KEY_AMBIENCESTATE_STATE = "ambienceState"
    val KEY_GAMEMODE_STATE = "gameMode"
    val KEY_MOVIEMODE_STATE = "movieMode"
    val KEY_LEFT_BATTERY = "leftBattery"
    val KEY_RIGHT_BATTERY = "rightBattery"
    val KEY_BOX_BATTERY = "boxBattery"
    val KEY_ISNOISECANCELENABLE = "isNoiseCancelEnable"
    val KEY_NOISE_CANCELLATION = "Noise\u00a0cancellation"
    val KEY_CUREQ = "curEQ"
    val KEY_DEVICEVERSION = "deviceVersion"

    /**
     * This aliases the platform widget-update action, so receivers registered for it also receive
     * the standard widget update broadcast.
     */
    val ACTION_UPDATE_ALL = AppWidgetManager.ACTION_APPWIDGET_UPDATE
    val ACTION_UPDATE_BLEDATA = "com.dormerio.appwidget.bleData"
    val ACTION_UPDATE_SERVICE2APP = "com.dormerio.service2App"
    val ACTION_APPWIDGET_LISTCLICK = "com.dormerio.appwidget.listclick"
    val ACTION_APPWIDGET_RETRY_CONNECT = "com.dormerio.appwidget.retry_connect"
    val ACTION_APPWIDGET_SENDDATA = "com.dormerio.appwidget.sendData"
    val ACTION_APPWIDGET_PERMISSION_AWARD = "com.dormerio.appwidget.permission_award"
    val ACTION_APPWIDGET_PERMISSION_AWARD_CALLBACK =
        "com.dormerio.appwidget.permission_award_callback"
    val ACTION_APPWIDGET_DISCONNECTBLE = "com.dormerio.appwidget.disconnectble"
    val KEY_INDEX = "index"
    val KEY_CONTENT = "content"
    val KEY_BLE_DATA = "BLE_DATA"
    val KEY_ROW_COUNT = "row_count"
    val KEY_APP_STATUS = "app_status"

    val ACTION_UPDATE_LIST = "android.appwidget.action.APPWIDGET_UPDATE_LIST"
    val KEY_RETRYCOUNT = "retry_count"

    /**
     * This is the same string the platform uses for its volume-change broadcast.
     */
    val ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION"
    val ACTION_CONNECT_SPP = "com.dormerio.connectSpp"

    val TAP_TYPE = "tap_type"
    val PLAY_BG_NEO = "play_bg_neo"
    val PLAY_BG_MIN = "play_bg_min"
    val PLAY_BG_DPP = "play_bg_dpp"

}
