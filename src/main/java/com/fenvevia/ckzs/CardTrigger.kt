package com.fenvevia.ckzs

/**
 * 卡片触发器：所有条件同时成立时播放 soundFile。
 */
data class CardTrigger(
    val id: String,
    val conditions: List<TriggerCondition>,
    val soundFile: String,
    val enabled: Boolean = true
)
