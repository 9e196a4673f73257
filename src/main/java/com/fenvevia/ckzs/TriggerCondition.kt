/*
 * Describes one rule: compare the value under dataKey with threshold using operator.
 */
package com.fenvevia.ckzs

data class TriggerCondition(
    val dataKey: String,
    val operator: String,
    val threshold: String,     // 阈值（字符串）
    val label: String = ""     // 显示用标签
)
