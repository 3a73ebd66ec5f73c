package content

/** A stored row's id; [prefixedId] names it across tables (and keys the article JSON cache). */
data class ContentIdentifier(val id: Long, val prefix: String) {
    val prefixedId: String get() = "$prefix$id"

    /** The tag of the content job queued for this row. */
    val jobTag: String get() = "content_job_$prefixedId"
}
