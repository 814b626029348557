// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging).
// Topic subscriptions are kept by Google's FCM servers, which these machines cannot reach. This
// records each app's subscribed topics for the process and answers with completed Tasks from the
// real com.google.android.gms.tasks library; a topic name FCM would refuse fails the Task with
// IllegalArgumentException. A leading "/topics/" is dropped, as FCM accepts that form too.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {

    private static final String TOPIC_PREFIX = "/topics/";
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    /** One instance per app name. */
    private static final Map<String, FirebaseMessaging> INSTANCES = new HashMap<>();

    private final FirebaseApp app;
    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    /** The instance of the given app (the SDK reaches this one by reflection). */
    public static FirebaseMessaging getInstance(FirebaseApp app) {
        if (app == null) {
            throw new NullPointerException("FirebaseApp must not be null");
        }
        synchronized (INSTANCES) {
            FirebaseMessaging instance = INSTANCES.get(app.getName());
            if (instance == null || instance.app != app) {
                instance = new FirebaseMessaging(app);
                INSTANCES.put(app.getName(), instance);
            }
            return instance;
        }
    }

    public Task<Void> subscribeToTopic(String topic) {
        String name = normalise(topic);
        if (name == null) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        synchronized (topics) {
            topics.add(name);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        String name = normalise(topic);
        if (name == null) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        synchronized (topics) {
            topics.remove(name);
        }
        return Tasks.forResult(null);
    }

    /** Stand-in only (not in the real API): the topics this app is subscribed to. */
    public Set<String> getSubscribedTopics() {
        synchronized (topics) {
            return new LinkedHashSet<>(topics);
        }
    }

    private static String normalise(String topic) {
        if (topic == null) {
            return null;
        }
        String name = topic.startsWith(TOPIC_PREFIX) ? topic.substring(TOPIC_PREFIX.length()) : topic;
        return TOPIC_NAME.matcher(name).matches() ? name : null;
    }
}
