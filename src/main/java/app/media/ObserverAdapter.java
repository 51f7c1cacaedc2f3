/*
 * Base-observer adapter whose listener and observer getters both return null.
 */
package app.media;

import app.observer.BaseObserver;
import app.observer.Observer;

public class ObserverAdapter extends BaseObserver {
    public ObserverAdapter(AppObserver listener) {
    }

    public AppObserver getListener() {
        return null;
    }

    @Override
    public Observer getObserver() {
        getListener();
        return null;
    }
}
