package com.dalvitro.evovoice.requirements

/**
 * セット画面のサブビュー。
 *
 * - [SETS]: セット一覧。
 * - [ITEMS]: セット詳細の項目一覧。
 * - [QUESTIONS]: 未解決項目一覧。
 * - [VERSIONS]: 確定履歴。
 */
enum class ReqView { SETS, ITEMS, QUESTIONS, VERSIONS }
