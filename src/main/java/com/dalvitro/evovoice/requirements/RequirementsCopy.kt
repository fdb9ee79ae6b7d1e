/*
 * String keys for the requirements screen, kept as compile-time constants and gathered into
 * ALL_KEYS; every value starts with "requirements_". RequirementsController does not reference
 * these constants. It assigns several of the same texts as literal notice strings, so changing a
 * value here without changing the matching literal there leaves the two apart.
 */
package com.dalvitro.evovoice.requirements

/** String-resource keys for the requirements screen; ALL_KEYS lists every one. */
object RequirementsCopy {
    const val BUTTON = "requirements_button"
    const val TITLE = "requirements_title"
    const val WAITING = "requirements_waiting"
    const val WAITING_LONG = "requirements_waitingLong"
    const val RECHECK = "requirements_recheck"
    const val EMPTY = "requirements_empty"
    const val FAILED = "requirements_failed"
    /**
     * The controller shows this text when reloading an already loaded set list fails offline, for
     * any OFFLINE set failure, and for an offline permit outcome or permit read. A first list load
     * that fails offline sets the list state instead.
     */
    const val OFFLINE = "requirements_offline"
    const val INLINE_ERROR = "requirements_inlineError"
    /**
     * The controller shows this for a non-offline failure while reloading a loaded list, for a
     * SERVER failure and for a FAILED permit outcome, including a permit read that failed before a
     * send.
     */
    const val ERROR = "requirements_error"
    /**
     * The controller's failure mapping sets this as the notice for FEATURE_OFF, while the
     * recording picker turns that same failure into its FAILED state.
     */
    const val FEATURE_OFF = "requirements_featureOff"
    /**
     * This key and the four below are each the notice for the SetFailure of the matching name in
     * the controller's failure mapping.
     */
    const val NOT_READY = "requirements_notReady"
    /**
     * Still shown after the controller has consumed the pending recording and opened the chosen
     * set, or has closed the picker, because the link already existed.
     */
    const val ALREADY_LINKED = "requirements_alreadyLinked"
    const val LINK_LIMIT = "requirements_linkLimit"
    const val SET_LIMIT = "requirements_setLimit"
    const val INVALID = "requirements_invalid"
    /**
     * The notice for a NOT_FOUND set failure and for an UNAVAILABLE permit outcome. A NOT_FOUND
     * from the unlink step of a link retry shows nothing, and the re-link still runs.
     */
    const val NOT_FOUND = "requirements_notFound"
    /**
     * Shared by the CONFLICT and NOT_OWNER set failures and by the NOT_ALLOWED permit outcome.
     * After an item patch conflict, the controller also reloads the set detail.
     */
    const val CONFLICT = "requirements_conflict"
    const val KIND_FEATURE = "requirements_kind_feature"
    const val KIND_CHANGE = "requirements_kind_change"
    const val KIND_QUESTION = "requirements_kind_question"
    const val KIND_TODO = "requirements_kind_todo"
    const val KIND_OTHER = "requirements_kind_other"
    const val STATE_PROPOSED = "requirements_state_proposed"
    const val STATE_CONFIRMED = "requirements_state_confirmed"
    const val STATE_REVISED = "requirements_state_revised"
    const val STATE_DROPPED = "requirements_state_dropped"
    const val ACTION_CONFIRM = "requirements_action_confirm"
    const val ACTION_UNCONFIRM = "requirements_action_unconfirm"
    const val ACTION_EDIT = "requirements_action_edit"
    const val ACTION_REMOVE = "requirements_action_remove"
    const val ACTION_RESTORE = "requirements_action_restore"
    const val EDIT_TITLE = "requirements_edit_title"
    const val EDIT_HINT = "requirements_edit_hint"
    const val EDIT_SAVE = "requirements_edit_save"
    const val REMOVE_CONFIRM = "requirements_remove_confirm"
    const val OPEN_QUESTION_LABEL = "requirements_openQuestion_label"
    const val PRIORITY_LABEL = "requirements_priority_label"
    const val REVISION_LABEL = "requirements_revision_label"
    const val REVISION_ACCEPT = "requirements_revision_accept"
    const val REVISION_REJECT = "requirements_revision_reject"
    const val TAB_ALL = "requirements_tab_all"
    const val TAB_QUESTIONS = "requirements_tab_questions"
    const val TAB_BUNDLES = "requirements_tab_bundles"
    const val QUESTIONS_EMPTY = "requirements_questions_empty"
    const val QUESTIONS_LINE = "requirements_questions_line"
    const val QUESTIONS_TITLE = "requirements_questions_title"
    const val COPY = "requirements_copy"
    const val SHARE = "requirements_share"
    const val COPIED = "requirements_copied"
    const val TIME_A11Y = "requirements_time_a11y"
    const val SETS_TITLE = "requirements_sets_title"
    const val SETS_NONE = "requirements_sets_none"
    const val SETS_NEW = "requirements_sets_new"
    const val SETS_NAME_HINT = "requirements_sets_nameHint"
    const val SETS_CREATE = "requirements_sets_create"
    const val SETS_OPEN = "requirements_sets_open"
    const val SETS_BACK = "requirements_sets_back"
    const val SETS_COUNTS = "requirements_sets_counts"
    const val SETS_REMOVE = "requirements_sets_remove"
    const val SETS_REMOVE_CONFIRM = "requirements_sets_remove_confirm"
    const val ADD_TO_TITLE = "requirements_addTo_title"
    const val ADD_TO_HERE = "requirements_addTo_here"
    const val ADD_TO_HINT = "requirements_addTo_hint"
    const val LINK_TITLE = "requirements_link_title"
    const val LINK_LABEL = "requirements_link_label"
    const val LINK_STATUS_PENDING = "requirements_link_status_pending"
    const val LINK_STATUS_PROCESSING = "requirements_link_status_processing"
    const val LINK_STATUS_DONE = "requirements_link_status_done"
    const val LINK_STATUS_FAILED = "requirements_link_status_failed"
    const val LINK_RETRY = "requirements_link_retry"
    const val VERSION_LINE = "requirements_version_line"
    const val VERSION_TITLE = "requirements_version_title"
    const val VERSION_BY = "requirements_version_by"
    const val VERSION_NONE = "requirements_version_none"
    const val FIX_ACTION = "requirements_fix_action"
    const val FIX_HINT = "requirements_fix_hint"
    /**
     * Shown when confirming a version returns CONFLICT, in place of the general conflict text.
     */
    const val FIX_NONE = "requirements_fix_none"
    const val CUSTOMER_ACTION = "requirements_customer_action"
    const val CUSTOMER_TITLE = "requirements_customer_title"
    const val CUSTOMER_NAME = "requirements_customer_name"
    const val CUSTOMER_DATE = "requirements_customer_date"
    const val CUSTOMER_INTRO = "requirements_customer_intro"
    const val PERMIT_TITLE = "requirements_permit_title"
    const val PERMIT_ACTION = "requirements_permit_action"
    const val PERMIT_CONFIRM = "requirements_permit_confirm"
    const val PERMIT_CONFIRM_ACTION = "requirements_permit_confirmAction"
    const val PERMIT_CANCEL = "requirements_permit_cancel"
    const val PERMIT_STATUS_WAITING = "requirements_permit_status_waiting"
    const val PERMIT_STATUS_BUILDING = "requirements_permit_status_building"
    const val PERMIT_STATUS_DONE = "requirements_permit_status_done"
    const val PERMIT_STATUS_FAILED = "requirements_permit_status_failed"
    const val PERMIT_STATUS_CANCELLED = "requirements_permit_status_cancelled"
    /**
     * The notice for a NOT_OWNER permit outcome; a NOT_OWNER set failure shows the general
     * conflict text instead.
     */
    const val PERMIT_NOT_OWNER = "requirements_permit_notOwner"
    const val PERMIT_STATUS_CHECKING = "requirements_permit_status_checking"
    const val PERMIT_REGRANT = "requirements_permit_regrant"
    /**
     * Shown after a granted permit request. The same step restarts the permit poll clocks, so the
     * next poll waits a full 15-second interval within a fresh 10-minute window.
     */
    const val PERMIT_SENT = "requirements_permit_sent"
    /**
     * Shown when the grant returns CONFLICT. A second tap while a send is queued sends nothing and
     * produces no notice.
     */
    const val PERMIT_EXISTS = "requirements_permit_exists"
    /**
     * Shown when cancelling returns CONFLICT; a successful cancel clears the notice.
     */
    const val PERMIT_TOO_LATE = "requirements_permit_tooLate"
    const val PERMIT_OPEN_LINK = "requirements_permit_openLink"
    const val VERSIONS_SHOW = "requirements_versions_show"
    const val VERSIONS_TITLE = "requirements_versions_title"
    const val VERSIONS_OPEN = "requirements_versions_open"
    const val VERSIONS_ITEMS = "requirements_versions_items"
    const val VERSIONS_BACK = "requirements_versions_back"
    const val VERSIONS_FIXED_HINT = "requirements_versions_fixedHint"
    const val ADD_REC_ACTION = "requirements_addRec_action"
    const val ADD_REC_TITLE = "requirements_addRec_title"
    const val ADD_REC_NONE = "requirements_addRec_none"
    const val ADD_REC_PICK = "requirements_addRec_pick"

