/*
 * Fetches an author's bio, maps it to an Author, sets its followed flag and stores it through
 * AuthorHelper, then emits the author's id. The steps run in one reactive chain, so the follow
 * lookup and the store run only after the response arrives, in that order.
 */
package author

import com.jaltevio.domain.model.Author
import com.jaltevio.news.remote.RemoteService
import com.jaltevio.news.remote.model.AuthorBioResponseDto
import helper.AuthorHelper
import io.reactivex.Observable
import io.reactivex.Single

class AuthorBioRepository(
    private val remoteService: RemoteService.Endpoints,
    private val authorHelper: AuthorHelper
) {

    /**
     * The Long returned by store is dropped and only the id is emitted. singleOrError fails unless
     * the endpoint emits exactly one response, and a null url throws before any request is built.
     */
    fun fetchAuthorBio(url: String?): Single<String> {
        return remoteService
            .getAuthorBio(url!!)
            .map { authorBioResponseDto -> toAuthor(authorBioResponseDto) }
            .flatMap(
                { author -> isFollowedAsync(author) },
                { author, isFollowed -> markFollowed(author, isFollowed) }
            )
            .flatMap(
                { author -> storeAuthor(author) },
                { author, _ -> author.id!! }
            )
            .singleOrError()
    }

    private fun markFollowed(author: Author, isFollowed: Boolean?): Author =
        Author.withFollowed(author, isFollowed!!)

    private fun isFollowedAsync(author: Author): Observable<Boolean> {
        // The id is read once, before the callable runs
        val authorId = author.id
        return Observable.fromCallable { authorHelper.isFollowed(authorId!!) }
    }

    /**
     * followed starts false and is replaced in markFollowed; a missing links block gives an empty
     * imageUrl.
     */
    private fun toAuthor(authorBioResponseDto: AuthorBioResponseDto): Author =
        Author(
            id = authorBioResponseDto.data.id.toString(),
            name = authorBioResponseDto.data.attributes.name,
            imageUrl = authorBioResponseDto.data.links?.imageUrl ?: "",
            jobTitle = authorBioResponseDto.data.attributes.jobTitle,
            description = authorBioResponseDto.data.attributes.description,
            false
        )

    private fun storeAuthor(author: Author): Observable<Long> =
        Observable.fromCallable { authorHelper.store(author) }
}
