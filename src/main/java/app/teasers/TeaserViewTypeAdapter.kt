package app.teasers

import android.graphics.drawable.Drawable
import app.imageratio.ImageRatioResolver
import app.sso.SsoRepository
import app.teaseradapter.TeaserAdapterBase
import app.teaseradapter.TeaserAdapterHelperDelegate
import teaser.TeaserItem

class TeaserViewTypeAdapter(
    teaserAdapterHelperDelegate: TeaserAdapterHelperDelegate,
    imageRatioResolver: ImageRatioResolver,
    emptyPlaceHolder: Drawable,
    isTapTagEnabled: Boolean,
    ssoRepository: SsoRepository
) : TeaserAdapterBase(
    teaserAdapterHelperDelegate,
    imageRatioResolver,
    emptyPlaceHolder,
    isTapTagEnabled,
    ssoRepository
) {
    /**
     * The default type is used only when neither isWideLayout() nor hasTapTag() holds. teaserItem itself is
     * never read.
     */
    override fun viewType(teaserItem: TeaserItem): Int =
            if (!isWideLayout() && !hasTapTag()) defaultViewType() else alternateViewType()
}
