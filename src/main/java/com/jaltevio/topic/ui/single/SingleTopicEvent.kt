package com.jaltevio.topic.ui.single

import com.jaltevio.domain.model.Topic

/** What the single topic screen reports; mapped to the store's intents by SingleTopicViewModel. */
sealed class SingleTopicEvent {
    object Initialise : SingleTopicEvent()
    object AddRemoveTopic : SingleTopicEvent()
    data class TrackShortcuts(val shortcutEvent: SingleTopicContract.ShortcutEvent) : SingleTopicEvent()
    object Close : SingleTopicEvent()
}

/** The store's state changes. */
internal sealed class SingleTopicMessage {
    data class TopicLoaded(val topic: Topic) : SingleTopicMessage()
    data class TopicUpdated(val topic: Topic) : SingleTopicMessage()
}

internal sealed class SingleTopicAction {
    object LoadTopic : SingleTopicAction()
}
