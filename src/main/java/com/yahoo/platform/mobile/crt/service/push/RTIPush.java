/*
 * Public contract of the push service. It defines the subscription value types, the callbacks that
 * report results and deliver notifications, the subscribe and watch calls, and attribute setting.
 * Subscription subclasses validate their arguments in their constructors and throw
 * IllegalArgumentException. A built instance therefore always has a non-empty event type plus the
 * fields its kind needs. Their equals and hashCode agree, so equal subscriptions land together in
 * hashed collections. GetType mirrors Subscription but has package-private accessors and no topic.
 */
package com.yahoo.platform.mobile.crt.service.push;

import java.util.Map;

import org.json.JSONObject;

public interface RTIPush {
    public static enum SubscriptionType {
        USER,
        TOPIC,
        QUERY
    }

    interface ISubResult {
        /**
         * Receives the outcome of a subscribe, unsubscribe or attribute call as an RTPushError
         * value.
         */
        void onCompleted(RTPushError error);
    }

    interface INotifyListener {
        void onNotify(String type, String topic, JSONObject payload);
    }

    abstract class Subscription {
        private final SubscriptionType mSubscriptionType;
        private final String mEventType;

        Subscription(SubscriptionType subscriptionType, String eventType) {
            // Checked in the base constructor, so every subclass rejects a null or empty event
            // type before its own checks run.
            if (eventType == null || eventType.isEmpty()) {
                throw new IllegalArgumentException(
                        "Event type can not be null or empty");
            }
            mSubscriptionType = subscriptionType;
            mEventType = eventType;
        }

        public SubscriptionType getSubscriptionType() {
            return mSubscriptionType;
        }

        public String getEventType() {
            return mEventType;
        }

        /**
         * Returns null by default; only UserSubscription overrides this and getYID to return real
         * values.
         */
        public String getYTcookie() {
            return null;
        }

        public String getYID() {
            return null;
        }

        public abstract String getTopic();
    }

    class UserSubscription extends Subscription {
        private final String mYTcookie;
        private final String mYid;
        private final String mTopic;

        public UserSubscription(String eventType, String YTcookie, String Yid) {
            // Defaults the topic to the empty string, which passes the null-only topic check in
            // the four-argument constructor.
            this(eventType, YTcookie, Yid, "");
        }

        public UserSubscription(String eventType, String YTcookie, String Yid,
                                String topic) {
            super(SubscriptionType.USER, eventType);
            if (YTcookie == null || YTcookie.isEmpty()) {
                throw new IllegalArgumentException("Y&T cookie can not be null or empty");
            }
            if (Yid == null || Yid.isEmpty()) {
                throw new IllegalArgumentException("YID can not be null or empty");
            }
            // Null is rejected but empty is accepted here, whereas TopicSubscription rejects an
            // empty topic.
            if (topic == null) {
                throw new IllegalArgumentException("Topic can not be null, use constructor without topic parameter for user subscription without topic");
            }
            mYTcookie = YTcookie;
            mYid = Yid;
            mTopic = topic;
        }

        @Override
        public String getYTcookie() {
            return mYTcookie;
        }

        @Override
        public String getYID() {
            return mYid;
        }

        @Override
        public String getTopic() {
            return mTopic;
        }

        @Override
        public boolean equals(Object object) {
            boolean result = false;
            if (object instanceof UserSubscription) {
                UserSubscription otherSubscription = (UserSubscription) object;
                // Equality ignores the Y&T cookie. For example, UserSubscription("e","c1","y")
                // equals UserSubscription("e","c2","y") because the event type, YID and topic all
                // match.
                if (this.getEventType().equals(
                        otherSubscription.getEventType())
                        && getYID().equals(otherSubscription.getYID())
                        && getTopic().equals(otherSubscription.getTopic())) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Hashes the same fields that equals compares, so equal objects share a hash; the
            // cookie is left out of toString as well.
            return toString().hashCode();
        }

        @Override
        public String toString() {
            // Plain concatenation with no separator. For example, event "e", YID "y" and topic ""
            // give "USEReY". Different splits of the same characters can give the same string, but
            // that only makes hashes collide; it does not make the objects equal.
            return getSubscriptionType().toString() + getEventType() + getYID()
                    + getTopic();
        }
    }

