package com.xd.intl.account.v2.bean

/**
 * A phone area the code login offers: region code, region name, dialling code (without "+") and
 * the label shown, e.g. "HK +852". isSelected marks the one in use.
 */
class AreaCodeInfo(
    val region: String?,
    val regionName: String?,
    val areaCode: String?,
    val areaCodeName: String?,
    var isSelected: Boolean = false
)
