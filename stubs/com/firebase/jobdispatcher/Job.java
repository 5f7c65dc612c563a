// Stand-in for Firebase JobDispatcher's Job and Job.Builder (not served): what FirebaseJobDispatcher
// needs to start the job (service, tag, trigger, extras); the other settings are accepted only.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Keeps only service, tag, trigger and extras; the retry-strategy, constraint, lifetime and
 * replace-current setters return the builder and keep nothing, unlike the library's Job.Builder.
 */
public class Job {

    final Class<? extends JobService> service;
    final String tag;
    final Trigger trigger;
    final Bundle extras;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        trigger = builder.trigger;
        extras = builder.extras;
    }

    public static class Builder {

        private Class<? extends JobService> service;
        private String tag;
        private Trigger trigger = Trigger.NOW;
        private Bundle extras;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            return this;
        }

        public Job build() {
            if (service == null || tag == null) throw new IllegalArgumentException("A job needs a service and a tag");
            return new Job(this);
        }
    }
}
