// Stand-in for the cloud SDK (com.accloud.*), not the real service: see ACCloud.
package com.accloud.service;

import android.text.TextUtils;

import com.accloud.cloudservice.VoidCallback;

import java.util.ArrayList;
import java.util.List;

/** Feedback from the users, kept in memory. */
public class ACFeedbackMgr {
    private final ACCloud c;

    ACFeedbackMgr(ACCloud c) {
        this.c = c;
    }

    public static class Feedback {
        public final String email;
        public final String content;

        Feedback(String email, String content) {
            this.email = email;
            this.content = content;
        }
    }

    public void submitFeedback(final String email, final String content, VoidCallback cb) {
        c.call(cb, () -> {
            if (TextUtils.isEmpty(content)) {
                throw new ACException(ACException.INVALID_PARAM, "empty feedback");
            }
            c.feedback.add(new Feedback(email, content));
            return null;
        });
    }

    /** Test hook: the feedback stored so far. */
    public List<Feedback> getSubmitted() {
        synchronized (c) {
            return new ArrayList<>(c.feedback);
        }
    }
}
