package consent

/** The consents a user gives: the events they are asked at and the options they accept. */
data class ConsentForms(val events: List<Event>, val consentOptionIds: List<String>) {
    data class Event(val name: String, val isCustom: Boolean)
}
