package net.pelratra.android.townshop_ja.download;

/**
 * Runnable that opens the presenter's menu; the presenter posts it 400 ms after being constructed.
 */
class DelayedLoadTask implements Runnable {
    final ItemDetailPresenter presenter;

    DelayedLoadTask(ItemDetailPresenter presenter) {
        this.presenter = presenter;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.presenter.openMenu();
    }
}
