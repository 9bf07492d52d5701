package com.dalvavio.mobilecontrol.server.commons.events;

import java.util.List;

/**
 * Handles the events of the server (see {@link EventData}).
 */
public interface EventService {

    void handleEvents(List<EventData> eventDatas);

    void handleEvent(EventData eventData);
}
