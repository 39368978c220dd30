package kdev.ktebxanaidangiroshnai.util.networking

/**
 * Holds shared string constants. The param_ entries are short distinct codes "_1" to "_16", and
 * keeping them distinct stops two names from mapping to the same key. Being const, each value is
 * inlined where it is used, so changing one changes every caller once it is recompiled.
 */
object Param {
    const val param_counter : String = "_1"
    const val param_last_update_time = "_2"
    const val param_last_voice_id = "_3"
    const val param_last_data_id = "_4"
    const val param_last_doc_id = "_5"
    const val param_first_time = "_6"
    const val param_inserted = "_7"
    const val param_updated = "_8"
    const val param_last_update = "_9"
    const val param_json_views_data = "_10"
    const val param_token = "_11"
    const val param_token_sent = "_12"
    const val param_last_send_analytics = "_13"
    const val param_type = "_14"
    const val param_last_info = "_15"
    const val param_last_info_enabled = "_16"

    /**
     * Unlike the param_ codes above, these values are readable tags and a topic name.
     */
    const val data_played_tag: String = "data_played_tag"
    const val data_topic: String = "roshnai-android"
    const val data_open_tag: String = "Notification_task"
    const val data_update_tag: String = "Bcg_update_database"
    const val data_notification_tag: String = "notification_tag"
}
