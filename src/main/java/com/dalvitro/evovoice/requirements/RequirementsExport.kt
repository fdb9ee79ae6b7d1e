package com.dalvitro.evovoice.requirements

import com.dalvitro.evovoice.notice.NoticeApi
import com.dalvitro.evovoice.notice.NoticeFormat
import java.time.ZoneId

/** Clipboard/share formatting. Works on whatever list it is given;
 *  callers choose visible vs all. */
object RequirementsExport {
    /** Questions tab predicate: open_question != null OR state=proposed,
     *  non-dropped. */
    fun questions(items: List<ReqItem>): List<ReqItem> =
        items.filter {
            // A dropped item is excluded even when it still has an open question.
            it.state != ItemState.DROPPED &&
                (it.openQuestion != null || it.state == ItemState.PROPOSED)
        }

    /** Non-dropped items in their given order, dropped items last. */
    fun ordered(items: List<ReqItem>): List<ReqItem> {
        val active = items.filter { it.state != ItemState.DROPPED }
        val dropped = items.filter { it.state == ItemState.DROPPED }
        // filter keeps the relative order, so [a, dropped b, c] becomes [a, c, b].
        return active + dropped
    }

    /**
     * Dropped items are skipped here regardless of the list the caller passes.
     */
    fun itemsText(items: List<ReqItem>, labels: ExportLabels): String =
        items.filter { it.state != ItemState.DROPPED }.joinToString("\n") {
            "${it.stamp()} ${labels.speaker(it.speaker)}: ${it.content} " +
                "(${labels.kind(it.kind)}, ${labels.state(it.state)})"
        }

    /** Open question when present, otherwise the item's content as a question line. */
    fun questionsText(items: List<ReqItem>, labels: ExportLabels): String {
        val open = questions(items)
        // With no questions the result is empty, without the title line.
        if (open.isEmpty()) return ""
        return labels.questionsTitle + "\n" + open.joinToString("\n") {
            val q = it.openQuestion ?: labels.questionLine(it.content)
            "${it.stamp()} ${labels.speaker(it.speaker)}: $q"
        }
    }

    /** Customer-ready document: a header with version number, set name and
     *  confirmation date, then the confirmed items. Null when nothing is
     *  confirmed. */
    fun customerText(
        setName: String,
        version: VersionDetail,
        labels: ExportLabels,
        zone: ZoneId,
    ): String? {
        val confirmed = version.items.filter { it.state == ItemState.CONFIRMED }
        if (confirmed.isEmpty()) return null
        // Only the text before the first space of the formatted value is kept. If formatting
        // yields null, the date line is still printed, with an empty date.
        val date = NoticeFormat.dateTime(NoticeApi.parseInstant(version.confirmedAt), zone)
            ?.substringBefore(' ') ?: ""
        val head = listOf(
            labels.customerTitle(version.number),
            labels.customerName(setName),
            labels.customerDate(date),
        )
        // A blank line separates the header from the intro, and each confirmed item becomes a "- "
        // bullet.
        return head.joinToString("\n") + "\n\n" + labels.customerIntro + "\n" +
            confirmed.joinToString("\n") { "- ${it.content}" }
    }

    /** Developer-handoff view: the version's confirmed items. */
    fun handoff(version: VersionDetail): List<HandoffItem> =
        version.items.filter { it.state == ItemState.CONFIRMED }
            .map { HandoffItem(it.content, it.kind, it.evidences) }

    /** `[at]` from the item's first evidence, `[--:--]` without one. */
    private fun ReqItem.stamp(): String = "[" + (evidences.firstOrNull()?.at ?: "--:--") + "]"
}
