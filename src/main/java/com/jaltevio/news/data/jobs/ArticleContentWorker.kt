package com.jaltevio.news.data.jobs

import app.article.RemoteContentProcessor
import app.article.RemoteContentProcessorInput
import content.ContentIdentifier
import io.reactivex.Completable

/** The queued job that moves one article's cached JSON into the content tables. */
class ArticleContentWorker(val tag: String, private val input: RemoteContentProcessorInput) {

    fun doWork(remoteContentProcessor: RemoteContentProcessor): Completable = remoteContentProcessor.process(input)

    companion object {
        /** Every job runs as soon as the jobs before it are done, [immediate] or not. */
        fun create(topicKey: String, articleId: String, articleTableId: ContentIdentifier, immediate: Boolean) =
            ArticleContentWorker(articleTableId.jobTag, RemoteContentProcessorInput(topicKey, articleId, articleTableId))
    }
}
