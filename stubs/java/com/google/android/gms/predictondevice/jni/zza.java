// Stand-in for predict-on-device's native smart reply engine (the JNI model). It answers from the
// text of the latest message: the kind of message (question, greeting, thanks...) picks the
// replies. zzj() loads, zzk() unloads, zzb() suggests.
package com.google.android.gms.predictondevice.jni;

import android.content.Context;

import com.google.android.gms.predictondevice.ReplyContextElement;
import com.google.android.gms.predictondevice.ReplyParams;
import com.google.android.gms.predictondevice.SmartReplyResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class zza {
    private static final int DEFAULT_MAX_REPLIES = 3;
    private static final List<String> YES_NO_STARTS = Arrays.asList(
            "are", "is", "do", "does", "did", "can", "could", "will", "would", "should", "have", "has", "shall", "want", "wanna");
    private static final List<String> WH_WORDS = Arrays.asList("what", "who", "why", "how", "which");
    // Each rule: trigger words/phrases, then the replies it gives.
    private static final String[][][] RULES = {
            {{"how are you", "how r u", "how's it going", "hows it going", "how are u", "what's up", "whats up", "sup"},
                    {"Good, you?", "Great!", "Not bad"}},
            {{"thank", "thanks", "thx", "ty"}, {"You're welcome", "No problem", "Anytime"}},
            {{"sorry", "my bad", "apologize"}, {"No worries", "It's okay", "Don't worry about it"}},
            {{"congrats", "congratulations"}, {"Thank you!", "Thanks!", "Appreciate it"}},
            {{"love you", "love u", "miss you", "miss u"}, {"Love you too", "Miss you too", "Aww"}},
            {{"bye", "good night", "goodnight", "see you", "see ya", "ttyl"}, {"Bye!", "See you", "Talk later"}},
            {{"hi", "hello", "hey", "good morning", "good afternoon", "good evening", "yo"}, {"Hi!", "Hello", "Hey, how are you?"}},
            {{"where"}, {"On my way", "At home", "Not sure"}},
            {{"when", "what time"}, {"Soon", "Later today", "Not sure"}},
    };

    private boolean loaded;

    zza(Context context) {
    }

    /** Loads the model; true when it is ready. */
    public synchronized boolean zzj() {
        loaded = true;
        return true;
    }

    /** Unloads the model. */
    public synchronized void zzk() {
        loaded = false;
    }

    /** Suggests replies to the latest message of the context, unless the local user wrote it. */
    public SmartReplyResult zzb(List<ReplyContextElement> conversation, ReplyParams params) {
        if (conversation == null || conversation.isEmpty()) {
            return new SmartReplyResult();
        }
        ReplyContextElement last = conversation.get(conversation.size() - 1);
        if (last.isLocalUser() || last.getText() == null || last.getText().trim().isEmpty()) {
            return new SmartReplyResult();
        }
        int max = params != null && params.getMaxReplies() > 0 ? params.getMaxReplies() : DEFAULT_MAX_REPLIES;
        String text = last.getText().trim().toLowerCase(Locale.US);
        String[] replies = null;
        float confidence = 0.9f;
        // Unlike the library's native model, replies come from keyword rules tried in RULES order,
        // then a question check, then a fallback, and confidences are fixed tiers dropping 0.1 per
        // reply. For example, "Hi, thanks!" matches the thanks rule before the greeting rule, so
        // with a maximum of 3 it gives "You're welcome" at 0.9, "No problem" at about 0.8 and
        // "Anytime" at about 0.7.
        for (String[][] rule : RULES) {
            if (matches(text, rule[0])) {
                replies = rule[1];
                break;
            }
        }
        if (replies == null && isQuestion(text)) {
            replies = YES_NO_STARTS.contains(firstWord(text))
                    ? new String[]{"Yes", "No", "Not sure"}
                    : new String[]{"Let me check", "Not sure", "Good question"};
            confidence = 0.8f;
        }
        if (replies == null) {
            replies = new String[]{"OK", "Sounds good", "Got it"};
            confidence = 0.5f;
        }
        List<String> out = new ArrayList<>();
        List<Float> scores = new ArrayList<>();
        for (int i = 0; i < replies.length && i < max; i++) {
            out.add(replies[i]);
            scores.add(confidence - 0.1f * i);
        }
        return new SmartReplyResult(out, scores);
    }

    private static boolean matches(String text, String[] triggers) {
        String padded = " " + text.replaceAll("[^a-z0-9' ]", " ").replaceAll("\\s+", " ") + " ";
        for (String trigger : triggers) {
            if (padded.contains(" " + trigger + " ") || (trigger.length() > 4 && padded.contains(" " + trigger))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isQuestion(String text) {
        String first = firstWord(text);
        return text.endsWith("?") || YES_NO_STARTS.contains(first) || WH_WORDS.contains(first);
    }

    private static String firstWord(String text) {
        String[] words = text.replaceAll("[^a-z' ]", " ").trim().split("\\s+");
        return words.length > 0 ? words[0] : "";
    }
}
