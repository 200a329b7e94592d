package ru.evravik.guide;

import android.view.View;

/**
 * Базовый экран вкладки. build() вызывается один раз (лениво).
 */
abstract class Screen {
    final MainActivity act;
    View view;

    Screen(MainActivity act) { this.act = act; }

    /** Заголовок вкладки. */
    abstract String title();

    /** Собрать виджеты. */
    abstract View build();

    /** Главный экран. */
    boolean root() { return false; }

    /** Вызывается, когда вкладка стала активной. */
    void onShow() {}
    /** Вызывается при обновлении геолокации. */
    void onLocation() {}
    /** Вызывается при смене статуса геолокации. */
    void onGeoState(String state) {}
    /** Вызывается, когда вкладка ушла с экрана. */
    void onHide() {}

    /**
     * build() runs only while view is null. Later calls return the same View.
     */
    View getView() {
        if (view == null) view = build();
        return view;
    }
}
