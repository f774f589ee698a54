// Stand-in for the Kiip rewards SDK. No reward network is reachable here, so a saved moment
// finishes without a reward (null Poptart).
package me.kiip.sdk;

public class Kiip {
    private static final Kiip INSTANCE = new Kiip();
    private String userId;
    private String email;
    private OnContentListener onContentListener;

    public interface Callback {
        void onFinished(Kiip kiip, Poptart poptart);

        void onFailed(Kiip kiip, Exception exception);
    }

    public interface OnContentListener {
        void onContent(String contentId, int quantity, String transactionId, String signature);
    }

    public static Kiip getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setOnContentListener(OnContentListener listener) {
        this.onContentListener = listener;
    }

    public void saveMoment(String momentId, Callback callback) {
        if (callback != null) {
            callback.onFinished(this, null);
        }
    }
}
