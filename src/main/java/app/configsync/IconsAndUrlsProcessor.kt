/*
 * Refreshes the icon font and stores the config's endpoint URLs as two sequential steps. The font
 * download runs first, and only when the stored font URL differs from the received one. A failed
 * download is logged and swallowed, so the URL save still runs. Storing the received font URL
 * makes a later sync with the same URL skip the download.
 */
package app.configsync

import com.jaltevio.news.remote.model.ConfigResponseDto
import configuration.ConfigurationStorage
import io.reactivex.Completable
import request.IconsRequest

class IconsAndUrlsProcessor(
    private val configurationStorage: ConfigurationStorage,
    private val iconsRequest: IconsRequest
) {

    fun updateIconsAndUrls(configResponseDto: ConfigResponseDto): Completable {
        return Completable.concatArray(
            fetchIconsIfChanged(configResponseDto.iconsFontFile),
            saveUrlsCompletable(configResponseDto)
        )
    }

    private fun fetchIconsIfChanged(iconsFileUrl: String): Completable {
        return when {
            // A null saved URL or any string difference counts as changed; e.g. saved "a.ttf"
            // against received "b.ttf" triggers the request, while equal strings return an
            // already-complete Completable.
            isFontUrlChanged(configurationStorage.getIconsFontFileUrl(), iconsFileUrl) ->
                iconsRequest.execute(iconsFileUrl)
                    .doOnError(::logError)
                    .onErrorComplete()
            else -> Completable.complete()
        }
    }

    private fun logError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    private fun isFontUrlChanged(
        savedFontFileUrl: String?,
        receivedFontFileUrl: String
    ): Boolean = savedFontFileUrl == null || savedFontFileUrl != receivedFontFileUrl

    private fun saveUrlsCompletable(configResponseDto: ConfigResponseDto): Completable {
        return Completable.fromAction { saveUrls(configResponseDto) }
    }

    private fun saveUrls(configResponseDto: ConfigResponseDto) {
        configurationStorage.setIconsFontFileUrl(configResponseDto.iconsFontFile)
        configurationStorage.setArticleApiUrl(configResponseDto.urls.articleApi)
        configurationStorage.setListApiUrl(configResponseDto.urls.listApi)
    }

}