    /**
     * Built once when the object is first used, so a constant declared above appears here only if
     * it is also added by hand. Entries follow the declaration order above.
     */
    val ALL_KEYS: List<String> = listOf(
        BUTTON, TITLE, WAITING, WAITING_LONG, RECHECK,
        EMPTY, FAILED, OFFLINE, INLINE_ERROR,
        ERROR, FEATURE_OFF, NOT_READY, ALREADY_LINKED,
        LINK_LIMIT, SET_LIMIT, INVALID, NOT_FOUND,
        CONFLICT, KIND_FEATURE, KIND_CHANGE,
        KIND_QUESTION, KIND_TODO, KIND_OTHER,
        STATE_PROPOSED, STATE_CONFIRMED, STATE_REVISED,
        STATE_DROPPED, ACTION_CONFIRM, ACTION_UNCONFIRM,
        ACTION_EDIT, ACTION_REMOVE, ACTION_RESTORE,
        EDIT_TITLE, EDIT_HINT, EDIT_SAVE,
        REMOVE_CONFIRM, OPEN_QUESTION_LABEL, PRIORITY_LABEL,
        REVISION_LABEL, REVISION_ACCEPT, REVISION_REJECT,
        TAB_ALL, TAB_QUESTIONS, TAB_BUNDLES,
        QUESTIONS_EMPTY, QUESTIONS_LINE, QUESTIONS_TITLE,
        COPY, SHARE, COPIED, TIME_A11Y,
        SETS_TITLE, SETS_NONE, SETS_NEW, SETS_NAME_HINT,
        SETS_CREATE, SETS_OPEN, SETS_BACK, SETS_COUNTS,
        SETS_REMOVE, SETS_REMOVE_CONFIRM, ADD_TO_TITLE,
        ADD_TO_HERE, ADD_TO_HINT, LINK_TITLE, LINK_LABEL,
        LINK_STATUS_PENDING, LINK_STATUS_PROCESSING, LINK_STATUS_DONE,
        LINK_STATUS_FAILED, LINK_RETRY, VERSION_LINE,
        VERSION_TITLE, VERSION_BY, VERSION_NONE,
        FIX_ACTION, FIX_HINT, FIX_NONE, CUSTOMER_ACTION,
        CUSTOMER_TITLE, CUSTOMER_NAME, CUSTOMER_DATE,
        CUSTOMER_INTRO, PERMIT_TITLE, PERMIT_ACTION,
        PERMIT_CONFIRM, PERMIT_CONFIRM_ACTION, PERMIT_CANCEL,
        PERMIT_STATUS_WAITING, PERMIT_STATUS_BUILDING,
        PERMIT_STATUS_DONE, PERMIT_STATUS_FAILED,
        PERMIT_STATUS_CANCELLED, PERMIT_NOT_OWNER,
        PERMIT_STATUS_CHECKING, PERMIT_REGRANT, PERMIT_SENT,
        PERMIT_EXISTS, PERMIT_TOO_LATE, PERMIT_OPEN_LINK,
        VERSIONS_SHOW, VERSIONS_TITLE, VERSIONS_OPEN,
        VERSIONS_ITEMS, VERSIONS_BACK, VERSIONS_FIXED_HINT,
        ADD_REC_ACTION, ADD_REC_TITLE, ADD_REC_NONE,
        ADD_REC_PICK,
    )
}