    class TopicSubscription extends Subscription {
        private final String mTopic;

        public TopicSubscription(String eventType, String topic) {
            super(SubscriptionType.TOPIC, eventType);
            // Unlike UserSubscription, this rejects an empty topic as well as null.
            if (topic == null || topic.isEmpty()) {
                throw new IllegalArgumentException(
                        "Topic can not be null or empty");
            }
            mTopic = topic;
        }

        @Override
        public String getTopic() {
            return mTopic;
        }

        @Override
        public boolean equals(Object object) {
            boolean result = false;
            if (object instanceof TopicSubscription) {
                TopicSubscription otherSubscription = (TopicSubscription) object;
                if (this.getEventType().equals(
                        otherSubscription.getEventType())
                        && getTopic().equals(otherSubscription.getTopic())) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public String toString() {
            // For example, event "e" and topic "t" give "TOPICet". The leading type name keeps
            // this string distinct from any user subscription's string.
            return getSubscriptionType().toString() + getEventType()
                    + getTopic();
        }
    }

    /**
     * Like UserSubscription but without a topic. It has no equals or hashCode override, so
     * instances compare by identity.
     */
    class GetUserType extends GetType {
        private final String mYTcookie;
        private final String mYid;

        public GetUserType(String eventType, String YTcookie, String Yid) {
            super(SubscriptionType.USER, eventType);
            if (YTcookie == null || YTcookie.isEmpty()) {
                throw new IllegalArgumentException(
                        "Y&T cookie can not be null or empty");
            }
            if (Yid == null || Yid.isEmpty()) {
                throw new IllegalArgumentException(
                        "YID can not be null or empty");
            }
            mYTcookie = YTcookie;
            mYid = Yid;
        }

        @Override
        String getYTcookie() {
            return mYTcookie;
        }

        @Override
        String getYID() {
            return mYid;
        }
    }

    class GetTopicType extends GetType {
        /**
         * Only the event type is needed, and the base accessors return null for both the cookie
         * and the YID.
         */
        public GetTopicType(String eventType) {
            super(SubscriptionType.TOPIC, eventType);
        }
    }

    /**
     * These accessors are package-private, unlike Subscription's public getters, so only code in
     * this package can read them.
     */
    abstract class GetType {
        private final SubscriptionType mSubscriptionType;
        private final String mEventType;

        GetType(SubscriptionType subscriptionType, String eventType) {
            if (eventType == null || eventType.isEmpty()) {
                throw new IllegalArgumentException(
                        "Event type can not be null or empty");
            }
            mSubscriptionType = subscriptionType;
            mEventType = eventType;
        }

        SubscriptionType getSubscriptionType() {
            return mSubscriptionType;
        }

        String getEventType() {
            return mEventType;
        }

        String getYTcookie() {
            return null;
        }

        String getYID() {
            return null;
        }
    }


    void subscribe(Subscription subscription, ISubResult listener);

    void unsubscribe(Subscription subscription, ISubResult listener);


    void watchNotificationsBySubscription(Subscription subscription, INotifyListener listener);

    void stopWatchNotificationsBySubscription(Subscription subscription,
                                              INotifyListener listener);

    /**
     * Sets application attributes for all subscription tokens.
     *
     * @param attributesMap  The app attributes; predefined keys are removed
     *                       before setting.
     * @param listener       receives the set result; may be null if no
     *                       notification is needed.
     */
    void setApplicationAttributes(Map<String, String> attributesMap,
                                  ISubResult listener);
}
