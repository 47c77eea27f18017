package com.cyrenix.kaogong.ui.components

/**
 * 选项 A/B/C/D 按钮的展示状态。
 *  - Selected：用户选中但尚未判定
 *  - Correct：正确答案
 *  - Wrong：用户选错的项
 *  - MissedCorrect：用户没选、但其实是正确答案（漏选）
 */
enum class OptionState { Normal, Selected, Correct, Wrong, MissedCorrect }
