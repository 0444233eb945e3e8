package com.mz.game.feature.assistant.capability

import android.app.admin.DeviceAdminReceiver

/**
 * 设备管理员接收器：权限页「管理员权限」请求激活的就是它（策略见 res/xml/mz_device_admin.xml）。
 */
class MzDeviceAdminReceiver : DeviceAdminReceiver()
