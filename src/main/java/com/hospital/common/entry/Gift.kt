package com.hospital.common.entry

// 礼物数据类
data class Gift(
 val id:Int,
 val price:Double,
 var name:String,
 var imageRes: Int
)
