/*
 * Checks NotificationCenter delivery. An observer added twice under one name hears a post once,
 * names without observers or with removed ones deliver nothing, and the observer receives the
 * post's object. The second test checks that NewNotificationCenter observers also hear posts made
 * through NotificationCenter, until they are removed.
 */
package com.draberel.antiradar.logic.common.notification;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.junit.Test;

public class NotificationCenterTest {

    @Test
    public void postReachesEachObserverOfThatNameOnceWithTheObject() {
        NotificationCenter center = NotificationCenter.getInstance();
        List<String> heard = new ArrayList<>();
        // The name is recovered from the observable passed in, so one observer can tell its names
        // apart.
        Observer observer = (observable, object) ->
                heard.add(center.getNotificationNameFromObservable(observable) + "=" + object);
        center.addObserver("test_a", observer);
        center.addObserver("test_a", observer);
        center.addObserver("test_b", observer);

        center.postNotification("test_a", 1);
        center.postNotification("test_c", 3);
        center.removeObserver("test_b", observer);
        // test_b was removed before this post, so nothing is heard.
        center.postNotification("test_b", 2);

        assertEquals(List.of("test_a=1"), heard);
        center.removeObserver("test_a", observer);
    }

    @Test
    public void newNotificationCenterDeliversPostsOfNotificationCenterUntilRemoved() {
        List<String> heard = new ArrayList<>();
        NewNotificationCenter.Observer observer = (String name, Map<String, Object> data) ->
                heard.add(name + "=" + data.get("object"));
        NewNotificationCenter.instance.addObserver("gps_data_did_change", observer);

        // The posted object reaches the data map under the key "object".
        NotificationCenter.getInstance().postNotification("gps_data_did_change", "fix");
        NewNotificationCenter.instance.removeObserver("gps_data_did_change", observer);
        NotificationCenter.getInstance().postNotification("gps_data_did_change", "later");

        assertEquals(List.of("gps_data_did_change=fix"), heard);
    }
}
