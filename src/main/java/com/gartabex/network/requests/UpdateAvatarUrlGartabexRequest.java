/*
 * Updates the avatar URL. The body is an AvatarUrl holding one final string that cannot change
 * after construction.
 */
package com.gartabex.network.requests;

public class UpdateAvatarUrlGartabexRequest extends GartabexRequest {

    public UpdateAvatarUrlGartabexRequest(String url, String method, AvatarUrl body) {
        super(url, method, body);
    }

    public static class AvatarUrl {
        private final String avatarUrl;

        public AvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }
    }
}
