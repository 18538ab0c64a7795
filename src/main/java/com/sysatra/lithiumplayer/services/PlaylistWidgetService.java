/*
 * Supplies the factory for a collection widget's rows: a new WidgetPlaylistFactory for each
 * request, given the application context and the request intent.
 */
package com.sysatra.lithiumplayer.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class PlaylistWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetPlaylistFactory(getApplicationContext(), intent);
    }

}
