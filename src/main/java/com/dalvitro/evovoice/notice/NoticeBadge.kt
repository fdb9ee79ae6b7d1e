package com.dalvitro.evovoice.notice

/**
 * 홈의 알림 배지 상태 — 순수 로직.
 *
 * 배지는 "마지막으로 알려진 값 + stale 플래그"만 들고, fetch 실패는 리턴값(ApiResult.Err)으로
 * 받아 stale 표시로만 반영한다.
 */
class NoticeBadge {
    /** 마지막으로 확인한 미확인 개수. null = 한 번도 성공하지 못했다(배지 미표시). */
    var lastKnown: Int? = null
        private set

    /** 마지막 fetch가 실패했는가. */
    var stale: Boolean = false
        private set

    /** fetch 결과를 반영한다. */
    fun onFetched(result: ApiResult<Int>) {
        when (result) {
            is ApiResult.Ok -> {
                lastKnown = result.value
                stale = false
            }
            // 실패는 값을 지우지 않는다 — stale만 표시.
            is ApiResult.Err -> stale = true
        }
    }

    /** 알림함에서 한 건을 읽음 처리했다 — 카운트를 즉시 줄인다(0 미만 없음). */
    fun decrement() {
        lastKnown = lastKnown?.let { (it - 1).coerceAtLeast(0) }
    }

    fun increment() {
        lastKnown = lastKnown?.let { it + 1 }
    }

    /**
     * 배지 숫자 텍스트. null = 배지를 그리지 않는다.
     *   - 미확인 0건 이하 → 미표시.
     *   - 10건 이상 → "9+".
     *   - 한 번도 성공 전이면 미표시.
     */
    fun text(): String? = textFor(lastKnown)

    override fun toString(): String = "NoticeBadge"

    companion object {
        fun textFor(count: Int?): String? = when {
            count == null || count <= 0 -> null
            count >= 10 -> "9+"
            else -> count.toString()
        }
    }
}
