package com.gartabex.data;

/** Whether a sticker pack of the user is shown in the tray, and at which position. */
public class MyStickerDetails {

    private boolean enabled;
    private int position;

    public MyStickerDetails(boolean enabled, int position) {
        this.enabled = enabled;
        this.position = position;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
