package rx

import io.reactivex.disposables.CompositeDisposable

/** Holds the subscriptions a part starts (see scheduling.launch). */
typealias DisposableContainer = CompositeDisposable
