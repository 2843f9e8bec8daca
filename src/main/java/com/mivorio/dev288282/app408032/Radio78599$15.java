/*
 * Fetch listener for one AudioItem: a load hands owner, item and result to Radio78599.access$3100,
 * while failure code -3 or -1 stores the source in owner.lastBadUrl and other codes are ignored.
 */
package com.mivorio.dev288282.app408032;

final class Radio78599$15 implements MediaFetcher.ResultListener {
    final Radio78599 owner;
    final AudioItem item;

    Radio78599$15(Radio78599 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public void onLoaded(LoadResult result) {
        Radio78599.access$3100(owner, item, result);
    }

    @Override
    public void onFailure(String source, int failure) {
        if (failure == -3 || failure == -1) {
            owner.lastBadUrl = source;
        }
    }
}
