package com.hospital.common.jpush

import cn.jpush.android.service.JCommonService

/**
 * Adds no behaviour; every member is inherited from JCommonService.
 */
class MyJPushService  : JCommonService()
