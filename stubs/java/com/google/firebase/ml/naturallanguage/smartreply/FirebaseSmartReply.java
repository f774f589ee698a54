// Stand-in for ML Kit's on-device smart reply: runs the stand-in predict-on-device engine over
// the conversation (oldest message first, latest last).
package com.google.firebase.ml.naturallanguage.smartreply;

import com.google.android.gms.predictondevice.ReplyContextElement;
import com.google.android.gms.predictondevice.ReplyParams;
import com.google.android.gms.predictondevice.SmartReplyResult;
import com.google.android.gms.predictondevice.jni.zzb;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseSmartReply {
    private static final int MAX_SUGGESTIONS = 3;
    private final zzb engine = new zzb(null);

    public Task<SmartReplySuggestionResult> suggestReplies(List<FirebaseTextMessage> conversation) {
        List<ReplyContextElement> context = new ArrayList<>();
        for (FirebaseTextMessage message : conversation) {
            context.add(new ReplyContextElement(message.text, message.userId));
        }
        List<SmartReplySuggestion> suggestions = new ArrayList<>();
        if (engine.zzj()) {
            // Runs on the calling thread and returns a finished Task, with timestamps dropped,
            // unlike ML Kit, which answers asynchronously.
            SmartReplyResult result = engine.zzb(context, new ReplyParams(MAX_SUGGESTIONS));
            for (int i = 0; i < result.getReplies().size(); i++) {
                suggestions.add(new SmartReplySuggestion(result.getReplies().get(i), result.getConfidences().get(i)));
            }
        }
        return Tasks.forResult(new SmartReplySuggestionResult(suggestions));
    }
}
